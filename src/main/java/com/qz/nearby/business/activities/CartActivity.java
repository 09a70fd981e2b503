package com.qz.nearby.business.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.data.Product;
import com.qz.nearby.business.data.SelectedGoods;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.SuperMarketManager;
import com.qz.nearby.business.utils.Utils;
import com.qz.nearby.business.widgets.CartWidget;

/**
 * The goods chosen at one supermarket ("supermarket_id" extra), with the cart bar whose done
 * action goes on to ordering.
 */
public class CartActivity extends ToolbarActivity {
    private String mSupermarketId;
    private CartWidget mCartWidget;
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));
        setContentView(R.layout.activity_cart);

        mSupermarketId = getIntent().getStringExtra("supermarket_id");

        mCartWidget = (CartWidget) findViewById(R.id.cart);
        mCartWidget.setSupermarket(SuperMarketManager.instance().getSupermarket(mSupermarketId));
        // This screen is the cart already.
        mCartWidget.showCartActivity(false);

        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return SelectedGoods.instance().size(mSupermarketId);
            }

            @Override
            public Product getItem(int position) {
                return SelectedGoods.instance().get(mSupermarketId, position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView != null ? convertView : LayoutInflater.from(CartActivity.this)
                        .inflate(R.layout.item_order_list_item, parent, false);
                Product p = getItem(position);
                ((TextView) v.findViewById(R.id.order_product_name)).setText(p.name);
                ((TextView) v.findViewById(R.id.order_product_count)).setText("x" + p.count);
                ((TextView) v.findViewById(R.id.order_product_price)).setText(
                        Utils.formatPrice(p.count * p.price) + getString(R.string.moneyunit));
                return v;
            }
        };
        ((ListView) findViewById(R.id.goods_list)).setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdapter.notifyDataSetChanged();
        mCartWidget.updateCartPanel();
    }
}
