package com.qz.nearby.business.provider.text;

import java.text.Normalizer;

/**
 * Turns a name into the form that is stored in the lookup tables and matched against: letters
 * and digits only, lower case, accents removed. "Café-Bar 2" becomes "cafebar2".
 */
public final class NameNormalizer {
    private NameNormalizer() {
    }

    public static String normalize(String name) {
        String decomposed = Normalizer.normalize(name, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length(); ) {
            int cp = decomposed.codePointAt(i);
            if (Character.isLetterOrDigit(cp)) {
                sb.appendCodePoint(Character.toLowerCase(cp));
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}
