/*
 * Shows the user's opened tags from a content provider as a list, with a header holding hot tags
 * for the user's city plus entries that open the geo and custom tag lists. Loading and refresh
 * plumbing come from RefreshFragment: the loader starts in onCreate with getLoaderBundle's query.
 * Refresh resolves a city scope, either from a stored location path or from a fresh location fix,
 * then asks FakeService for hot tags. The result arrives in onReceiveServiceResult, which reloads
 * the hot tags from the database and stops the spinner. A TagCache listener held between onAttach
 * and onDetach redraws the list when a tag's latest pubsub changes.
 */
package com.qz.nearby.business.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qz.nearby.api.types.Geo;
import com.qz.nearby.api.types.Tag;
import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.PubsubActivity;
import com.qz.nearby.business.activities.TagListActivity;
import com.qz.nearby.business.activities.TagLocalSearchActivity;
import com.qz.nearby.business.adapters.TagFrequencyAdapter;
import com.qz.nearby.business.location.GaodeLocationTrackAgent;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.GeoUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.TagCache;
import com.qz.nearby.business.widgets.TagLayout;

import java.util.List;

public class TagsFragment extends RefreshFragment {
    private static final String TAG = LogUtils.makeLogTag(TagsFragment.class);

    // view
    private TagLayout mHotTags;

    // data
    private GaodeLocationTrackAgent mLocationTrackAgent;
    /**
     * Only changes to a tag's latest pubsub redraw the list; plain tag changes are ignored here.
     */
    private TagCache.OnTagChangedListener mTagUpdateListener = new TagCache.OnTagChangedListener() {
        @Override
        public void onTagChanged() {}

        @Override
        public void onTagLatestPubsubChanged() {
            LogUtils.LOGD(TAG, "onTagLatestPubsubChanged()");
            notifyDataSetChangeOnUiThread();
        }
    };

    public static TagsFragment newInstance() {
        TagsFragment fragment = new TagsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the loader with the opened-tags query before any view exists; the adapter it
        // feeds is set up in onCreateView.
        getLoaderManager().initLoader(0, getLoaderBundle(), mLoaderListener);
        mLocationTrackAgent = new GaodeLocationTrackAgent(getActivity(),
                new GaodeLocationTrackAgent.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Geo location) {
                // If the new location produced a hot-tag request the spinner keeps running until
                // the service answers; otherwise a running spinner is stopped here.
                if (TagsFragment.this.locationUpdated(location)) {
                    // hot tags requested, refreshing continues
                } else if (mSwipeRefreshWidget != null && mSwipeRefreshWidget.isRefreshing()) {
                    mSwipeRefreshWidget.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tag, null);
        View searchBar = view.findViewById(R.id.search_bar);
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTagLocalSearchActivity();
            }
        });
        mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        setSwipeRefreshWidget(mSwipeRefreshWidget);
        mList = (ListView) view.findViewById(R.id.tag_list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row items are cursors from the adapter; a null item opens nothing.
                Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
                if (cursor != null) {
                    startPubsubActivity(DbUtils.toTag(cursor));
                }
            }
        });
        // The hot-tag header must be added before setAdapter, which is why createHeaderView is
        // called first.
        mAdapter = new TagFrequencyAdapter(getActivity(), 0);
        mList.addHeaderView(createHeaderView());
        mList.setAdapter(mAdapter);
        registerForContextMenu(mList);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        TagCache.addListener(mTagUpdateListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TagCache.removeListener(mTagUpdateListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty hot-tag table on resume triggers a refresh; notify is false so no toast is
        // shown for that case.
        if (updateHotTags(false) <= 0) {
            LogUtils.LOGD(TAG, "onResume() : not hot tags, refresh");
            onRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLocationTrackAgent.destroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.tag_list) {
            getActivity().getMenuInflater().inflate(R.menu.tag_frequent, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.delete: {
                // list position includes the header view
                if (info.position >= mList.getHeaderViewsCount()) {
                    onRemoveTag(info.position -1);
                }
                break;
            }
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected Bundle getLoaderBundle() {
        Bundle b = new Bundle();
        // Queries the tags URI with "/opened" appended, newest update first and then highest
        // ref_count.
        b.putString("uri", Uri.withAppendedPath(Columns.TagsColumns.CONTENT_URI, "/opened").toString());
        b.putString("order_column", "last_updated DESC, ref_count DESC");
        return b;
    }

    @Override
    protected void onReceiveServiceResult(Intent intent, String key, String status) {
        super.onReceiveServiceResult(intent, key, status);
        // Only the hot-tag request key is handled; any status other than ok or failed just clears
        // the loading flag and leaves the spinner as it is.
        if (key.equals("tag")) { // 查询所在城市的热门标签
            mLoading = false;
            if (status.equals("service_status_ok")) {
                refreshDone();
            } else if (status.equals("service_status_failed")) {
                LogUtils.LOGE(TAG, "onReceive() : " + intent);
                stopRefresh();
            }
        } else {
            LogUtils.LOGW(TAG, "unknown key=" + key);
        }
    }

    @Override
    protected String getFramgmentName() {
        return "tags";
    }

    @Override
    protected boolean refresh() {
        // Returns false when RefreshFragment's preparation fails. Otherwise it reuses the stored
        // location path when there is one, or asks the agent for the current location, and reports
        // true even if that location turns out unusable.
        if (!prepareRefresh()) {
            return false;
        }
        String path = mLocationTrackAgent.getLastKnownLocationPath();
        if (TextUtils.isEmpty(path)) { // not fetched
            LogUtils.LOGD(TAG, "refresh() : query location");
            locationUpdated(mLocationTrackAgent.getLocation());
        } else {
            LogUtils.LOGD(TAG, "refresh() : use existed path=" + path);
            refreshHotTags(GeoUtils.getCityScope(path));
        }
        return true;
    }

    @Override
    protected boolean locationUpdated(Geo location) {
        // Returns false for a location rejected by checkLocation or one that yields an empty city
        // scope, which lets the location callback stop the spinner.
        if (!checkLocation(location)) {
            return false;
        }
        return refreshHotTags(GeoUtils.getCityScope(location));
    }

    private boolean refreshHotTags(String scope) {
        LogUtils.LOGD(TAG, "refreshHotTags() : " + scope);
        if (TextUtils.isEmpty(scope)) {
            LogUtils.LOGD(TAG, "refreshHotTags() : scope is empty");
            return false;
        }

        // A non-empty scope returns true even when the fragment is detached and no request is
        // sent; when attached, the request id is kept so the result can be matched later.
        if (isAdded()) {
            mLoading = true;
            mRequestIds.add(FakeService.getHotTags(getActivity(), scope));
        } else {
            LogUtils.LOGI(TAG, "refresh() : fragment not added");
        }
        return true;
    }

    /**
     * Redraws the hot tags with notify true, so an empty result shows a toast, then stops the
     * spinner.
     */
    public void refreshDone() {
        updateHotTags(true);
        stopRefresh();
    }

    public boolean isOptionsMenuChanged() {
        return true;
    }

    private void startPubsubActivity(Tag tag) {
        LogUtils.LOGD(TAG, "startPubsubActivity() : " + tag);
        Intent intent = new Intent(mContext, PubsubActivity.class);
        intent.putExtra("path", tag.path);
        startActivity(intent);
    }

    private void startTagLocalSearchActivity() {
        LogUtils.LOGD(TAG, "startTagLocalSearchActivity()");
        Intent intent = new Intent(getActivity(), TagLocalSearchActivity.class);
        startActivity(intent);
    }

    private View createHeaderView() {
        // hot tags
        View v = LayoutInflater.from(mContext).inflate(R.layout.hot_tag_panel, null);
        mHotTags = (TagLayout) v.findViewById(R.id.hot_tags_layout);

        // geo tag item
        View item = v.findViewById(R.id.geo_tags);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGeoTags();
            }
        });
        // Both header entries reuse one item layout, filled by createItem with an icon and a
        // label.
        createItem(item, R.drawable.ic_item_location_tag, R.string.geo_tags);

        // custom tag item
        item = v.findViewById(R.id.custom_tags);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCustomTags();
            }
        });
        createItem(item, R.drawable.ic_item_custom_tag, R.string.custom_tags);

        return v;
    }

    /**
     * The item is made visible before filling it, so it stays hidden until configured here.
     */
    private void createItem(View v, int iconRes, int textRes) {
        v.setVisibility(View.VISIBLE);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        icon.setImageResource(iconRes);
        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(textRes);
    }

    /**
     * Reads hot tags from the database and shows at most the 3-column tag layout, or hides it when
     * there are none. Returns the tag count, 0 for a null list, which onResume uses to decide on a
     * refresh.
     */
    private int updateHotTags(boolean notify) {
        List<Tag> tags = DbUtils.getHotTags(mContext.getContentResolver());
        if (tags == null || tags.size() == 0) {
            if (notify) {
                Toast.makeText(mContext, R.string.no_hot_tags, Toast.LENGTH_SHORT).show();
            }
            if (mHotTags != null) {
                mHotTags.setVisibility(View.GONE);
            }
        } else {
            // mHotTags is set only after onCreateView, so this branch assumes the view has been
            // created.
            mHotTags.setVisibility(View.VISIBLE);
            mHotTags.setTags(tags, 3);
        }
        return (tags != null) ? tags.size() : 0;
    }

    private void onGeoTags() {
        // Tag type 0 opens the geo tag list and 1, below, the custom tag list.
        startTagListActivity(0);
    }

    private void onCustomTags() {
        startTagListActivity(1);
    }

    private void startTagListActivity(int tagType) {
        Intent intent = new Intent(mContext, TagListActivity.class);
        intent.putExtra("tag_type", tagType);
        startActivity(intent);
    }

    private void onRemoveTag(int position) {
        final Cursor cursor = (Cursor) mAdapter.getItem(position);
        if (cursor != null) {
            Tag tag = DbUtils.toTag(cursor);
            // Clearing a tag sets its latest time to 0 in the provider rather than deleting it,
            // then the list is redrawn.
            DbUtils.changeLatestTag(mContext.getContentResolver(), tag.path, 0L);
            // update
            mAdapter.notifyDataSetChanged();
        }
    }
}
