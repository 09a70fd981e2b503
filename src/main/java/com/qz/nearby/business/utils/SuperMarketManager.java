/*
 * Holds an in-memory list of supermarkets and, for each, one product list, both fetched as JSON by
 * RemoteJsonDataFetcher inside AsyncTasks. Results are applied in onPostExecute on the main
 * thread, and separate listener lists are then told whether the load succeeded or failed. A
 * successful supermarket sync starts a product sync for every supermarket it returns, so product
 * data arrives later and is announced to the product listeners. Lookups return null, an empty
 * string or zero until the first successful load.
 */
package com.qz.nearby.business.utils;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;
import static com.qz.nearby.business.utils.LogUtils.LOGW;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qz.nearby.business.R;
import com.qz.nearby.business.data.Product;
import com.qz.nearby.business.data.ProductList;
import com.qz.nearby.business.data.SuperMarket;
import com.qz.nearby.business.engine.RemoteJsonDataFetcher;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 超市列表及其商品数据的同步管理
 */
public class SuperMarketManager {
	private static final String TAG = makeLogTag(SuperMarketManager.class);
	
	private static SuperMarketManager sInstance = null;
	private Context mContext;
	private RemoteJsonDataFetcher mRemoteDataFetcher;
	
	private List<SuperMarket> mSupermarkets;
	/**
	 * Holds at most one ProductList for each supermarket id, because a newly synced list replaces
	 * any existing one with the same id.
	 */
	private List<ProductList> mProducts;
	
	private List<OnLoadListener> mSupermarketLoadListeners;
	private List<OnLoadListener> mProductLoadListeners;
	
	public interface OnLoadListener {
		void onLoadSuccess();
		void onLoadFailed();
	}

	/**
	 * Only the first call builds the instance; instance() returns null before that and is not
	 * synchronized.
	 */
	public static synchronized void init(Context c) {
		LOGI(TAG, "init()");
		if (sInstance == null) {
			sInstance = new SuperMarketManager(c);
		} else {
			LOGE(TAG, "SuperMarketManager already been init");
		}
	}
	
	public static SuperMarketManager instance() {
		return sInstance;
	}
	
	private SuperMarketManager(Context c) {
		this.mContext = c;
		this.mRemoteDataFetcher = new RemoteJsonDataFetcher(c);
		this.mSupermarketLoadListeners = new ArrayList<SuperMarketManager.OnLoadListener>();
		this.mProductLoadListeners = new ArrayList<SuperMarketManager.OnLoadListener>();
	}
	
	/**
	 * Iterates the live list, so a listener must not add or remove listeners from inside its
	 * callback.
	 */
	private void fireSuccess(List<OnLoadListener> ls) {
		if (ls.size() > 0) {
			Iterator<OnLoadListener> iterator = ls.iterator();
			while(iterator.hasNext()) {
				iterator.next().onLoadSuccess();
			}
		}
	}
	
	private void fireFailed(List<OnLoadListener> ls) {
		if (ls.size() > 0) {
			Iterator<OnLoadListener> iterator = ls.iterator();
			while(iterator.hasNext()) {
				iterator.next().onLoadFailed();
			}
		}
	}
	
	public void setOnSuperMarketLoadListener(OnLoadListener ol) {
		// Duplicates are not filtered, so a listener that is added twice is called twice.
		this.mSupermarketLoadListeners.add(ol);
	}
	
	public void removeOnSuperMarketLoadListener(OnLoadListener ol) {
		this.mSupermarketLoadListeners.remove(ol);
	}
	
	public void setOnProductLoadListener(OnLoadListener ol) {
		this.mProductLoadListeners.add(ol);
	}
	
	public void removeOnProductLoadListener(OnLoadListener ol) {
		this.mProductLoadListeners.remove(ol);
	}
	
	public void syncSupermarkets() {
		// The argument is not read by SyncSupermarketTask.
		new SyncSupermarketTask().execute("");
	}
	
	public void syncProducts(String supermarketId) {
		new SyncProductsTask().execute(supermarketId);
	}
	
	public int getSupermarketCount() {
		return mSupermarkets == null ? 0 : mSupermarkets.size();
	}
	
	public SuperMarket getSupermarket(int pos) {
		// Returns null before the first successful sync; a position outside the list throws
		// IndexOutOfBoundsException.
		return mSupermarkets == null ? null : mSupermarkets.get(pos);
	}

	public SuperMarket getSupermarket(String id) {
		if (mSupermarkets != null) {
			Iterator<SuperMarket> itr = mSupermarkets.iterator();
			while(itr.hasNext()) {
				SuperMarket s = itr.next();
				if (s.id.equals(id)) {
					return s;
				}
			}
		}
		return null;
	}

	public ProductList getProductList(String id) {
		if (mProducts != null) {
			Iterator<ProductList> itr = mProducts.iterator();
			while(itr.hasNext()) {
				ProductList p = itr.next();
				if (p.supermarketId.equals(id)) {
					LOGW(TAG, "found existed supermarket " + p.supermarketId + ", remove it and add new one");
					return p;
				}
			}
		}
		return null;
	}
	
	public String getSupermarketName(String id) {
		if (mSupermarkets != null) {
			Iterator<SuperMarket> itr = mSupermarkets.iterator();
			while(itr.hasNext()) {
				SuperMarket sm = itr.next();
				if (sm.id.equals(id)) {
					return sm.name;
				}
			}
		}
		return "";
	}
	
	public String getProductName(String smid, String pid) {
		Product p = getProduct(smid, pid);
		return p == null ? "" : p.name;
	}

	/**
	 * Searches the drink, snack, noodle and other arrays in that order and returns the first id
	 * match. It also sets the cached Product's category field to the name of the array it was
	 * found in. All four arrays must be non-null.
	 */
	public Product getProduct(String smid, String pid) {
		ProductList pList = getProductList(smid);
		if (pList != null) {
			Product[] pArray;
			Product p;
			
			pArray = pList.drink;
			for (int i = 0, len = pArray.length; i < len; ++i) {
				p = pArray[i];
				if (p.id.equals(pid)) {
					p.category = "drink";
					return p;
				}
			}
			pArray = pList.snack;
			for (int i = 0, len = pArray.length; i < len; ++i) {
				p = pArray[i];
				if (p.id.equals(pid)) {
					p.category = "snack";
					return p;
				}
			}
			pArray = pList.noodle;
			for (int i = 0, len = pArray.length; i < len; ++i) {
				p = pArray[i];
				if (p.id.equals(pid)) {
					p.category = "noodle";
					return p;
				}
			}
			pArray = pList.other;
			for (int i = 0, len = pArray.length; i < len; ++i) {
				p = pArray[i];
				if (p.id.equals(pid)) {
					p.category = "other";
					return p;
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * 2 finish
	 * 99 assigned
	 * 1 undergoing
	 * 3 cancel
	 * 其他 waiting
	 */
	public String getSupermarketTaskStatus(int status) {
		LOGD(TAG, "getSupermarketTaskStatus() : status=" + status);
		// Any value other than 2, 99, 1 or 3, such as 0 or 5, gives the waiting text.
		return status == 2 ? 
				mContext.getString(R.string.supermarket_order_finish) :
					(status == 99) ? 
							mContext.getString(R.string.supermarket_order_assigned) :
								(status == 1) ? 
										mContext.getString(R.string.supermarket_order_undergoing) :
											(status == 3) ? 
													mContext.getString(R.string.supermarket_order_cancel) :
														mContext.getString(R.string.supermarket_order_waiting);
	}
	
	private class SyncProductsTask extends AsyncTask<String, Void, ProductList> {

		@Override
		protected ProductList doInBackground(String... params) {
			// Runs off the main thread and returns null when the fetch throws IOException or
			// returns null JSON, which leads to onLoadFailed.
			String smid = params[0];
			LOGI(TAG, "Starting products sync.");
			ProductList p = null;
			try {
				String json = mRemoteDataFetcher.fetchProducts(smid);
	            if (json != null) {
	                LOGI(TAG, "Applying remote data.");
	                p = new Gson().fromJson(json, ProductList.class);
	                // Stamps the list with the requested id, so getProductList and the replacement
	                // in onPostExecute can find it by that id.
	                p.supermarketId = smid;
	                LOGI(TAG, "Done applying products data.");
	            }
	        } catch (IOException ex) {
	            ex.printStackTrace();
	        }
			return p;
		}
		
		@Override
        protected void onPostExecute(ProductList result) {
            if (result == null) {
            	fireFailed(mProductLoadListeners);
            } else {
            	// On the first result the list is created; after that, an entry with the same
            	// supermarket id is removed before the new one is added.
            	if (mProducts == null) {
            		mProducts = new ArrayList<ProductList>();
            	} else {
            		ProductList exist = getProductList(result.supermarketId);
            		if (exist != null) {
            			LOGW(TAG, "found existed supermarket \"" + exist.supermarketId + "\", remove it and add new one");
	            		mProducts.remove(exist);
            		}
            	}
        		mProducts.add(result);
            	LOGD(TAG, "product list count=" + mProducts.size());
            	fireSuccess(mProductLoadListeners);
            }
		}
	}
			
	private class SyncSupermarketTask extends AsyncTask<String, Void, List<SuperMarket>> {

		@Override
		protected List<SuperMarket> doInBackground(String... params) {
			List<SuperMarket> list = null;
			// Without a network the task returns null, so supermarket listeners get onLoadFailed.
			if (!Utils.isNetworkAvailable(mContext)) {
				// 无网络时返回 null
			} else {
				LOGD(TAG, "Starting remote sync.");
				try {
					String[] remoteData = mRemoteDataFetcher.fetchDataIfNewer();
					if (remoteData != null) {
						LOGI(TAG, "Applying remote data.");
						Type listType = new TypeToken<List<SuperMarket>>() {}.getType();
						// Only the second element of the fetched array is parsed, as a JSON list
						// of SuperMarket; a null array from the fetcher also ends in onLoadFailed.
						list = new Gson().fromJson(remoteData[1], listType);
						LOGI(TAG, "Done applying remote data.");
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			return list;
		}
		
		@Override
        protected void onPostExecute(List<SuperMarket> result) {
            if (result != null) {
            	if (mSupermarkets == null) {
            		mSupermarkets = new ArrayList<SuperMarket>();
            	} else {
            		// The supermarket list is replaced in full, but product lists of supermarkets
            		// that are no longer returned stay in mProducts.
            		mSupermarkets.clear();
            	}
            	Iterator<SuperMarket> itr = result.iterator();
            	while(itr.hasNext()) {
            		SuperMarket sm = itr.next();
            		LOGD(TAG, "onPostExecute() : " + sm);
            		mSupermarkets.add(sm);
            		// 自动同步该超市的商品数据
            		syncProducts(sm.id);
            	}
            	// Fires before any of the product syncs started above have finished.
            	fireSuccess(mSupermarketLoadListeners);
            } else {
            	fireFailed(mSupermarketLoadListeners);
            }
		}
	}
}
