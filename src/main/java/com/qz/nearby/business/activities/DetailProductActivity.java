package com.qz.nearby.business.activities;

import android.content.Intent;
import android.os.Bundle;

import com.qz.nearby.business.R;
import com.qz.nearby.business.data.Product;
import com.qz.nearby.business.fragments.DetailProductFragment;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.SuperMarketManager;

/**
 * Shows one product in DetailProductFragment. The product comes whole in the "product" extra, or
 * is looked up by the "supermarket_id" and "product_id" extras.
 */
public class DetailProductActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));
        setContentView(R.layout.activity_detail_product);

        Intent intent = getIntent();
        Product p = (Product) intent.getSerializableExtra("product");
        if (p == null) {
            p = SuperMarketManager.instance().getProduct(intent.getStringExtra("supermarket_id"),
                    intent.getStringExtra("product_id"));
        }
        if (p == null) {
            throw new IllegalStateException("product not found");
        }
        getSupportActionBar().setTitle(p.name);

        // The layout's fragment has its views from setContentView on, as setProduct needs.
        ((DetailProductFragment) getSupportFragmentManager().findFragmentById(R.id.detail_product)).setProduct(p);
    }
}
