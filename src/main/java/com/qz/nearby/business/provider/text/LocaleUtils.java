package com.qz.nearby.business.provider.text;

import android.icu.text.Transliterator;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Lookup keys of a name, so that a search can find it by its own text, by its pinyin or by the
 * initials of its pinyin.
 */
public class LocaleUtils {
    /** Name style of Chinese names; the only style that has lookup keys. */
    public static final int CHINESE = 3;

    private static LocaleUtils sInstance;

    /** Han to pinyin; absent before API 29, where names are then looked up by their text only. */
    private final Transliterator mPinyin;

    private LocaleUtils() {
        mPinyin = Build.VERSION.SDK_INT >= 29
                ? Transliterator.getInstance("Han-Latin; Latin-Ascii; Any-Lower") : null;
    }

    public static synchronized LocaleUtils getIntance() {
        if (sInstance == null) {
            sInstance = new LocaleUtils();
        }
        return sInstance;
    }

    /**
     * For each tail of the name's words (a Han character is a word of its own) three keys: the
     * text, the pinyin and the initials. "北京" gives "北京", "beijing", "bj", "京", "jing", "j".
     * Returns null for a style other than {@link #CHINESE}.
     */
    public Iterator<String> getNameLookupKeys(String name, int nameStyle) {
        if (nameStyle != CHINESE) {
            return null;
        }
        List<String[]> tokens = tokenize(name);
        HashSet<String> keys = new HashSet<String>();
        StringBuilder original = new StringBuilder();
        StringBuilder pinyin = new StringBuilder();
        StringBuilder initials = new StringBuilder();
        for (int i = tokens.size() - 1; i >= 0; i--) {
            String source = tokens.get(i)[0];
            String target = tokens.get(i)[1];
            original.insert(0, source);
            pinyin.insert(0, target);
            initials.insert(0, target.charAt(0));
            keys.add(original.toString());
            keys.add(pinyin.toString());
            keys.add(initials.toString());
        }
        return keys.iterator();
    }

    /**
     * Splits the name into {source, target} pairs: each Han character with its pinyin, each run of
     * other letters and digits with itself. Everything else separates words and is dropped.
     */
    private List<String[]> tokenize(String name) {
        List<String[]> tokens = new ArrayList<String[]>();
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            i += Character.charCount(cp);
            boolean han = Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN;
            if (!han && Character.isLetterOrDigit(cp)) {
                word.appendCodePoint(cp);
                continue;
            }
            addWord(tokens, word);
            if (han) {
                String source = new String(Character.toChars(cp));
                String target = mPinyin == null ? source : mPinyin.transliterate(source).trim();
                tokens.add(new String[] { source, target.isEmpty() ? source : target });
            }
        }
        addWord(tokens, word);
        return tokens;
    }

    private static void addWord(List<String[]> tokens, StringBuilder word) {
        if (word.length() > 0) {
            String w = word.toString();
            tokens.add(new String[] { w, w });
            word.setLength(0);
        }
    }
}
