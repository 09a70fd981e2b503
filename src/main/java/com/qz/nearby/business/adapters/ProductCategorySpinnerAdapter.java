/*
 * A spinner over category keys whose rows show localized labels.
 */
package com.qz.nearby.business.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qz.nearby.business.data.ProductList;

import java.util.List;

/**
 * Spinner over product category keys. The items stay the keys (getItem returns "drink", "snack",
 * ...), while each row shows the key's localized label.
 */
public class ProductCategorySpinnerAdapter extends ArrayAdapter<String> {

    public ProductCategorySpinnerAdapter(Context context, List<String> categories) {
        super(context, android.R.layout.simple_spinner_item, categories);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super binds the key's text first, then setLabel overwrites it with ProductList's local
        // string. getDropDownView does the same for dropdown rows, so both views show labels while
        // getItem still returns keys.
        return setLabel(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setLabel(position, super.getDropDownView(position, convertView, parent));
    }

    private View setLabel(int position, View v) {
        ((TextView) v).setText(ProductList.getLocalString(getContext(), getItem(position)));
        return v;
    }
}
