/*
 * Lets the user pick products from one supermarket and passes the picks to the compose screen.
 * SyncProductsTask fetches the market's products as JSON in the background and Gson parses them
 * into mProducts. On success the grid shows the category chosen in the spinner; on failure the
 * empty view is shown. Tapping a grid item toggles it in mPickProducts, which lasts across
 * category switches: after each switch it re-checks grid items and it keeps the count in the OK
 * menu title. Touching an item's view opens the product detail, and OK builds a summary, thumbnail
 * URLs and the market name for ComposeActivity.
 */
package com.qz.nearby.business.activities;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGI;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.qz.nearby.business.R;
import com.qz.nearby.business.adapters.ProductAdapter;
import com.qz.nearby.business.adapters.ProductCategorySpinnerAdapter;
import com.qz.nearby.business.data.Product;
import com.qz.nearby.business.data.ProductList;
import com.qz.nearby.business.data.SuperMarket;
import com.qz.nearby.business.engine.RemoteJsonDataFetcher;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SelectProductsActivity extends ToolbarActivity {
    /**
     * Reuses SuperMarket's log tag, so these logs appear under the same tag.
     */
    private static final String TAG = SuperMarket.TAG;
    
    private ProductAdapter mAdapter;
    private View mLoadingView;
    private View mEmptyView;
    private RemoteJsonDataFetcher mRemoteDataFetcher;
    /**
     * Stays null until the sync finishes, and after a failed sync.
     */
    private ProductList mProducts;
    /**
     * Picks from every category, matched by Product.id and not by grid position.
     */
    private List<Product> mPickProducts;
    
    private Spinner mSpinner;
    private GridView mProductsGrid;
    /**
     * Must be "snack", "noodle", "drink" or "other", or updateProducts throws.
     */
    private String mCurrentCategory;
    
    private String mMarketName;
    
    /**
     * Null until the options menu is created, which is why updateChoiceText checks it.
     */
    private MenuItem mMenuOk;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_products);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        // init runs before mPickProducts is assigned; any early category callback still reaches
        // only updateProducts, which returns at once while mProducts is null.
        init();
        mPickProducts = new ArrayList<Product>();
        mRemoteDataFetcher = new RemoteJsonDataFetcher(this);
        mMarketName = getIntent().getStringExtra("supermarket_name");
		String marketId = getIntent().getStringExtra("supermarket_id");
		// The fetch runs off the main thread and its result comes back through onPostExecute; the
		// market id is passed as read, even if null.
		new SyncProductsTask().execute(marketId);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_products, menu);
        mMenuOk = menu.findItem(R.id.action_ok);
        // Picks may exist before the menu is built, so the title is set from the current count.
        updateChoiceText(mPickProducts.size());
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_ok:
                done();
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }
    
    private void init() {
        mSpinner = (Spinner) findViewById(R.id.product_category);
        mLoadingView = findViewById(R.id.loading_products);
        mEmptyView = findViewById(R.id.empty_products);
        mProductsGrid = (GridView) findViewById(R.id.products_list);
        
        mAdapter = new ProductAdapter(this);
        mAdapter.setOnTouchViewListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int index = -1;
                boolean processed = false;
                // Turns the touched view into an adapter position: the first visible position plus
                // the view's index among the grid's children. For example, a first visible
                // position of 6 and the third child (index 2) give 8.
                index = mProductsGrid.getFirstVisiblePosition() + mProductsGrid.indexOfChild(v);
                // A negative index leaves the touch unhandled and opens nothing.
                if (index < 0) {
                    processed = false;
                } else {
                    Product p = (Product) mAdapter.getItem(index);
                    LOGD(TAG, "click product: " + p.name);
                    startDetailProductActivity(p);
                    processed = true;
                }
                return processed;
            }
        });
        mProductsGrid.setAdapter(mAdapter);
        mProductsGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mProductsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The grid's checked count is only logged; the pick list is the source of truth.
                int currentViewCheckedCount = mProductsGrid.getCheckedItemCount();
                LOGD(TAG, "onItemClick() : all checked count=" + mPickProducts.size()
                        + ", current checked count=" + currentViewCheckedCount);
                Product pickProduct = (Product) parent.getAdapter().getItem(position);
                boolean find = false;
                // Toggles by id: a match is removed, otherwise the product is added. Breaking
                // right after remove stops the for-each before it advances over the changed list,
                // which would throw ConcurrentModificationException.
                for (Product p : mPickProducts) {
                    if (p.id.equals(pickProduct.id)) {
                        mPickProducts.remove(p);
                        find = true;
                        break;
                     }
                }
                if (!find) {
                    mPickProducts.add(pickProduct);
                }
                updateChoiceText(mPickProducts.size());
            }
        });
        // Set before the spinner is filled so updateProducts always has a category to match.
        mCurrentCategory = ProductList.getDefaultCategory();
        addItemsToSpinner();
    }
    
    private void addItemsToSpinner() {
        ProductCategorySpinnerAdapter spinAdapter =
                new ProductCategorySpinnerAdapter(this, ProductList.PRODUCT_CATEGORIES);
        mSpinner.setAdapter(spinAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                
            }
            
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position,
                    long id) {
                // The item's string is compared with the fixed names in updateProducts.
                mCurrentCategory = adapter.getItemAtPosition(position).toString();
                LOGD(TAG, "select " + mCurrentCategory);
                updateProducts();
            }
        });
    }
    
    private void updateChoiceText(int number) {
        // With 3 picks the title reads the platform OK text followed by "(3)"; with 0 it goes back
        // to plain OK.
        if (number > 0) {
            if (mMenuOk != null) {
                mMenuOk.setTitle(String.format("%s(%s)", getString(android.R.string.ok),
                        number));
            }
        } else {
            if (mMenuOk != null) {
                mMenuOk.setTitle(android.R.string.ok);
            }
        }
    }
    
    private void done() {
        if (mPickProducts != null && mPickProducts.size() > 0) {
            startComposeActivity();
        } else {
            // Nothing picked: a toast is shown and the screen stays open.
            Toast.makeText(this, R.string.help_no_products_picked, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void showSyncSuccess() {
        // The adapter is filled first so the grid has the current category's items when it becomes
        // visible.
        updateProducts();
        mProductsGrid.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
    }
    
    private void showSyncFailed() {
        mProductsGrid.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Swaps the adapter's list to the current category, then re-applies the checks, because grid
     * check state is positional and would otherwise land on different products.
     */
    private void updateProducts() {
        if (null == mProducts) {
            LOGD(TAG, "no products");
        } else {
            if (mCurrentCategory.equals("snack")) {
                mAdapter.updateProducts(mProducts.snack);
            } else if (mCurrentCategory.equals("noodle")) {
                mAdapter.updateProducts(mProducts.noodle);
            } else if (mCurrentCategory.equals("drink")) {
                mAdapter.updateProducts(mProducts.drink);
            } else if (mCurrentCategory.equals("other")) {
                mAdapter.updateProducts(mProducts.other);
            } else {
                throw new IllegalStateException("unknown " + mCurrentCategory);
            }
            
            restorePickedStatus();
        }
    }
    
    private void restorePickedStatus() {
        if (mPickProducts != null) {
            // Clears the old positions, then checks each row whose product id is in mPickProducts
            // and redraws the grid.
            mProductsGrid.clearChoices();
            for (int i = 0; i < mAdapter.getCount(); ++i) {
                Product p = (Product) mAdapter.getItem(i);
                boolean checked = isChecked(p);
                if (checked) {
                    LOGD(TAG, "set " + i + ", as " + checked);
                    mProductsGrid.setItemChecked(i, checked);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Linear scan by id, so restoring a category costs grid size times number of picks.
     */
    private boolean isChecked(Product product) {
        boolean find = false;
        if (mPickProducts != null && mPickProducts.size() > 0) {
            for (Iterator<Product> iterator = mPickProducts.iterator(); iterator.hasNext();) {
                Product p = (Product) iterator.next();
                if (p.id.equals(product.id)) {
                    find = true;
                    break;
                }
            }
        }
        return find;
    }
    
    private void startDetailProductActivity(Product p) {
        Intent intent = new Intent(this, DetailProductActivity.class);
        intent.putExtra("product", p);
        startActivity(intent);
    }
    
    private void startComposeActivity() {
        Intent intent = new Intent(this, ComposeActivity.class);
        // The summary, URL and market extras are added only when something is picked.
        if (mPickProducts.size() > 0) {
            intent.putExtra("mode", 2);
            intent.putExtra("summary", getSelectedProduct());
            intent.putExtra("image_urls", getProductsUrls());
            intent.putExtra("supermarket_name", mMarketName);
        }
        startActivity(intent);
    }
    
    /**
     * Numbers each pick from 1 and prices it as price times discount, rounded to one decimal with
     * the "0.0" pattern. For example, price 12.5 with discount 0.8 gives the line "1. name,  10.0"
     * plus the money unit. The prices are summed and the total is rounded again, e.g. 10.0 + 2.3
     * gives 12.3.
     */
    private String getSelectedProduct() {
        StringBuilder sb = new StringBuilder();
        int i = 1;
        double totalPrice = 0;
        // US symbols keep '.' as the decimal separator, so Double.parseDouble can read the
        // formatted text in any locale.
        NumberFormat nf = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
        for (Product p : mPickProducts) {
            double price = Double.parseDouble(nf.format(
                    p.price.doubleValue() * p.discount.doubleValue()));
            sb.append(i++).append(". ").append(p.name).append(",  ")
            .append(price).append(getString(R.string.moneyunit)).append("\n");
            totalPrice += price;
        }
        sb.append("\n");
        totalPrice = Double.parseDouble(nf.format(totalPrice));
        sb.append(getString(R.string.total_price)).append(": ")
        .append(totalPrice).append(getString(R.string.moneyunit));
        return sb.toString();
    }
    
    /**
     * Thumbnail URLs come in pick order, which is the same order as the summary's numbering.
     */
    private String[] getProductsUrls() {
        String[] temp = new String[mPickProducts.size()];
        int i = 0;
        for (Product p : mPickProducts) {
            temp[i++] = p.thumbnailUrl;
        }
        return temp;
    }
    
    /**
     * Returns null when there is no network, when the fetcher returns null or when it throws
     * IOException; onPostExecute treats each of these as a failed sync.
     */
    private class SyncProductsTask extends AsyncTask<String, Void, ProductList> {
        @Override
        protected ProductList doInBackground(String... params) {
            ProductList productList = null;
            if (!Utils.isNetworkAvailable(SelectProductsActivity.this)) {
                productList = null;
            } else {
                String marketId = params[0];
                LOGD(TAG, "Starting products sync.");
                try {
                    String fetchedData = mRemoteDataFetcher.fetchProducts(marketId);
                    if (fetchedData != null) {
                        LOGI(TAG, "Applying remote data.");
                        Gson gson = new Gson();
                        productList = gson.fromJson(fetchedData, ProductList.class);
                        LOGI(TAG, "Done applying products data.");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    productList = null;
                }
            }
            return productList;
        }
        
        @Override
        protected void onPostExecute(ProductList results) {
            // Runs on the main thread, so it can store the result and switch the views directly.
            mProducts = results;
            if (mProducts != null) {
                LOGD(TAG, mProducts.toString());
                showSyncSuccess();
            } else {
                showSyncFailed();
            }
        }
    }
}
