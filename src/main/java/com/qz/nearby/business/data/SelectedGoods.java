/*
 * Keeps the shopping cart as one process-wide instance, holding a list of selected Product objects
 * per supermarket id. Callers must run init once with a Context before instance() returns anything
 * but null; that Context is used later for price-unit and label strings. Adding, removing and
 * clearing all change the shared Product objects in place. The totals, json and getSummary read
 * those lists, rounding discounted prices to one decimal.
 */
package com.qz.nearby.business.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SelectedGoods {
    private static final String TAG = LogUtils.makeLogTag(SelectedGoods.class);
    private static SelectedGoods sInstance;
    /**
     * Keyed by supermarket id; a supermarket's list is created on its first addGoods. A product id
     * appears at most once per list, because addGoods updates any existing entry instead of adding
     * a second.
     */
    private Map<String, List<Product>> mSelectedGoods;
    private Context mContext;

    /**
     * A second call only logs an error and keeps the first instance and Context.
     */
    public static synchronized void init(Context c) {
        LogUtils.LOGI(TAG, "init()");
        if (sInstance == null) {
            sInstance = new SelectedGoods(c);
        } else {
            LogUtils.LOGE(TAG, "SelectedGoods already been init");
        }
    }

    public static SelectedGoods instance() {
        return sInstance;
    }

    private SelectedGoods(Context context) {
        mContext = context;
        mSelectedGoods = new HashMap<String, List<Product>>();
    }

    public int size(String supermarketId) {
        List<Product> products = mSelectedGoods.get(supermarketId);
        return products != null ? products.size() : 0;
    }

    /**
     * Looks up by product id, not by object identity. It returns null when the cart is empty, when
     * the supermarket has no list, or when no id matches.
     */
    public Product get(String supermarketId, String productId) {
        if (mSelectedGoods.size() <= 0) {
            return null;
        }
        List<Product> products = mSelectedGoods.get(supermarketId);
        if (products != null) {
            for (Product product : products) {
                if (product.id.equals(productId)) {
                    return product;
                }
            }
        }
        return null;
    }

    public Product get(String supermarketId, int position) {
        List<Product> products = mSelectedGoods.get(supermarketId);
        return products.get(position);
    }

    /**
     * Adds up unit counts, not distinct products: 2 drinks and 3 more drinks of another kind give
     * 5.
     */
    public int getCategoryCount(String supermarketId, String category) {
        int result = 0;
        List<Product> products = mSelectedGoods.get(supermarketId);
        if (products != null) {
            for (Product p : products) {
                if (p.category.equals(category)) {
                    result += p.count;
                }
            }
        }
        return result;
    }

    /**
     * If the id is already present, the stored object is kept and only its count, price and
     * discount are overwritten from p; otherwise p itself is appended.
     */
    public void addGoods(String supermarketId, Product p) {
        List<Product> products = mSelectedGoods.get(supermarketId);
        if (products == null) {
            products = new ArrayList<Product>();
            mSelectedGoods.put(supermarketId, products);
        }
        for (Product temp : products) {
            if (temp.id.equals(p.id)) {
                LogUtils.LOGI(TAG, "addGoods() : " + p.name
                        + " find same product but object not equal");
                temp.count = p.count;
                temp.price = p.price;
                temp.discount = p.discount;
                return;
            }
        }
        LogUtils.LOGD(TAG, "addGoods() : " + p.name);
        products.add(p);
    }

    /**
     * Copies p's count onto the stored entry and drops the entry when that count reaches 0.
     * Removing inside the for-each is followed at once by return, so the loop never continues over
     * the changed list.
     */
    public void removeGoods(String supermarketId, Product p) {
        List<Product> products = mSelectedGoods.get(supermarketId);
        if (products != null) {
            for (Product temp : products) {
                if (temp.id.equals(p.id)) {
                    LogUtils.LOGI(TAG, "removeGoods() : " + p.name
                            + " find same product but object not equal");
                    temp.count = p.count;
                    if (temp.count == 0) {
                        products.remove(temp);
                    }
                    return;
                }
            }
            LogUtils.LOGE(TAG, "product: " + p.name + " not selected");
        }
    }

    public int getSelectedGoodsCount(String supermarketId) {
        int result = 0;
        List<Product> products = mSelectedGoods.get(supermarketId);
        if (products != null) {
            for (Product p : products) {
                result += p.count;
            }
        }
        return result;
    }

    /**
     * Multiplies count by price without applying discount; the sum is passed to Utils.formatPrice
     * before it is returned.
     */
    public Double getTotalPrices(String supermarketId) {
        Double result = 0.0;
        List<Product> products = mSelectedGoods.get(supermarketId);
        if (products != null) {
            for (Product p : products) {
                result += (p.count * p.price);
            }
        }
        return Utils.formatPrice(result);
    }

    /**
     * Returns "" both for an empty id and for a supermarket with no list. Each record's price is
     * price times discount, rounded to one decimal: price 2.5 with discount 0.8 gives 2.0.
     */
    public String json(String supermarketId) {
        String result;
        if (TextUtils.isEmpty(supermarketId)) {
            LogUtils.LOGE(TAG, "no supermarket id");
            result = "";
        } else {
            Gson gson = new Gson();
            GoodsJson goodsJson = new GoodsJson();
            goodsJson.supermarketId = supermarketId;
            // Locale.US keeps the decimal separator a dot, which Double.parseDouble needs to read
            // the formatted text back.
            NumberFormat nf = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
            List<Product> products = mSelectedGoods.get(supermarketId);
            if (products != null) {
                for (Product p : products) {
                    GoodsRecords record = new GoodsRecords();
                    record.id = p.id;
                    record.count = p.count;
                    record.price = Double.parseDouble(nf.format(p.price
                            * p.discount));
                    goodsJson.goods.add(record);
                }
                result = gson.toJson(goodsJson);
            } else {
                result = "";
            }
        }
        return result;
    }

    /**
     * Counts are set to 0 before the list is emptied, so any other reference to these Product
     * objects also reads 0.
     */
    public void clear(String supermarketId) {
        List<Product> products = mSelectedGoods.get(supermarketId);
        if (products != null) {
            for (Product p : products) {
                p.count = 0;
            }
            products.clear();
        }
    }

    /**
     * Writes one numbered line per product with its name, count and line price, then a total. For
     * example, price 2.5 with discount 0.8 and count 3 gives a unit price of 2.0 and a line price
     * of 6.0. Each line price is rounded before it is added to the total, and the total is rounded
     * again.
     */
    public String getSummary(String supermarketId) {
        String result;
        StringBuilder sb = new StringBuilder();
        int index = 1;
        double totalPrice = 0;
        NumberFormat nf = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        List<Product> products = mSelectedGoods.get(supermarketId);
        if (products != null) {
            for (Product p : products) {
                double realPrice = Double.parseDouble(nf.format(p.price
                        * p.discount));
                double goodsPrice = Double.parseDouble(nf.format(p.count
                        * realPrice));
                sb.append(index++).append(". ").append(p.name)
                        .append(",          ").append("x").append(p.count)
                        .append("   ").append(goodsPrice)
                        .append(mContext.getString(R.string.moneyunit))
                        .append("\n");
                totalPrice += goodsPrice;
            }
            sb.append("\n");
            totalPrice = Double.parseDouble(nf.format(totalPrice));
            sb.append(mContext.getString(R.string.total_price)).append(": ")
                    .append(totalPrice)
                    .append(mContext.getString(R.string.moneyunit));
            result = sb.toString();
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Shape serialized by json(): the supermarket id plus one record per selected product.
     */
    public class GoodsJson {
        public String supermarketId = "";
        public List<GoodsRecords> goods = new ArrayList<GoodsRecords>();

        public int getTotalCount() {
            int i = 0;
            for (GoodsRecords gr : goods) {
                i = i + gr.count;
            }
            return i;
        }

        /**
         * Rounds each count times price to one decimal before adding it, then rounds the sum,
         * matching getSummary's arithmetic.
         */
        public double getTotalPrice() {
            double d = 0;
            NumberFormat nf = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

            for (GoodsRecords gr : goods) {
                d = d + Double.parseDouble(nf.format(gr.count * gr.price));
            }
            return Double.parseDouble(nf.format(d));
        }
    }

    public class GoodsRecords {
        public String id;
        public int count;
        public double price;
    }
}
