/*
 * Describes a supermarket's product catalogue as four category arrays (noodle, drink, snack and
 * other) plus a format string and supermarket id. The category names are offered as constants and
 * as a list. getLocalString turns a category name into its display string from the app resources.
 */
package com.qz.nearby.business.data;

import android.content.Context;

import com.qz.nearby.business.R;

import java.util.ArrayList;
import java.util.List;

public class ProductList {
    public String format;
    public String supermarketId;
    public Product[] noodle;
    public Product[] drink;
    public Product[] snack;
    public Product[] other;
    public static final String PRODUCT_CATEGORY_NOODLE = "noodle";
    public static final String PRODUCT_CATEGORY_DRINK = "drink";
    public static final String PRODUCT_CATEGORY_SNACK = "snack";
    public static final String PRODUCT_CATEGORY_OTHER = "other";
    /**
     * Filled once in the static block below in display order drink, noodle, snack, other, which
     * differs from the field order above. The list stays modifiable.
     */
    public static final List<String> PRODUCT_CATEGORIES = new ArrayList<String>();
    static { 
        PRODUCT_CATEGORIES.add(PRODUCT_CATEGORY_DRINK);
        PRODUCT_CATEGORIES.add(PRODUCT_CATEGORY_NOODLE);
        PRODUCT_CATEGORIES.add(PRODUCT_CATEGORY_SNACK);
        PRODUCT_CATEGORIES.add(PRODUCT_CATEGORY_OTHER);
    }

    @Override
    public String toString() {
        return format + ", noodle count=" + noodle.length
                + ", drink count=" + drink.length
                + ", snack count=" + snack.length
                + ", other count=" + other.length;
    }

    /**
     * Snack is the category used when none is chosen.
     */
    public static String getDefaultCategory() {
        return PRODUCT_CATEGORY_SNACK;
    }

    
    /**
     * Compares with equals on cg, so a null category throws a NullPointerException. Any name
     * outside the four constants throws IllegalStateException instead of returning a fallback.
     */
    public static String getLocalString(Context c, String cg) {
        String result;
        if (cg.equals(PRODUCT_CATEGORY_SNACK)) {
            result = c.getString(R.string.snack);
        } else if (cg.equals(PRODUCT_CATEGORY_DRINK)) {
            result = c.getString(R.string.drink);
        } else if (cg.equals(PRODUCT_CATEGORY_NOODLE)) {
            result = c.getString(R.string.noodle);
        } else if (cg.equals(PRODUCT_CATEGORY_OTHER)) {
            result = c.getString(R.string.other);
        } else {
            throw new IllegalStateException("unknown " + cg);
        }
        return result;
    }
}
