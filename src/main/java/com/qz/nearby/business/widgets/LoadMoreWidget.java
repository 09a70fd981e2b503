/*
 * Footer view for a list that asks a listener for the next page and shows one of four states: tap
 * to load, loading, waiting for a refresh, or no more data. The owner forwards the list's scroll
 * callbacks to scroll and scrollStateChanged, which record whether the end is visible and start a
 * load once scrolling stops there. Once a load starts, the mode stays loading until the owner
 * calls pause, clear, waitRefreshDone or finish. The no-more-data state set by finish ignores
 * pause and waitRefreshDone; only clear or load leaves it.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.TagsActivity;
import com.qz.nearby.business.utils.LogUtils;

public class LoadMoreWidget extends FrameLayout implements View.OnClickListener {
	private static final String TAG = LogUtils.makeLogTag(LoadMoreWidget.class);

	private static final int MODE_LOADING = 1;  // 正在加载数据
	private static final int MODE_CLICK_LOAD = 2;  // 提示点击加载更多
	private static final int MODE_NO_MORE_DATA = 3;  // 没有更多数据
    private static final int MODE_WAIT_RERFRESH_DONE = 4; // 等待刷新结束
	// 当前滚动位置是否为ListView的结尾
	private boolean mLastItemVisible = false;
	/**
	 * Holds one of the MODE_ constants; the pause() call in the constructor moves it from 0 to
	 * MODE_CLICK_LOAD.
	 */
	private int mMode;
	/**
	 * When true, a tap in the no-more-data state opens TagsActivity.
	 */
	private boolean mEnableNoMoreDataClick = true;
	/**
	 * Custom end-of-list text; when it is empty, the default hint and the indicator icon are shown
	 * instead.
	 */
	private String mFinishString;
	
	private TextView mMoreText;
	private ProgressBar mProgressView;
	private ImageView mIndicatorView;
	private TextView mLocationTextView;

	private OnLoadMoreListener mOnLoadMoreListener;
	
	public LoadMoreWidget(Context context) {
		this(context, null);
	}
	public LoadMoreWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public LoadMoreWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.load_more_widget, this);
        // The whole inflated layout is the tap target, and onClick decides what a tap does from
        // mMode.
        v.setOnClickListener(this);
		mMoreText = (TextView)findViewById(R.id.more_text);
		mLocationTextView = (TextView)findViewById(R.id.more_location);
		mProgressView = (ProgressBar)findViewById(R.id.more_progress);
		mIndicatorView = (ImageView)findViewById(R.id.more_indicator);
		
		// Starts in tap-to-load, because mMode is still 0 here and so is not MODE_NO_MORE_DATA.
		pause();
	}
	
	@Override
	public void onClick(View v) {
		// A click while loading or while a refresh runs does nothing. Only the initial value 0
		// reaches default and throws.
		switch (mMode) {
		case MODE_LOADING:
		case MODE_WAIT_RERFRESH_DONE:
			break;
		case MODE_CLICK_LOAD:
			// The mode becomes loading before the request, so repeated taps are ignored until the
			// owner resets it.
			mMode = MODE_LOADING;
			loadMore();
			break;
		case MODE_NO_MORE_DATA:
			if (mEnableNoMoreDataClick) {
				startTagsActivity();
			}
			break;
		default:
			throw new IllegalStateException("unknown mode=" + mMode);
		}
	}
	
	// 定义加载更多方法的回调接口
	public interface OnLoadMoreListener {
		/**
		 * 加载下一页
		 */
		public void onLoadMore();
	}
	
	public void setOnLoadMoreListener(OnLoadMoreListener l) {
		mOnLoadMoreListener = l;
	}
	
	public void clear() {
		LogUtils.LOGI(TAG, "clear()");
		// Unlike pause, this also leaves the no-more-data state, so it suits starting the list
		// over.
		mMode = MODE_CLICK_LOAD;
		showClickToLoad();
	}
	
	public void load() {
		LogUtils.LOGD(TAG, "load()");
		mMode = MODE_LOADING;
		loadMore();
	}
	
	/**
	 * Returns to tap-to-load after a page arrives, except once finish has marked the end.
	 */
	public void pause() {
		LogUtils.LOGD(TAG, "pause()");
		if (mMode == MODE_NO_MORE_DATA) {
			LogUtils.LOGD(TAG, "pause() : no more data");
			return;
		}
		mMode = MODE_CLICK_LOAD;
		showClickToLoad();
	}
	
    /**
     * Shows a spinner and blocks both taps and scroll-triggered loads while a refresh runs; it is
     * ignored after finish.
     */
    public void waitRefreshDone() {
        LogUtils.LOGD(TAG, "waitRefreshDone()");
        if (mMode == MODE_NO_MORE_DATA) {
            LogUtils.LOGD(TAG, "waitRefreshDone() : no more data");
            return;
        }
        mMode = MODE_WAIT_RERFRESH_DONE;
        showWaitRefreshDone();
    }
	
	/**
	 * 启用/禁用没有更多数据时点击事件
	 * @param enable
	 */
	public void enableNoMoreDataClick(boolean enable) {
		mEnableNoMoreDataClick = enable;
	}
	
	/**
	 * 列表结束时显示，比如显示“~to be continued”
	 * @param finish
	 */
	public void setFinishText(String finish) {
		mFinishString = finish;
	}
	
	public void showLocation(String location) {
		if (TextUtils.isEmpty(location)) {
			mLocationTextView.setText(R.string.refresh_to_get_location);
		} else {
			mLocationTextView.setText(location);
		}
	}
	
	/**
	 * 加载到结尾时调用，显示“没有更多了”等提示
	 */
	public void finish() {
		LogUtils.LOGD(TAG, "finish()");
		mMode = MODE_NO_MORE_DATA;
		showNoMoreData();
	}
	
	/**
	 * 显示/隐藏地理位置提示
	 * @param show
	 */
	public void showLocation(boolean show) {
		mLocationTextView.setVisibility(show ? VISIBLE : GONE);
	}
	
	public void scrollStateChanged(int scrollState) {
		// 滑动停止并且ListView的最后一项可见
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mLastItemVisible
				&& mMode == MODE_CLICK_LOAD) {
			mMode = MODE_LOADING;
			loadMore();
		}
	}
	
	public void scroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 判断是否滚动到底部
		if (totalItemCount == 1 && visibleItemCount == 1) {
			// With one item in total and on screen, that item counts as the end unless the list's
			// empty view is showing.
			mLastItemVisible = view.getEmptyView() != null && view.getEmptyView().getVisibility() == View.VISIBLE ? false : true;
		} else {
			// Example: first=10, visible=5 and total=15 give 15 >= 15, so the end is visible; an
			// empty list (total 0) never counts as at its end.
			mLastItemVisible = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount) ? true : false;
		}
	}
	
	private void loadMore() {
		LogUtils.LOGD(TAG, "loadMore()");
		if (mMode == MODE_NO_MORE_DATA) {
			LogUtils.LOGD(TAG, "loadMore() : no more data");
			return;
		}
		if(mMode == MODE_WAIT_RERFRESH_DONE) {
		    LogUtils.LOGD(TAG, "loadMore() : wait refresh done");
		    return;
		}
		// Without a listener nothing is shown or called, but callers have already set loading
		// mode, so taps stay ignored until pause or clear.
		if (mOnLoadMoreListener != null) {
			showLoading();
			mOnLoadMoreListener.onLoadMore();
		}
	}
	
	private void showLoading() {
		mMoreText.setText(R.string.loading_data);
		mProgressView.setVisibility(View.VISIBLE);
		mIndicatorView.setVisibility(View.GONE);
	}
	
	private void showWaitRefreshDone() {
	    mMoreText.setText(R.string.wait_refresh_done);
	    mProgressView.setVisibility(View.VISIBLE);
	    mIndicatorView.setVisibility(View.GONE);
	}
	
	private void showClickToLoad() {
		mMoreText.setText(R.string.click_to_load_more);
		mProgressView.setVisibility(View.GONE);
		mIndicatorView.setVisibility(View.GONE);
	}
	
	private void showNoMoreData() {
		if (TextUtils.isEmpty(mFinishString)) {
			mMoreText.setText(R.string.no_more_data_try_tags);
			mIndicatorView.setVisibility(View.VISIBLE);
		} else {
			mMoreText.setText(mFinishString);
			mIndicatorView.setVisibility(View.GONE);
		}
		mProgressView.setVisibility(View.GONE);
	}
	
	/**
	 * Reached only from a tap in the no-more-data state while such clicks are enabled.
	 */
	private void startTagsActivity() {
		LogUtils.LOGD(TAG, "startTagsActivity()");
		Intent intent = new Intent(getContext(), TagsActivity.class);
		getContext().startActivity(intent);
	}
}
