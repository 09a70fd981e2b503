/*
 * Lists a supermarket's products with add and remove controls for building an order. getView
 * reuses rows, and bindView puts each row into one of three states. If the store cannot take
 * orders, the add button is disabled and shows a toast with the store name and opening time. If
 * the product is sold out, the add button is disabled and a sold-out label appears. Otherwise add
 * and delete change the Product's count in place, update the row, notify the listener and refresh
 * GoodsCategoryAdapter so its badges are recomputed. Counts live on the Product objects, so they
 * survive scrolling and rebinding.
 */
package com.qz.nearby.business.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.qz.nearby.business.R;
import com.qz.nearby.business.data.Product;
import com.qz.nearby.business.data.SuperMarket;

public class GoodsAdapter extends ArrayAdapter<Product> {
    private SuperMarket mSuperMarket;
    /**
     * Redrawn after every add or remove so the category badge counts follow the selection.
     */
    private GoodsCategoryAdapter mCategoryAdapter;
    /**
     * May be null; both click handlers check it before calling.
     */
    private OnSelectedGoodsListener mListener;

    public interface OnSelectedGoodsListener {
        /**
         * location holds the add button's window coordinates at the moment of the click, x then y,
         * as filled by getLocationInWindow.
         */
        void onAdd(Product product, int[] location);
        void onRemove(Product product);
    }

    public GoodsAdapter(Context context, SuperMarket superMarket,
                        GoodsCategoryAdapter categoryAdapter,
                        OnSelectedGoodsListener listener) {
        super(context, R.layout.item_goods);
        mCategoryAdapter = categoryAdapter;
        mListener = listener;
        mSuperMarket = superMarket;
    }

    /**
     * Replaces the whole list. Product counts come along with the new objects, so any counts on
     * the old products are not carried over.
     */
    public void updateProducts(Product[] products) {
        clear();
        addAll(products);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newView();
        }
        bindView(position, convertView);
        return convertView;
    }

    private View newView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_goods, null);
        ViewHolder viewholder = new ViewHolder();

        viewholder.mIcon = (ImageView) view.findViewById(R.id.goods_icon);
        viewholder.mName = (TextView) view.findViewById(R.id.goods_name);
        viewholder.mDescription = (TextView) view.findViewById(R.id.goods_description);
        viewholder.mPrice = (TextView) view.findViewById(R.id.goods_price);
        viewholder.mAdd = (ImageView) view.findViewById(R.id.goods_add);
        viewholder.mDelete = (ImageView) view.findViewById(R.id.goods_delete);
        viewholder.mCount = (TextView) view.findViewById(R.id.goods_count);
        viewholder.mSoldOut = (TextView) view.findViewById(R.id.goods_icon_sold_out);

        view.setTag(viewholder);
        return view;
    }

    private void bindView(int position, View v) {
        final ViewHolder holder = (ViewHolder) v.getTag();
        final Product p = getItem(position);

        Glide.with(getContext())
                .load(p.thumbnailUrl)
                .fitCenter()
                .into(holder.mIcon);
        // Reset on every bind so a recycled row from a sold-out product does not keep the label;
        // only the sold-out branch shows it again.
        holder.mSoldOut.setVisibility(View.GONE);

        holder.mName.setText(p.name);
        // The number is enlarged and followed by the currency unit. For example, a price of 12.5
        // becomes "<big>12.5</big> " plus the unit string, then is rendered as HTML.
        String money = "<big>" + p.price + "</big> " +
                getContext().getResources().getString(R.string.moneyunit);
        holder.mPrice.setText(Html.fromHtml(money));
        holder.mDescription.setText(p.description);

        // The store-level check comes first. While ordering is closed, even sold-out products get
        // this toast, and the count and delete views are hidden whatever the count is.
        if (!mSuperMarket.canOrder()) {
            holder.mAdd.setImageResource(R.drawable.ic_goods_disable_add);
            holder.mAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(),
                            getContext().getString(R.string.help_supermarket_cannot_order,
                                    mSuperMarket.name,
                                    mSuperMarket.openingtime),
                            Toast.LENGTH_LONG)
                            .show();
                }
            });
            // INVISIBLE rather than GONE keeps the controls' space, so rows stay aligned.
            holder.mCount.setVisibility(View.INVISIBLE);
            holder.mDelete.setVisibility(View.INVISIBLE);
        } else {
            if (p.isSoldOut()) {
                holder.mAdd.setImageResource(R.drawable.ic_goods_disable_add);
                holder.mAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getContext(),
                                getContext().getString(R.string.help_sold_out),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                });
                holder.mCount.setVisibility(View.INVISIBLE);
                holder.mDelete.setVisibility(View.INVISIBLE);
                holder.mSoldOut.setVisibility(View.VISIBLE);
            } else {
                holder.mAdd.setImageResource(R.drawable.ic_goods_add);
                holder.mAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The product is fetched again by the position this row was bound to,
                        // rather than using the p captured above.
                        Product p = getItem(position);
                        // The shared Product is changed in place. For example, a count of 0
                        // becomes 1, which shows "1" and reveals the delete button.
                        p.count++;
                        holder.mCount.setVisibility(View.VISIBLE);
                        holder.mCount.setText(String.valueOf(p.count));
                        holder.mDelete.setVisibility(View.VISIBLE);

                        mCategoryAdapter.notifyDataSetChanged();
                        // The coordinates come from the clicked add button and are passed to
                        // onAdd.
                        int[] startLocation = new int[2];
                        v.getLocationInWindow(startLocation);
                        if (mListener != null) {
                            mListener.onAdd(p, startLocation);
                        }
                    }
                });

                holder.mDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Product p = getItem(position);
                        // A count of 1 drops to 0 and hides the count and delete views with GONE.
                        // Until the row is rebound, those views take no space; the next bind
                        // restores INVISIBLE.
                        p.count--;

                        if (getItem(position).count <= 0) {
                            holder.mCount.setVisibility(View.GONE);
                            holder.mDelete.setVisibility(View.GONE);
                        } else {
                            holder.mCount.setText(String.valueOf(getItem(position).count));
                        }

                        // The listener is told only after the row has been updated, and the
                        // category list is refreshed last.
                        if (mListener != null) {
                            mListener.onRemove(getItem(position));
                        }

                        mCategoryAdapter.notifyDataSetChanged();
                    }
                });

                // Restores the count and delete views from the current count, so a recycled row
                // shows this product's state and not the previous one's.
                if (p.count <= 0) {
                    holder.mCount.setVisibility(View.INVISIBLE);
                    holder.mDelete.setVisibility(View.INVISIBLE);
                } else {
                    holder.mCount.setVisibility(View.VISIBLE);
                    holder.mCount.setText(String.valueOf(p.count));
                    holder.mDelete.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Cached child views for one product row, stored as the row's tag by newView.
     */
    class ViewHolder {
        ImageView mIcon;
        TextView mName;
        TextView mDescription;
        TextView mPrice;
        ImageView mAdd;
        ImageView mDelete;
        TextView mCount;
        TextView mSoldOut;
    }
}
