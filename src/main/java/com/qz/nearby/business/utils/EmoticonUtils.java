package com.qz.nearby.business.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.qz.nearby.business.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Emoticons: codes such as "[smile]" typed into a text, shown as pictures. The text itself keeps
 * the codes, so its length never changes.
 */
public class EmoticonUtils {

    /** First page of the emoticon panel: code to drawable. */
    public static final HashMap<String, Integer> sEmoticions1 = new HashMap<String, Integer>();
    /** Second page of the emoticon panel. */
    public static final HashMap<String, Integer> sEmoticions2 = new HashMap<String, Integer>();

    static {
        sEmoticions1.put("[smile]", R.drawable.emoticon_smile);
        sEmoticions1.put("[laugh]", R.drawable.emoticon_laugh);
        sEmoticions1.put("[wink]", R.drawable.emoticon_wink);
        sEmoticions1.put("[cry]", R.drawable.emoticon_cry);
        sEmoticions2.put("[angry]", R.drawable.emoticon_angry);
        sEmoticions2.put("[heart]", R.drawable.emoticon_heart);
        sEmoticions2.put("[ok]", R.drawable.emoticon_ok);
        sEmoticions2.put("[sun]", R.drawable.emoticon_sun);
    }

    /**
     * Puts a picture over every emoticon code of the text, sized to the view's line height. A
     * Spannable (such as an Editable) gets the pictures in place and is returned; any other text
     * is copied into a new SpannableString.
     */
    public static Spannable replaceIcons(Context context, CharSequence text, TextView tv) {
        Spannable sp = (text instanceof Spannable) ? (Spannable) text
                : new SpannableString(text == null ? "" : text);
        String s = sp.toString();
        int size = tv != null ? tv.getLineHeight() : 0;
        for (HashMap<String, Integer> page : new HashMap[] {sEmoticions1, sEmoticions2}) {
            for (Map.Entry<String, Integer> e : page.entrySet()) {
                int start = s.indexOf(e.getKey());
                while (start >= 0) {
                    int end = start + e.getKey().length();
                    if (sp.getSpans(start, end, ImageSpan.class).length == 0) {
                        Drawable d = context.getResources().getDrawable(e.getValue());
                        int w = size > 0 ? size : d.getIntrinsicWidth();
                        d.setBounds(0, 0, w, w);
                        sp.setSpan(new ImageSpan(d), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    start = s.indexOf(e.getKey(), end);
                }
            }
        }
        return sp;
    }
}
