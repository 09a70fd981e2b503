/*
 * Lists a fixed set of category names and routes each tap. "supermarket" opens the supermarket
 * list, and any other entry opens the compose screen with no extras.
 */
package com.qz.nearby.business.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.adapters.CategoryAdapter;
import com.qz.nearby.business.utils.PreUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectCategoryActivity extends ToolbarActivity {
    /**
     * Static and shared by every instance, built once when the class loads; its order is the
     * display order.
     */
    private static List<String> sCategories = new ArrayList<String>();
    static {
        sCategories.add("supermarket");
        sCategories.add("other");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_category);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));
        
        ListView lv = (ListView) findViewById(R.id.category_list);
        lv.setAdapter(new CategoryAdapter(this, R.layout.item_category, sCategories));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The cast assumes the adapter hands back the strings from sCategories, and the
                // comparison against "supermarket" depends on that exact text.
                String category = (String) parent.getAdapter().getItem(position);
                if (category.equals("supermarket")) {
                    startSupermarketListActivity();
                } else {
                    startComposeActivity();
                }
            }
        });
    }
    
    private void startSupermarketListActivity() {
        Intent intent = new Intent(this, SupermarketListActivity.class);
        startActivity(intent);
    }
    
    private void startComposeActivity() {
        Intent intent = new Intent(this, ComposeActivity.class);
        startActivity(intent);
    }
}
