/*
 * Shows product category names in a side list, highlights the selected one and marks each with the
 * number of goods chosen in it. bindView turns the stored key into a display name through
 * ProductList.getLocalString and highlights the row whose position equals mSelectedPosition. It
 * then asks the SelectedGoods singleton for this supermarket's count in that category and draws it
 * as a round TextDrawable. GoodsAdapter calls notifyDataSetChanged after each count change so
 * these badges are recomputed.
 */
package com.qz.nearby.business.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.qz.nearby.business.R;
import com.qz.nearby.business.data.ProductList;
import com.qz.nearby.business.data.SelectedGoods;

import java.util.List;

public class GoodsCategoryAdapter extends ArrayAdapter<String> {
    /**
     * Starts at the first category. setSelected only stores the position, so the caller must
     * trigger a redraw for the highlight to move.
     */
    private int mSelectedPosition = 0;
    /**
     * Scopes the SelectedGoods lookup to one supermarket, so the same category can have different
     * counts in different stores.
     */
    private String mSupermarketId;

    public GoodsCategoryAdapter(Context context, String supermarketId, List<String> category) {
        super(context, R.layout.item_goods_category, category);
        mSupermarketId = supermarketId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newView();
        }
        bindView(position, convertView, parent);
        return convertView;
    }

    public void setSelected(int pos) {
        mSelectedPosition = pos;
    }

    private View newView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_goods_category, null);
        ViewHolder viewholder = new ViewHolder();

        viewholder.mName = (TextView) view.findViewById(R.id.goods_category_name);
        viewholder.mSelectedIndicator =
                view.findViewById(R.id.goods_category_selected_indicator);
        viewholder.mIndicator = (ImageView) view.findViewById(R.id.goods_category_indicator);

        view.setTag(viewholder);
        return view;
    }

    private void bindView(int position, View v, ViewGroup parent) {
        ViewHolder viewholder = (ViewHolder) v.getTag();

        String name = ProductList.getLocalString(getContext(), getItem(position));
        viewholder.mName.setText(name);

        // Both branches set the indicator and the background, so a recycled row never keeps
        // another row's highlight.
        if (position == mSelectedPosition) {
            viewholder.mSelectedIndicator.setVisibility(View.VISIBLE);
            viewholder.mName.setBackgroundColor(
                    getContext().getResources().getColor(android.R.color.white));
        } else {
            viewholder.mSelectedIndicator.setVisibility(View.GONE);
            viewholder.mName.setBackgroundColor(
                    getContext().getResources().getColor(android.R.color.transparent));
        }

        // The badge key comes from ProductList.PRODUCT_CATEGORIES at the same position, not from
        // this adapter's own list. The two lists must therefore be in the same order for each
        // badge to match its name.
        String category = ProductList.PRODUCT_CATEGORIES.get(position);
        int count = SelectedGoods.instance().getCategoryCount(mSupermarketId, category);
        if (count > 0) {
            viewholder.mIndicator.setVisibility(View.VISIBLE);
            viewholder.mIndicator.setImageDrawable(getTextDrawable(getCount(count)));
        } else {
            viewholder.mIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a round badge in colorPrimary with the count text drawn on it.
     */
    private TextDrawable getTextDrawable(String count) {
        return TextDrawable.builder()
                .buildRound(count, getContext().getResources().getColor(R.color.colorPrimary));
    }

    /**
     * For example, 42 gives "42", while 1000 gives an empty string, so the badge becomes a blank
     * colored circle.
     */
    private String getCount(int count) {
        return count > 999 ? "" : String.valueOf(count);
    }

    class ViewHolder {
        TextView mName;
        View mSelectedIndicator;
        ImageView mIndicator;
    }
}
