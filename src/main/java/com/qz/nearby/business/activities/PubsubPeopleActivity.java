/*
 * Shows the people linked to one pubsub, read from the local relationship table through a
 * CursorLoader, and lets the user assign or take the task through FakeService. Every FakeService
 * request id is kept in mRequestIds, and the local broadcast receiver acts only on replies whose
 * id is in that list. A successful assign or take writes a relationship row with status 2 and sets
 * the pubsub status to 1. Swipe-to-refresh asks the service for the people list; mLoading allows
 * one such fetch at a time, and any success or failure reply clears it. Contact photo loading
 * pauses while the list scrolls.
 */
package com.qz.nearby.business.activities;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.api.types.User;
import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.adapters.PubsubPeopleCursorAdapter;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.ContactPhotoLoader;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PubsubPeopleActivity extends ToolbarActivity {
	private static final String TAG = LogUtils.makeLogTag(PubsubPeopleActivity.class);
	
	/**
	 * Request ids returned by FakeService calls made here; an id is removed once its reply is
	 * handled, so a repeated reply with the same id is ignored.
	 */
	private List<Long> mRequestIds;
	
	private PubsubPeopleCursorAdapter mAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ContactPhotoLoader mContactPhotoLoader;
	
	private Pubsub mPubsub;
	
	/**
	 * Set by refresh() and cleared only by stopRefresh(), which runs on a people-list success or
	 * on any failure reply.
	 */
	private boolean mLoading;
	private static final int PEOPLE_QUERY_TOKEN = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pubsub_people);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));
		
		// A missing extra gives -1, and 0 is rejected too, so only a positive local id gets past
		// this check.
		long id = getIntent().getLongExtra("pubsub_local_database_id", -1);
		if(id <= 0) {
			throw new IllegalStateException("pubsub local id not found");
		}
		
		mLoading = false;
		mRequestIds = new ArrayList<Long>();
		
		mContactPhotoLoader = new ContactPhotoLoader(this, R.drawable.ic_contact_picture);
		
		mPubsub = DbUtils.getPubsub(getContentResolver(), id);
		// The adapter built in init needs both the photo loader and mPubsub, so they must be set
		// before this call.
		init(mPubsub);
		
		IntentFilter filter = new IntentFilter("com.qz.nearby.engine.sync.BROADCAST");
		// Registered here and unregistered in onDestroy, so replies are received for the whole
		// life of the activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, filter);
		
		queryPeople(id);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
	}
	
	private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String key  = intent.getStringExtra("com.qz.nearby.engine.sync.KEY");
			if(TextUtils.isEmpty(key)) {
				throw new IllegalStateException("no key");
			}
			LogUtils.LOGD(TAG, "key=" + key);
			
            String status = intent.getStringExtra("com.qz.nearby.engine.sync.STATUS");
            String action = intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
            LogUtils.LOGD(TAG, "onReceive() : key=" + key + ", action=" + action + ", status=" + status);
            
            // A missing extra reads as 0 and throws; the Long type makes contains and remove match
            // ids by value through equals.
            Long requestId = intent.getLongExtra("request_id", 0);
            if(requestId == 0) {
            	throw new IllegalStateException("no request id");
            }
            
            // Replies to requests not issued from this activity are logged and skipped.
            if(!mRequestIds.contains(requestId)) {
            	LogUtils.LOGW(TAG, "request id=" + requestId + ", not contain");
            	return;
            }
            mRequestIds.remove(requestId);
            
            if(key.equals("pubsub")) {
                // A status other than ok or failed is ignored, although the request id has already
                // been removed.
                if (status.equals("service_status_ok")) {
                	serviceOk(intent);
                }else if (status.equals("service_status_failed")) {
	        		ErrorHandler.showError(PubsubPeopleActivity.this, intent);
	        		serviceFailed(action);
                }
            }else {
            	LogUtils.LOGW(TAG, "unknown key=" + key);
            }
		}
	};
	
	private void init(Pubsub pb) {
		mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_widget);
		setSwipeRefreshWidget(mSwipeRefreshLayout);
		
		ListView lv = (ListView)findViewById(R.id.people_list);
		mAdapter = new PubsubPeopleCursorAdapter(this, mContactPhotoLoader, pb, mListener);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter returns its cursor moved to the clicked row; getColumnIndexOrThrow
				// throws if the query lacks server_id.
				Cursor cursor = (Cursor)parent.getAdapter().getItem(position);
				long userServerId = cursor.getLong(cursor.getColumnIndexOrThrow("server_id"));
				startUserProfileActivity(userServerId);
			}
		});
		
		lv.setEmptyView(findViewById(R.id.empty_markets));
		
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Photo loads stop during touch scrolling and flinging and resume when the list is
				// idle, so rows skimmed past are not fetched.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					mContactPhotoLoader.resume();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mContactPhotoLoader.pause();
					break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                	mContactPhotoLoader.pause();
                    break;
                default:
                	LogUtils.LOGE(TAG, "unknown scroll state=" + scrollState);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loading resumes here and is stopped in onStop, so no photo work runs while the activity
		// is not visible.
		mContactPhotoLoader.resume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mContactPhotoLoader.stop();
	}
	
	public void queryPeople(long pubsubId) {
		Bundle bundle = new Bundle();
		bundle.putLong("pubsub_local_database_id", pubsubId);
		// restartLoader discards any loader already running under this token, so the new id is
		// always the one queried.
		getSupportLoaderManager().restartLoader(PEOPLE_QUERY_TOKEN, bundle, mLoaderListener);
	}
	
	PubsubPeopleCursorAdapter.OnStatusClickListener mListener = new PubsubPeopleCursorAdapter.OnStatusClickListener() {
		@Override
		public void assignTask(long userServerId) {
			// The returned id is recorded so that the matching reply broadcast is accepted by
			// mServiceReceiver.
			mRequestIds.add(FakeService.assignTask(PubsubPeopleActivity.this, mPubsub.id, userServerId));
		}
		
		@Override
		public void takeTask(long pubsubServerId) {
			mRequestIds.add(FakeService.takeTask(PubsubPeopleActivity.this, pubsubServerId));
		}
	};
	
	private void startUserProfileActivity(long userServerId) {
		Intent intent = new Intent();
		intent.setClass(this, UserProfileActivity.class);
		intent.putExtra("user_server_id", userServerId);
		startActivity(intent);
	}

	private LoaderManager.LoaderCallbacks<Cursor> mLoaderListener = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Without args the selection becomes pubsub_id = -1.
			long pubsubId = -1;
			if (args != null) {
				pubsubId = args.getLong("pubsub_local_database_id");
			}
			
			// Relationship rows for this pubsub, sorted by status in descending order, so rows
			// given status 2 come before lower ones.
			return new CursorLoader(PubsubPeopleActivity.this, Columns.PubsubUserRelationshipColumns.CONTENT_URI, null,
					"pubsub_id=?", new String[] { String.valueOf(pubsubId) },
					"status DESC");
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			mAdapter.swapCursor(cursor);
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
            // Releases the adapter's reference to the cursor that the loader is about to close.
            mAdapter.swapCursor(null);
		}
	};
	
	private void serviceOk(Intent intent) {
		String action = intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
		if (action.equals("com.qz.nearby.action.ASSIGN_TASK")) {
			// For an assign, the assigned user's server id comes from the reply and must be
			// positive; for a take, the current user is used instead.
			long userServerId = intent.getLongExtra("user_server_id", -1);
			if(userServerId <= 0) {
				throw new IllegalStateException("no userServerId");
			}
			
			User u = NearbyApplication.sUserCache.get(userServerId, true);
			updateLocalDatabase(u.localDatabaseId);
		} else if (action.equals("com.qz.nearby.action.TAKE_TASK")) {
			User me = NearbyApplication.sUserCache.getMe(true);
			updateLocalDatabase(me.localDatabaseId);
		} else if (action.equals("com.qz.nearby.action.GET_PUBSUB_PEOPLE")) {
			stopRefresh();
			//Users have been saved, so notify data set changed
			mAdapter.notifyDataSetChanged();
		} else {
			LogUtils.LOGE(TAG, "unknown action=" + action);
		}
	}
	
	private void serviceFailed(String action) {
		LogUtils.LOGD(TAG, "serviceFailed() : " + action);
		stopRefresh();
	}
	
	private void updateLocalDatabase(long userLocalId) {
		// Only a positive result from the insert-or-replace sets the pubsub status to 1 and
		// redraws the list.
		if (setPubsubAndUserAsBoth(userLocalId) > 0) {
			// pubsub status
			DbUtils.updatePubsubStatus(getContentResolver(), 1, mPubsub.localDatabaseId, true);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private long setPubsubAndUserAsBoth(long userLocalId) {
		ContentValues cv = new ContentValues();
		cv.put("pubsub_id", mPubsub.localDatabaseId);
		cv.put("user_id", userLocalId);
		// The same status value 2 is written whether this user was assigned the task or took it.
		cv.put("status", 2);
		return DbUtils.insertOrReplacePubsubUserRelationship(getContentResolver(), cv);
	}

	///////////Refresh stuff//////////////////////
	private void setSwipeRefreshWidget(SwipeRefreshLayout mSwipeRefreshLayout) {
		mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_color1, R.color.refresh_color2, 
				R.color.refresh_color3, R.color.refresh_color4);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// When the refresh is refused, because the device is offline or a fetch is already
				// running, the spinner started by the swipe is hidden at once.
				if(!refresh()) {
					stopRefresh();
				}
			}
		});
	}
	
	/**
	 * Fails with a toast when there is no network, and fails with only a log line while a fetch is
	 * pending.
	 */
	private boolean prepareRefresh() {
		if (!Utils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.internal_error_connection, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if(mLoading) {
            LogUtils.LOGI(TAG, "prepareRefresh() : loading now please wait");
			return false;
		}
		
		return true;
	}
	
	private boolean refresh() {
		if(!prepareRefresh()) {
			return false;
		}

		mLoading = true;
		// The flag is set before the request is sent, so a second swipe made before the reply
		// arrives is refused.
		mRequestIds.add(FakeService.getPubsubPeople(this, mPubsub.id, -1));
		return true;
	}
	
	private void stopRefresh() {
		mLoading = false;
		// Guards against a call made before init has stored the layout.
		if(mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}
}
