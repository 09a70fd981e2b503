/*
 * Fills a grid with products, each drawn by a checkable product view that takes the grid's current
 * choice mode when it is created. updateProducts replaces the whole data set at once.
 */
package com.qz.nearby.business.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.data.Product;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.widgets.CheckableProductView;

public class ProductAdapter extends ArrayAdapter<Product> {
    private static final String TAG = LogUtils.makeLogTag(ProductAdapter.class);

    private View.OnTouchListener mOnTouchViewListener;

    public ProductAdapter(Context context) {
        super(context, R.layout.item_product);
    }

    public void updateProducts(Product[] products) {
        // Clearing first means the grid holds only the new array, and each ArrayAdapter change
        // notifies the view by default.
        clear();
        addAll(products);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = newView(parent);
        bindView(position, convertView, parent);
        return convertView;
    }

    private View newView(ViewGroup parent) {
        // The parent must be a GridView, and its choice mode is read only here, so recycled views
        // keep the mode they were created with.
        CheckableProductView v = new CheckableProductView(
                getContext(), ((GridView) parent).getChoiceMode());
        v.setOnTouchViewListener(mOnTouchViewListener);
        return v;
    }

    private void bindView(int position, View v, ViewGroup parent) {
        Product p = getItem(position);
        CheckableProductView pv = (CheckableProductView) v;
        pv.setProduct(p);
    }

    /**
     * Only views created after this call get the listener, because newView is the one place it is
     * applied, so set it before the grid first lays out.
     */
    public void setOnTouchViewListener(View.OnTouchListener l) {
        mOnTouchViewListener = l;
    }
}
