/*
 * Base fragment for lists fed by a background sync engine: it shows rows from a content provider
 * through a CursorLoader and requests newer or older items, tracking an id window in mSinceId and
 * mMaxId. Results arrive as local broadcasts. The receiver matches each one against pending
 * request ids or handleAction, stops the spinner for GET_ actions and passes the intent to
 * onReceiveServiceResult. updateByRefresh and refreshError are the helpers for applying a success
 * or a failure. Refresh mode 1 means pull refresh and mode 2 means load more. Adapter
 * notifications are deferred while the list flings or data loads, and are flushed on the next
 * scroll state that is not a fling.
 */
package com.qz.nearby.business.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.qz.nearby.api.types.Geo;
import com.qz.nearby.api.types.User;
import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.ContactPhotoLoader;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.UserCache;
import com.qz.nearby.business.utils.Utils;
import com.qz.nearby.business.widgets.LoadMoreWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * refresh fragment : support pull refresh and load more
 * all the refresh fragment is based on this class. This class
 * provide basic function, such as, load and request feed list from 
 * server 
 */
public class RefreshFragment extends Fragment implements LoadMoreWidget.OnLoadMoreListener,
                                                         UserCache.UpdateListener {
    private static final String TAG = LogUtils.makeLogTag(RefreshFragment.class);
    /**
     * Bundle keys read by createLoader: the content URI string and the sort order handed to the
     * CursorLoader.
     */
    protected static final String URI = "uri";
    protected static final String ORDER_COLUMN = "order_column";
    
    protected Context mContext;
    /**
     * Shared loader callbacks; creation and completion are routed to the overridable createLoader
     * and loadFinished.
     */
    protected LoaderManager.LoaderCallbacks<Cursor> mLoaderListener = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return createLoader(id, args);
        }
        
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            loadFinished(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Detaches the old cursor from the adapter so it is not read after the loader resets.
            mAdapter.swapCursor(null);
        }
    };
    /**
     * Single loader id used by every restart and destroy call in this class.
     */
    protected static final int QUERY_TOKEN = 0;
    
    /**
     * Last state passed to scrollStateChanged; a fling value blocks adapter notifications in
     * canNotifyDatasetChange.
     */
    protected int mScrollState;
    protected CursorAdapter mAdapter;
    
    protected LoadMoreWidget mLoadMoreWidget;
    /**
     * Set by loadData and cleared by stopRefresh, updateByRefresh or reset; while it is true,
     * canLoad refuses new requests.
     */
    protected boolean mLoading;
    /**
     * Set when an account change reloads the query, so onResume triggers a refresh; prepareRefresh
     * and reset clear it.
     */
    protected boolean mNeedRefresh;
    
    protected ListView mList;
    
    /**
     * Suppresses the update-count toast for exactly one pull refresh, then showRefreshToast clears
     * it again.
     */
    protected boolean mHideToastAfterRefresh;
    
    protected SwipeRefreshLayout mSwipeRefreshWidget;
    
    /**
     * Request ids still awaiting a reply broadcast; the receiver removes an id when its reply
     * arrives, and onDestroy logs any that are left.
     */
    protected List<Long> mRequestIds;
    
    /**
     * Id window taken from refresh replies. Both zero means nothing is loaded yet, and a max id of
     * 1 tells more() that no lower id remains.
     */
    protected long mSinceId;
    protected long mMaxId;
    
    protected ContactPhotoLoader mContactPhotoLoader;
    
    private BroadcastReceiver mServiceReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can still arrive after onDetach has cleared mContext; they are dropped
            // here.
            if (null == mContext) {
                LogUtils.LOGI(TAG, "onReceive() : not attach");
                return;
            }
            
            String key = intent.getStringExtra("com.qz.nearby.engine.sync.KEY");
            // A broadcast without a key, or without a request id, throws instead of being ignored.
            if (TextUtils.isEmpty(key)) {
                throw new IllegalStateException("no key");
            }
            
            String status = intent.getStringExtra("com.qz.nearby.engine.sync.STATUS");
            String action = intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
            LogUtils.LOGD(TAG, "onReceive() : key=" + key + ", action=" + action + ", status=" + status);
            
            // A successful login or logout clears the id window and restarts the query;
            // mNeedRefresh makes onResume fetch fresh data. Processing then goes on to the
            // request-id check below.
            if (key.equals("logout") || key.equals("login")) {
                if (status.equals("service_status_ok")) {
                    LogUtils.LOGI(TAG, "account change");
                    reset();
                    mNeedRefresh = true;
                    getLoaderManager().restartLoader(QUERY_TOKEN, getLoaderBundle(), mLoaderListener);
                }
            }
            
            Long requestId = intent.getLongExtra("request_id", 0);
            if (requestId == 0) {
                throw new IllegalStateException("no request id");
            }
            
            // A broadcast is handled only when its request id is one this fragment is waiting for,
            // or when the subclass claims its action through handleAction; every other broadcast
            // is ignored here.
            if (mRequestIds.contains(requestId) || handleAction(action)) {
                LogUtils.LOGI(TAG, "\"" + getFramgmentName() + "\" fragment handle request response");
                mRequestIds.remove(requestId);
            } else {
                return;
            }
            
            // Any action whose name contains GET_ clears loading and the spinner before the
            // subclass sees the result; in mode 1 the load-more footer is also paused.
            if (action.contains("GET_")) {
                LogUtils.LOGD(TAG, action + " is a get operation, stop refresh now");
                stopRefresh();
                int refreshMode = intent.getIntExtra("refresh_mode", 0);
                if (refreshMode == 1) {
                    if (mLoadMoreWidget != null) {
                        mLoadMoreWidget.pause();
                    }
                }
            }
            
            onReceiveServiceResult(intent, key, status);
        }
    };
    /**
     * Set when canNotifyDatasetChange refuses a notification, so that scrollStateChanged can
     * deliver it later.
     */
    private boolean mNeedNotifyDatasetChange;
    
    /**
     * Hook that lets a subclass accept broadcasts whose request id it did not record; the base
     * accepts none.
     */
    protected boolean handleAction(String action) {
        return false;
    }
    
    protected void onReceiveServiceResult(Intent intent, String key, String status) {
    }
    
    protected String getFramgmentName() {
        return "";
    }
    
    protected void loadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }
    
    /**
     * Builds a CursorLoader from the bundle's URI and order, using the subclass's selection;
     * returns null, with a log entry, when the bundle or the URI is missing.
     */
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        
        LogUtils.LOGI(TAG, "\"" + getFramgmentName() + "\", create loader");
        
        if (null == args) {
            LogUtils.LOGE(TAG, "no bundle");
        } else {
            String uriString = args.getString(URI);
            if (TextUtils.isEmpty(uriString)) {
                LogUtils.LOGE(TAG, "no uri");
            } else {
                Uri uri = Uri.parse(uriString);
                String orderColumn = args.getString(ORDER_COLUMN);
                loader = new CursorLoader(mContext, uri, null, getSelection(), null, orderColumn);
            }
        }
        
        return loader;
    }
    
    protected String getSelection() {
        return "";
    }
    
    /**
     * The base returns null, which makes createLoader log "no bundle" and return no loader.
     */
    protected Bundle getLoaderBundle() {
        return null;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        
        // The listener and receiver registered here are removed in onDetach, so broadcasts reach
        // the fragment only while it is attached.
        UserCache.addListener(RefreshFragment.this);
        
        IntentFilter filter = new IntentFilter("com.qz.nearby.engine.sync.BROADCAST");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mServiceReciver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        UserCache.removeListener(RefreshFragment.this);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mServiceReciver);
        getLoaderManager().destroyLoader(QUERY_TOKEN);
        // mContext is cleared last, after unregistering; from then on the receiver's null check
        // drops late broadcasts.
        mContext = null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        mHideToastAfterRefresh = false;
        mRequestIds = new ArrayList<Long>();
        // reset starts the id window at zero, the empty state that more() checks for.
        reset();
        
        mContactPhotoLoader = new ContactPhotoLoader(getActivity(), R.drawable.ic_contact_picture);
    }

    @Override
    public void onResume() {
        super.onResume();
        mContactPhotoLoader.resume();
        
        // A refresh deferred from an account change runs here, once the fragment resumes.
        if (mNeedRefresh) {
            LogUtils.LOGI(TAG, "need refresh");
            onRefresh();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        mContactPhotoLoader.stop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (mRequestIds.size() > 0) {
            LogUtils.LOGW(TAG, "\"" + getFramgmentName() + "\", still has request not response, unhandle count=" + mRequestIds.size());
        }
    }
    
    @Override
    public void onLoadMore() {
        more();
    }
    
    @Override
    public void onUpdate(User user) {
        
    }
    
    /**
     * The notification is posted to the UI thread. If it is refused, the flag set in
     * canNotifyDatasetChange lets scrollStateChanged deliver it later.
     */
    protected void notifyDataSetChangeOnUiThread() {
        if (!canNotifyDatasetChange()) {
            return;
        }
        
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.LOGD(TAG, "notifyDataSetChangeOnUiThread()");
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * Has a side effect: each call overwrites the pending-notification flag with whether this
     * notification is being deferred.
     */
    protected boolean canNotifyDatasetChange() {
        boolean can = true;
        
        // defer while flinging or loading data
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            can = false;
        }
        
        if (mLoading) {
            can = false;
        }
        
        if (can) {
            mNeedNotifyDatasetChange = false;
        } else {
            mNeedNotifyDatasetChange = true;
        }
        
        return can;
    }
    
    /**
     * Restores the empty state: with both ids at zero, more() starts a first load instead of
     * paging.
     */
    protected void reset() {
        LogUtils.LOGI(TAG, "reset");
        if (mLoadMoreWidget != null) {
            mLoadMoreWidget.clear();
        }
        
        mMaxId = 0;
        mSinceId = 0;
        mNeedRefresh = false;
        mLoading = false;
    }
    
    /**
     * Photo loading pauses while a finger drags or the list flings and resumes when idle;
     * afterwards any deferred adapter notification is flushed unless the list is still flinging.
     */
    protected void scrollStateChanged(int scrollState) {
        mScrollState = scrollState;
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                /** list is not scrolling */
                mContactPhotoLoader.resume();
                break;
            
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                /** user is scrolling with a finger on the screen */
                mContactPhotoLoader.pause();
                break;
                
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                /** list is coasting and will decelerate to a rest position, scroll fast */
                mContactPhotoLoader.pause();
                break;
                
            default:
                LogUtils.LOGE(TAG, "unknown scroll state=" + scrollState);
                break;
        }
        
        if (mLoadMoreWidget != null) {
            mLoadMoreWidget.scrollStateChanged(scrollState);
        }
        
        // Example: a notification refused during a fling sets the flag; the next change to idle or
        // touch scroll notifies the adapter once and clears the flag.
        if (mNeedNotifyDatasetChange && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            LogUtils.LOGI(TAG, "scrollStateChanged() : NotifyDataSet change on " + scrollState + " scroll mode");
            mNeedNotifyDatasetChange = false;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    
    protected void scroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (mLoadMoreWidget != null) {
            mLoadMoreWidget.scroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
    
    /**
     * Public entry point that also shows the spinner, but only when refresh actually started a
     * load.
     */
    public boolean onRefresh() {
        boolean ret = refresh();
        LogUtils.LOGD(TAG, "onRefresh() : " + ret);
        if (ret) {
            if (mSwipeRefreshWidget != null) {
                mSwipeRefreshWidget.setRefreshing(true);
            }
        }
        
        return ret;
    }
    
    /**
     * Refuses with a toast when the network is unavailable, and silently while a load is in
     * flight, so loads started through here do not overlap.
     */
    protected boolean canLoad() {
        boolean result = false;
        
        if (!Utils.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, R.string.internal_error_connection, Toast.LENGTH_SHORT)
                .show();
        } else if (mLoading) {
            LogUtils.LOGI(TAG, "canLoad() : loading now please wait");
        } else {
            result = true;
        }
        
        return result;
    }
    
    protected boolean prepareRefresh() {
        boolean result = false;
        
        if (canLoad()) {
            if (mLoadMoreWidget != null) {
                mLoadMoreWidget.clear();
            }
            
            mNeedRefresh = false;
            result = true;
        }
        
        return result;
    }
    
    /**
     * pull down to refresh
     * 
     * @return  true if not blocked otherwise return false
     */
    protected boolean refresh() {
        // Pull refresh always requests mode 1 with zero ids and zero count; the footer is told to
        // wait for the refresh to finish.
        boolean result = true;
        LogUtils.LOGD(TAG, "refresh()");
        
        if (!prepareRefresh()) {
            result = false;
        } else {
            if (mLoadMoreWidget != null) {
                mLoadMoreWidget.waitRefreshDone();
            }
            
            loadData(0, 0, 0, 1);
        }
        
        return result;
    }
    
    /**
     * more
     */
    protected void more() {
        LogUtils.LOGD(TAG, "more() : since id=" + mSinceId + ", max id=" + mMaxId);
        if (canLoad()) {
            // Nothing is loaded yet, so load more falls back to the same request a pull refresh
            // makes.
            if (mSinceId == 0 && mMaxId == 0) {
                LogUtils.LOGD(TAG, "more() : sinceId=0 and maxId=0, it is empty");
                loadData(0, 0, 0, 1);
            } else {
                // With a max id of 1, the next request would pass 0, the same value refresh uses
                // for no bound, so the footer is finished instead.
                if (mMaxId == 1) {
                    LogUtils.LOGD(TAG, "more() : maxId=1, no more data need to fetch");
                    mLoadMoreWidget.finish();
                } else {
                    // Example: with mMaxId 120, this requests mode 2 with max id 119, one below
                    // the stored max id.
                    loadData(0, mMaxId-1, 0, 2);
                }
            }
        }
    }
    
    /**
     * load data
     */
    protected void loadData(long sinceId, long maxId, long count, int refreshMode) {
        // The base versions only set mLoading; no request is sent from here.
        mLoading = true;
    }
    
    protected void loadData(long sinceId, long maxId, long count, double latitude,
            double longitude, int refreshMode) {
        // Variant that also takes a location; it likewise only marks loading.
        mLoading = true;
    }
    
    /**
     * Handles a failed request: pauses the footer for load more (mode 2), shows the error, then
     * clears loading and the spinner.
     */
    protected void refreshError(Intent intent) {
        String action = intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
        LogUtils.LOGD(TAG, "refreshError() : " + action);
        
        int refreshMode = intent.getIntExtra("refresh_mode", 0);
        if (refreshMode == 2) {
            if (mLoadMoreWidget != null) {
                mLoadMoreWidget.pause();
            }
        }
        
        ErrorHandler.showError(getActivity(), intent);
        stopRefresh();
    }
    
    protected void stopRefresh() {
        LogUtils.LOGD(TAG, "stopRefresh()");
        mLoading = false;

        if (mSwipeRefreshWidget != null) {
            mSwipeRefreshWidget.setRefreshing(false);
        }
    }
    
    protected void showRefreshToast(Intent intent) {
        // Shows the update count only for a pull refresh with a positive count; a pending hide
        // flag swallows one toast instead.
        int refreshMode = intent.getIntExtra("refresh_mode", 0);
        if (refreshMode == 1) {
            if (mHideToastAfterRefresh) {
                mHideToastAfterRefresh = false;
            } else {
                int updateCount = intent.getIntExtra("update_count", 0);
                if (updateCount > 0) {
                    Toast.makeText(getActivity(), getString(R.string.update_count, updateCount),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    protected void refreshDone(Intent intent) {
    }
    
    /**
     * 
     * @return true if update something
     */
    protected boolean updateByRefresh(Intent intent) {
        // Loading is cleared first, so the next request is allowed whatever this reply holds.
        mLoading = false;
        
        showRefreshToast(intent);
        
        int refreshMode = intent.getIntExtra("refresh_mode", 0);
        LogUtils.LOGD(TAG, "updateByRefresh() : refresh mode=" + Utils.getRefreshModeString(refreshMode));
        
        int updateCount = intent.getIntExtra("update_count", 0);
        
        int count = intent.getIntExtra("count", 0);
        // With new rows, mode 1 replaces the whole id window, while mode 2 replaces only the max
        // id and keeps the since id from the last refresh. Any other mode throws, and the query is
        // then restarted to show the rows.
        if (count > 0) {
            if (refreshMode == 2) {
                if (mLoadMoreWidget != null) {
                    mLoadMoreWidget.pause();
                }
            }
            
            long maxId = intent.getLongExtra("max_id", 0);
            long sinceId = intent.getLongExtra("since_id", 0);
            if (refreshMode == 1) {
                mSinceId = sinceId;
                mMaxId = maxId;
            } else if (refreshMode == 2) {
                mMaxId = maxId;
            } else {
                throw new IllegalStateException("unknown refresh mode");
            }
            
            getLoaderManager().restartLoader(QUERY_TOKEN, getLoaderBundle(), mLoaderListener);
        } else {
            // No rows: the footer is finished when nothing was ever loaded (since id 0) or when a
            // load more came back empty; an empty pull refresh after earlier data leaves it alone.
            if (mLoadMoreWidget != null) {
                if (mSinceId == 0 || refreshMode == 2) {
                    LogUtils.LOGD(TAG, "updateByRefresh() : no data, finish, since id=" + mSinceId);
                    mLoadMoreWidget.finish();
                }
            }
        }
        
        // Returns true only when update_count is positive, so a page of rows reporting no updates
        // returns false.
        return updateCount > 0;
    }
    
    protected void createLoadMoreWidget() {
        // The footer calls back into onLoadMore, which runs more().
        mLoadMoreWidget = new LoadMoreWidget(getActivity());
        mLoadMoreWidget.setOnLoadMoreListener(RefreshFragment.this);
        mLoadMoreWidget.showLocation(false);
    }
    
    protected void setSwipeRefreshWidget(SwipeRefreshLayout pullRefreshLayout) {
        pullRefreshLayout.setColorSchemeResources(R.color.refresh_color1,
                R.color.refresh_color2, R.color.refresh_color3, R.color.refresh_color4);
        // A blocked swipe refresh turns its own spinner off, because the layout starts showing it
        // as soon as the gesture fires.
        pullRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LogUtils.LOGI(TAG, "onRefresh()");
                boolean ret = refresh();
                if (!ret) {
                    stopRefresh();
                }
            }
        });
    }
    
    protected boolean checkLocation(Geo location) {
        boolean result = true;
        
        // Rejects null, a missing address, or a latitude or longitude at or below zero; for
        // example, latitude 0.0 fails even when an address is present.
        if (location == null || location.latitude <= 0 || location.longitude <= 0
                || TextUtils.isEmpty(location.address)) {
            LogUtils.LOGE(TAG, "get invalid location=" + location);
            result = false;
        }
        
        return result;
    }
    
    /**
     * Hook for location changes; the base ignores them and returns false.
     */
    protected boolean locationUpdated(Geo loation) {
        return false;
    }
}
