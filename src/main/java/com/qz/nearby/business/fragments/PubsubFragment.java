/*
 * Shows a list of pubsub rows read from a content provider through a cursor loader, and fetches
 * new or older pages from a remote service. An integer mode chosen at creation picks the provider
 * URI, the SQL selection, the adapter, the list headers and the service call. refresh() and more()
 * start a fetch, either directly or after a usable location arrives through locationUpdated. Each
 * request id goes into mRequestIds. The result comes back through onReceiveServiceResult to
 * refreshDone or refreshError, and the loader re-queries the provider, which updates the list. In
 * nearby mode a banner header is also filled from remote JSON each time the fragment resumes.
 */
package com.qz.nearby.business.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.convenientbanner.CBViewHolderCreator;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.qz.nearby.api.types.Geo;
import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.api.types.Tag;
import com.qz.nearby.api.types.User;
import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.ComposeActivity;
import com.qz.nearby.business.activities.OrderDetailActivity;
import com.qz.nearby.business.activities.PubsubActivity;
import com.qz.nearby.business.activities.PubsubItemActivity;
import com.qz.nearby.business.activities.PubsubTagDetailActivity;
import com.qz.nearby.business.activities.SupermarketListActivity;
import com.qz.nearby.business.adapters.PubsubAdapter;
import com.qz.nearby.business.data.Banner;
import com.qz.nearby.business.data.PubsubUserRelationship;
import com.qz.nearby.business.engine.RemoteJsonDataFetcher;
import com.qz.nearby.business.location.GaodeLocationTrackAgent;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.DataCache;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.GeoUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.TagCache;
import com.qz.nearby.business.utils.Utils;
import com.qz.nearby.business.widgets.BannerViewHolder;
import com.qz.nearby.business.widgets.PubsubExtraActionPanel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * the fragment show pubsubs
 */
public class PubsubFragment extends RefreshFragment {

    private static final String TAG = LogUtils.makeLogTag(PubsubFragment.class);

    /**
     * Selects the behaviour of every branch below. The shown code uses 1 (nearby, with a banner
     * header and location), 2 (tag path), 3 (hot, sorted by likes), 4 (favourite), 6 (draft, local
     * only) and 8 to 15 (task and order lists).
     */
    private int mMode;
    private View mPubsubTagHeaderView;
    private View mEmptyView;
    private GaodeLocationTrackAgent mLocationTrackAgent;
    /**
     * Fetches the banner JSON read by SyncBannerTask off the main thread.
     */
    private RemoteJsonDataFetcher mRemoteDataFetcher;

    /**
     * Remembers whether the pending location-driven fetch is a refresh (1) or a load-more (2).
     * fetchDataByLocation sets it, and locationUpdated later passes it to refreshByMode, because
     * the location arrives after the request has been made.
     */
    private int mRefreshMode = 0;
    /**
     * Last accepted location. onCreate starts it as an empty Geo, and locationUpdated replaces it
     * only after checkLocation passes.
     */
    private Geo mLocation;

    private ConvenientBanner mBannerView;
    /**
     * One list instance is handed to the banner view in createHeaderView. SyncBannerTask clears
     * and refills this same list, so the view and the field must keep referring to the same
     * object.
     */
    private List<Banner> mBanners = new ArrayList<>();
    private TextView mNotificationView;
    private View mSuggestView;

    /**
     * Non-empty only in mode 2; both newInstance and initReusableFields throw if a path comes with
     * any other mode.
     */
    private String mTagPath;
    /**
     * 1 means a custom tag queried by city scope; 0 means a geo tag. The value is set in
     * initReusableFields and sent along with tag requests and the tag detail screen.
     */
    private int mTagType;
    /**
     * True from onCreate until the first successful list refresh. While true, an empty local
     * cursor triggers a fetch, and an empty nearby result shows the suggest view at once.
     */
    private boolean mRefreshSinceNoData;
    /**
     * Counts consecutive empty nearby refreshes after the first one, so the suggest view is not
     * shown on every empty result.
     */
    private int mRefreshNoDataTryCount;

    /**
     * Rejects a non-empty tag path unless the mode is 2. For example, mode 1 with any path throws,
     * while mode 2 with a null path is accepted. The values are stored as arguments so onCreate
     * can read them back.
     */
    public static PubsubFragment newInstance(int mode, String tagPath) {
        PubsubFragment f = new PubsubFragment();
        Bundle b = new Bundle();
        if (!TextUtils.isEmpty(tagPath) && mode != 2) {
            throw new IllegalStateException("Tag not null but the mode not tag, mode=" + mode);
        }
        b.putInt("mode", mode);
        b.putString("path", tagPath);
        f.setArguments(b);
        return f;
    }

    public PubsubFragment() {

    }

    /**
     * Data and tag cache listeners are added here and removed in onDetach, so the shared caches
     * never notify a detached fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        NearbyApplication.sDataCache.addListener(mDataUpdateListener);
        NearbyApplication.sTagCache.addListener(mTagUpdateListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NearbyApplication.sDataCache.removeListener(mDataUpdateListener);
        NearbyApplication.sTagCache.removeListener(mTagUpdateListener);
    }

    /**
     * initReusableFields must run before initLoader, because createLoader reads mMode and mTagPath
     * through getUri and getSelection. The location agent and the remote fetcher are created here,
     * before onResume uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initReusableFields(getArguments().getInt("mode"), getArguments().getString("path"));
        mRefreshSinceNoData = true;
        mLocationTrackAgent = new GaodeLocationTrackAgent(getActivity(), mLocationReceivedListener);
        mLocation = new Geo();
        mRemoteDataFetcher = new RemoteJsonDataFetcher(mContext);
        getLoaderManager().initLoader(0, null, mLoaderListener);
        initImageLoader();
    }

    /**
     * The empty view and the adapter are prepared before setupListView, which attaches both of
     * them to the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pubsub, null);
        mNotificationView = (TextView) v.findViewById(R.id.pubsub_notification);
        createSuggestView(v);
        mEmptyView = v.findViewById(R.id.empty_view);
        setEmptyView();
        createAdapter();
        setupListView(v);

        return v;
    }

    /**
     * Only nearby mode fetches at once; other modes fetch from loadFinished when the local cursor
     * comes back empty.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mMode == 1) {
            LogUtils.LOGI(TAG, "onActivityCreated() : refresh");
            onRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMode == 1) {
            // The returned path is not used here; the call only asks the agent for its last known
            // location path.
            mLocationTrackAgent.getLastKnownLocationPath();
            // Banner data is synced again on every resume; SyncBannerTask does nothing when there
            // is no network or no newer data.
            new SyncBannerTask().execute("");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mBannerView exists only after the nearby header has been built, hence the null check.
        if (mMode == 1 && mBannerView != null) {
            mBannerView.stopTurning();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the location agent created in onCreate.
        mLocationTrackAgent.destroy();
    }

    @Override
    protected void onReceiveServiceResult(Intent intent, String key, String status) {
        if (key.equals("pubsub")) {
            if (status.equals("service_status_ok")) {
                refreshDone(intent);
            } else if (status.equals("service_status_failed")) {
                refreshError(intent);
            } else {
                LogUtils.LOGE(TAG, "unknown status=" + status);
            }
        } else {
            LogUtils.LOGW(TAG, "unknown key=" + key);
        }
    }

    @Override
    public void onUpdate(User user) {
        notifyDataSetChangeOnUiThread();
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        CursorLoader cursorLoader;
        if (mMode == 3) {
            cursorLoader = new CursorLoader(mContext, getUri(), null, getSelection(), null,
                    "like_count DESC, created_at DESC");
        } else {
            cursorLoader = new CursorLoader(mContext, getUri(), null, getSelection(), null,
                    "created_at DESC");
        }
        return cursorLoader;
    }

    @Override
    protected void loadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        super.loadFinished(cursorLoader, cursor);
        if (mRefreshSinceNoData && (mMode != 6) && cursor.getCount() == 0) {
            LogUtils.LOGI(TAG, "no data in local, try to fetch new.");
            onRefresh();
        }
    }

    /**
     * Always reports a changed options menu.
     */
    public boolean isOptionsMenuChanged() {
        return true;
    }

    /**
     * Reloading the same non-empty tag path is a no-op. Any other path, including switching from
     * one empty path to another, resets the state and restarts loader 0 so the new URI and
     * selection take effect.
     */
    public void reload(int mode, String tagPath) {
        if (!TextUtils.isEmpty(mTagPath) && mTagPath.equals(tagPath)) {
            LogUtils.LOGI(TAG, "same tag, " + tagPath);
        } else {
            initReusableFields(mode, tagPath);
            getLoaderManager().restartLoader(0, null, mLoaderListener);
        }
    }

    private boolean isPreloadCustomTag(String tagPath) {
        // Compares the tag name taken from the path with seven fixed names. These are the same
        // names used by the category tiles in createHeaderView and by updatePubsubTagHeaderView.
        String tag = GeoUtils.getTagNameFromPath(tagPath);
        if ("\u53eb\u5e8a\u884c\u52a8".equals(tag) || "\u987a\u5e26\u8dd1\u817f".equals(tag)
                || "\u8fd0\u52a8\u4f34\u4fa3".equals(tag) || "\u5360\u5ea7\u6392\u961f".equals(tag)
                || "\u7535\u5f71\u6709\u7ea6".equals(tag) || "\u96be\u9898\u7b54\u7591".equals(tag)
                || "\u8bf7\u4eba\u5e2e\u5fd9".equals(tag)) {
            return true;
        } else {
            return false;
        }
    }

    private void initReusableFields(int mode, String tagPath) {
        // Clears the paging state held by the base class before the mode changes, so since and max
        // ids from the previous list are not reused.
        reset();
        mRefreshNoDataTryCount = 0;
        mMode = mode;
        LogUtils.LOGD(TAG, "initReusableFields() : mode=" + mMode);
        mTagPath = tagPath;
        if (!TextUtils.isEmpty(mTagPath)) {
            if (mMode != 2) {
                throw new IllegalStateException("tag path=" + mTagPath + ", but mode not tag");
            }
            // The header view exists only after onCreateView; on a reload it is redrawn for the
            // new tag.
            if (mPubsubTagHeaderView != null) {
                updatePubsubTagHeaderView(mPubsubTagHeaderView);
            }
            // Optimize for preload tag
            if (isPreloadCustomTag(mTagPath)) {
                mTagType = 1;
            } else {
                // A tag missing from the local database falls back to type 0, so it is queried
                // without a city scope.
                Tag tag = DbUtils.getTag(getActivity().getContentResolver(), mTagPath);
                if (tag == null) {
                    LogUtils.LOGW(TAG, "tag=" + mTagPath + ", can not find in db, set as geo type");
                    mTagType = 0;
                } else {
                    mTagType = tag.tagType;
                }
            }
        }
    }

    private void createAdapter() {
        // Modes 12 to 15 use the two-argument adapter without an action panel. All other modes get
        // a panel whose comment action opens the item and whose take action sends a request.
        if (mMode == 13
                || mMode == 12
                || mMode == 15
                || mMode == 14) {
            mAdapter = new PubsubAdapter(mContext, 2);
        } else {
            mAdapter = new PubsubAdapter(mContext, mContactPhotoLoader, mMode,
                    new PubsubExtraActionPanel.OnActionClickListener() {
                        @Override
                        public void onComment(long serverId) {
                            startPubsubItemActivity(serverId);
                        }

                        @Override
                        public void onTake(long id) {
                            // The request id is tracked so the TAKE_TASK result reaches
                            // refreshDone, which records the relationship through updateTakeTask.
                            mRequestIds.add(FakeService.takeTask(mContext, id));
                        }
                    });
        }
    }

    private void createSuggestView(View v) {
        // Wires the suggest banner. Cancel hides it and refreshes again. Done hides it and opens
        // the pubsub list for the city scope of the current location, if one can be derived.
        mSuggestView = v.findViewById(R.id.pubsub_suggest);
        View view = mSuggestView.findViewById(R.id.pubsub_suggest_cancel);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSuggestView.setVisibility(View.GONE);
                onRefresh();
            }
        });
        view = mSuggestView.findViewById(R.id.pubsub_suggest_done);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSuggestView.setVisibility(View.GONE);
                String path = GeoUtils.getCityScope(mLocation);
                if (TextUtils.isEmpty(path)) {
                    LogUtils.LOGE(TAG, "can not found city path, " + path);
                } else {
                    startPubsubActivity(path);
                }
            }
        });
    }

    private View createTagHeaderView() {
        // The header is redrawn through updatePubsubTagHeaderView and opens the tag detail screen
        // for the current mTagPath when tapped.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_pubsub_header, null);
        updatePubsubTagHeaderView(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPubsubTagDetailActivity(mTagPath);
            }
        });

        return v;
    }

    private void updatePubsubTagHeaderView(View v) {
        // Each of the seven built-in tag names gets a fixed icon and description. Any other tag
        // gets a text drawable and a description chosen by mTagType. A geo tag's address is the
        // address from GeoUtils for the path, followed by the tag name.
        ImageView headerView = (ImageView) v.findViewById(R.id.header);
        TextView descriptionView = (TextView) v.findViewById(R.id.description);
        String tag = GeoUtils.getTagNameFromPath(mTagPath);
        if ("\u53eb\u5e8a\u884c\u52a8".equals(tag)) {
            headerView.setImageResource(R.drawable.ic_item_category_jiaochuang);
            descriptionView.setText(R.string.category_jiaochuang_description);
        } else if ("\u987a\u5e26\u8dd1\u817f".equals(tag)) {
            headerView.setImageResource(R.drawable.ic_item_category_shundai);
            descriptionView.setText(R.string.category_shundai_description);
        } else if ("\u8fd0\u52a8\u4f34\u4fa3".equals(tag)) {
            headerView.setImageResource(R.drawable.ic_item_category_sports);
            descriptionView.setText(R.string.category_banlv_description);
        } else if ("\u5360\u5ea7\u6392\u961f".equals(tag)) {
            headerView.setImageResource(R.drawable.ic_item_category_position);
            descriptionView.setText(R.string.category_take_description);
        } else if ("\u7535\u5f71\u6709\u7ea6".equals(tag)) {
            headerView.setImageResource(R.drawable.ic_item_category_movie);
            descriptionView.setText(R.string.category_movie_description);
        } else if ("\u96be\u9898\u7b54\u7591".equals(tag)) {
            headerView.setImageResource(R.drawable.ic_item_category_share_resources);
            descriptionView.setText(R.string.category_solve_problem_description);
        } else if ("\u8bf7\u4eba\u5e2e\u5fd9".equals(tag)) {
            headerView.setImageResource(R.drawable.ic_item_category_help);
            descriptionView.setText(R.string.category_help_description);
        } else { // Other
            headerView.setImageDrawable(Utils.getTextDrawable(tag));
            if (mTagType == 1) {
                descriptionView.setText(getString(R.string.category_custom_description, tag));
            } else { // Geo type
                String address = GeoUtils.getAddress(mTagPath, tag) + tag;
                descriptionView.setText(getString(R.string.category_geo_description, tag, address));
            }
        }
    }

    private void startPubsubTagDetailActivity(String tagPath) {
        // Passes the tag path together with mTagType, so the detail screen knows how the tag was
        // classified.
        Intent intent = new Intent();
        intent.setClass(mContext, PubsubTagDetailActivity.class);
        intent.putExtra("path", tagPath);
        intent.putExtra("tag_type", mTagType);
        mContext.startActivity(intent);
    }

    private void startSpecPubsubActivity(String name) {
        // A built-in category can be opened only when country, province and city are all known.
        // The tag path is built from the location and the category name; otherwise a long toast
        // explains the failure.
        if (mLocation != null && !TextUtils.isEmpty(mLocation.country) && !TextUtils.isEmpty(mLocation.province)
                && !TextUtils.isEmpty(mLocation.city)) {
            String tagPath = GeoUtils.buildTagPath(mLocation, name);
            startPubsubActivity(tagPath);
        } else {
            Toast.makeText(mContext, getText(R.string.help_start_pubsub_failed_without_location), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private View createHeaderView() {
        // Seeds the banner with one local image so something is shown before SyncBannerTask
        // returns. The second part wires the category tiles: the first opens the supermarket list,
        // and the other seven open one built-in tag each through startSpecPubsubActivity.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_pubsub_banner, null);
        mBannerView = (ConvenientBanner) v.findViewById(R.id.banner);
        Banner banner = new Banner();
        banner.localImage = R.drawable.banner_anlaibang;
        mBanners.add(banner);
        mBannerView.setPages(
                new CBViewHolderCreator<BannerViewHolder>() {
                    @Override
                    public BannerViewHolder createHolder() {
                        return new BannerViewHolder();
                    }
                }, mBanners);
        mBannerView.setPageIndicator(new int[] { R.drawable.banner_normal_page_indicator,
                R.drawable.banner_selected_page_indicator });
        mBannerView.setPageTransformer(ConvenientBanner.Transformer.AccordionTransformer);// 设置特效

        // set all click listeners
        View item = v.findViewById(R.id.category_supermarket);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSuperMakretActivity();
            }
        });
        ((TextView) item.findViewById(R.id.category_text)).setText(R.string.category_supermarket);
        ((ImageView) item.findViewById(R.id.category_icon)).setImageResource(R.drawable.ic_item_category_store);

        item = v.findViewById(R.id.category_jiaochuang);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSpecPubsubActivity("\u53eb\u5e8a\u884c\u52a8");
            }
        });
        ((TextView) item.findViewById(R.id.category_text)).setText(R.string.category_jiaochuang);
        ((ImageView) item.findViewById(R.id.category_icon)).setImageResource(R.drawable.ic_item_category_jiaochuang);

        item = v.findViewById(R.id.category_shundai);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSpecPubsubActivity("\u987a\u5e26\u8dd1\u817f");
            }
        });
        ((TextView) item.findViewById(R.id.category_text)).setText(R.string.category_shundai);
        ((ImageView) item.findViewById(R.id.category_icon)).setImageResource(R.drawable.ic_item_category_shundai);

        item = v.findViewById(R.id.category_banlv);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSpecPubsubActivity("\u8fd0\u52a8\u4f34\u4fa3");
            }
        });
        ((TextView) item.findViewById(R.id.category_text)).setText(R.string.category_banlv);
        ((ImageView) item.findViewById(R.id.category_icon)).setImageResource(R.drawable.ic_item_category_sports);

        item = v.findViewById(R.id.category_take);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSpecPubsubActivity("\u5360\u5ea7\u6392\u961f");
            }
        });
        ((TextView) item.findViewById(R.id.category_text)).setText(R.string.category_take);
        ((ImageView) item.findViewById(R.id.category_icon)).setImageResource(R.drawable.ic_item_category_position);

        item = v.findViewById(R.id.category_movie);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSpecPubsubActivity("\u7535\u5f71\u6709\u7ea6");
            }
        });
        ((TextView) item.findViewById(R.id.category_text)).setText(R.string.category_movie);
        ((ImageView) item.findViewById(R.id.category_icon)).setImageResource(R.drawable.ic_item_category_movie);

        item = v.findViewById(R.id.category_resource);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSpecPubsubActivity("\u96be\u9898\u7b54\u7591");
            }
        });
        ((TextView) item.findViewById(R.id.category_text)).setText(R.string.category_solve_problem);
        ((ImageView) item.findViewById(R.id.category_icon)).setImageResource(R.drawable.ic_item_category_share_resources);

        item = v.findViewById(R.id.category_help);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSpecPubsubActivity("\u8bf7\u4eba\u5e2e\u5fd9");
            }
        });
        ((TextView) item.findViewById(R.id.category_text)).setText(R.string.category_help);
        ((ImageView) item.findViewById(R.id.category_icon)).setImageResource(R.drawable.ic_item_category_help);

        return v;
    }

    private void supportLater() {
        Toast.makeText(mContext, R.string.support_later, Toast.LENGTH_SHORT).show();
    }

    private void setupListView(View view) {
        // Draft mode disables pull-to-refresh, since refresh() does nothing in that mode.
        mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        if (mMode != 6) {
            setSwipeRefreshWidget(mSwipeRefreshWidget);
        } else {
            mSwipeRefreshWidget.setEnabled(false);
        }

        // The hot and draft modes get no footer, so mLoadMoreWidget may be null there; later uses
        // check it or run only in other modes.
        mList = (ListView) view.findViewById(R.id.pubsub_list);
        if (mMode != 3 && mMode != 6) { // No load more widget in the hot and draft modes
            createLoadMoreWidget();
            mList.addFooterView(mLoadMoreWidget);
        }

        // Header views are added before setAdapter. Nearby mode gets the banner and category
        // header, and tag mode gets the tag header.
        if (mMode == 1) {
            mList.addHeaderView(createHeaderView());
            if (mMode == 1) {
                // Show location setting view for nearby mode
                mLoadMoreWidget.showLocation(true);
                // Shows an address already known, for example when the view is recreated after a
                // location was accepted.
                if (mLocation != null && !TextUtils.isEmpty(mLocation.address)) {
                    mLoadMoreWidget.showLocation(mLocation.address);
                }
            }
        } else if (mMode == 2) {
            mPubsubTagHeaderView = createTagHeaderView();
            mList.addHeaderView(mPubsubTagHeaderView);
        }

        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The list's adapter wraps headers and footers, so the position counts them. A
                // header row gives null here, which is logged and ignored.
                Cursor cursor = (Cursor) adapter.getAdapter().getItem(position);
                if (cursor == null) {
                    LogUtils.LOGE(TAG, "cursor is null, position=" + position);
                } else {
                    long serverId = cursor.getLong(cursor.getColumnIndexOrThrow("server_id"));
                    // The order of checks matters. category 2 opens the order screen even for a
                    // draft row, type 1 opens the editor by local _id, and everything else opens
                    // the item by server id.
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("category")) == 2) {
                        // Order type
                        startOrderDetailActivity(serverId);
                    } else if (cursor.getInt(cursor.getColumnIndexOrThrow("type")) == 1) {
                        // Draft type
                        long databaseId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        startComposeActivity(databaseId);
                    } else {
                        // Public pubsub type
                        startPubsubItemActivity(serverId);
                    }
                }
            }
        });
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Scroll events are forwarded to the base class, which drives load-more.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                PubsubFragment.this.scrollStateChanged(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                PubsubFragment.this.scroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        // The list shows mEmptyView whenever the cursor has no rows.
        mList.setEmptyView(mEmptyView);
    }

    private void setEmptyView() {
        // Sets the empty text and picks an image by mode; draft mode also replaces the text.
        // Tapping the image refreshes in every mode except draft.
        LogUtils.LOGD(TAG, "showEmptyView()");
        TextView emptyText = (TextView) mEmptyView.findViewById(R.id.empty_text);
        emptyText.setText(R.string.no_content_click_to_load);
        ImageView emptyImage = (ImageView) mEmptyView.findViewById(R.id.empty_image);

        emptyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.LOGD(TAG, "click empty view");
                if (mMode != 6) {
                    onRefresh();
                }
            }
        });

        if (mMode == 3) {
            emptyImage.setImageResource(R.drawable.ic_empty_hot);
        } else if (mMode == 6) {
            emptyText.setText(getString(R.string.no_draft_text));
            emptyImage.setImageResource(R.drawable.ic_empty_draft);
        } else if (mMode == 4) {
            emptyImage.setImageResource(R.drawable.ic_empty_favorite);
        } else {
            emptyImage.setImageResource(R.drawable.ic_empty_common);
        }
    }

    /**
     * Prefers the city scope of the path and falls back to the whole path, then replaces each '/'
     * with '#'. For example, a path "a/b/c" with no city scope becomes "a#b#c".
     */
    private String getQueryTagPath(String path) {
        String result = GeoUtils.getCityScope(path);
        if (TextUtils.isEmpty(result)) {
            result = path;
        }
        return result.replace("/", "#");
    }

    private Uri getUri() {
        // Tag mode queries ".../tags/<tag name>" with the encoded path as a query parameter. Hot
        // mode appends "/hot". Every other mode uses the plain content URI.
        Uri result = Columns.PubsubColumns.CONTENT_URI;
        if (!TextUtils.isEmpty(mTagPath)) {
            String path = getQueryTagPath(mTagPath);
            result = Uri.parse(Columns.PubsubColumns.CONTENT_URI + "/tags/" + GeoUtils.getTagNameFromPath(mTagPath))
                    .buildUpon().appendQueryParameter("path", path).build();
        } else if (mMode == 3) {
            result = Uri.withAppendedPath(Columns.PubsubColumns.CONTENT_URI, "/hot");
        }
        LogUtils.LOGD(TAG, "getUri() : " + result);
        return result;
    }

    @Override
    protected String getSelection() {
        String result;
        if (mMode == 3) {
            LogUtils.LOGD(TAG, "getSelection() : hot mode, selection is empty");
            result = "";
        } else {
            String type;
            if (mMode == 6) {
                type = "(type==1)";
            } else {
                type = "(type!=1)";

                // Once a since id exists, rows are limited to server ids from getMaxId() to
                // getSinceId(), so only the pages fetched for this list are shown.
                if (getSinceId() > 0) {
                    type += "AND (server_id<=" + getSinceId() + " AND "
                            + "server_id>=" + getMaxId() + ")";
                }
            }
            // The "me" user is needed by the modes that filter on the current user's id, either as
            // the owner or as someone else's task.
            User me = NearbyApplication.sUserCache.getMe(true);
            type += " AND (type!=2)";
            if (mMode == 1) {
                type += " AND (nearby=1) ";
            } else if (mMode == 4) {
                type += " AND (favourite=1)";
            } else if (mMode == 11 || mMode == 12) {
                type += " AND (user_server_id=" + me.id + ")";
            } else if (mMode == 8
                    || mMode == 13) {
                type += " AND (task_status=99) ";
                type += " AND (user_server_id<>" + me.id + ")";
            } else if (mMode == 9
                    || mMode == 14) {
                type += " AND (task_status=1) ";
                type += " AND (user_server_id<>" + me.id + ")";
            } else if (mMode == 10
                    || mMode == 15) {
                type += " AND (task_status=2) ";
                type += " AND (user_server_id<>" + me.id + ")";
            }

            String category = "category=1";
            if (mMode == 12 || mMode == 13
                    || mMode == 14
                    || mMode == 15) {
                category = "category=2";
            }
            result = type + " AND (" + category + ")";
            LogUtils.LOGD(TAG, "getSelection() : " + result);
        }
        return result;
    }

    @Override
    protected String getFramgmentName() {
        return !TextUtils.isEmpty(mTagPath) ? mTagPath : Utils.getPubsubMode(mMode);
    }

    private long getMaxId() {
        // Hot mode has no paging and returns -1. If no max id has been recorded but rows exist,
        // the server_id of the last adapter row is used instead. For example, when the last of 20
        // rows has server_id 480, the result is 480.
        long result;
        if (mMode == 3) {
            result = -1L;
        } else if (mMaxId <= 0 && mAdapter.getCount() > 0) { // update on demand
            Cursor cursor = (Cursor) mAdapter.getItem(mAdapter.getCount() - 1);
            result = cursor.getLong(cursor.getColumnIndexOrThrow("server_id"));
            LogUtils.LOGD(TAG, "getMaxId() : get cursor count=" + mAdapter.getCount() + ", max id=" + result);
        } else {
            result = mMaxId;
        }
        return result;
    }

    private long getSinceId() {
        // Hot mode has no paging and returns -1.
        return (mMode == 3) ? -1L : mSinceId;
    }

    @Override
    protected void loadData(long sinceId, long maxId, long page, double lat, double lng, int refreshMode) {
        super.loadData(sinceId, maxId, page, lat, lng, refreshMode);
        long requestId;
        String scope = "";
        if (mMode == 4) {
            requestId = FakeService.getFavorites(mContext, sinceId, maxId, page, refreshMode);
        } else if (mMode == 3) {
            String path = mLocationTrackAgent.getLastKnownLocationPath();
            if (TextUtils.isEmpty(path)) {
                scope = GeoUtils.getCityScope(mLocation);
            } else {
                scope = GeoUtils.getCityScope(path);
            }
            LogUtils.LOGD(TAG, "loadData() : hot, scope=" + scope);
            requestId = FakeService.getHotPubsub(mContext, scope, 1);
        } else if (mMode == 2) {
            if (mTagType == 1) {
                // Use city scope for custom tag
                scope = GeoUtils.getCityScope(mTagPath);
                LogUtils.LOGD(TAG, "loadData() : custom tag, path=" + mTagPath + ", scope=" + scope);
            } else {
                LogUtils.LOGD(TAG, "loadData() : geo tag, path=" + mTagPath);
            }
            requestId = FakeService.getPubsubByTag(mContext, sinceId, maxId, page, mTagPath, mTagType, scope,
                    refreshMode);
        } else if (mMode == 8
                || mMode == 13) {
            requestId = FakeService.getAssignedTask(mContext, sinceId, maxId, page, refreshMode);
        } else if (mMode == 9
                || mMode == 14) {
            requestId = FakeService.getUndergoingTask(mContext, sinceId, maxId, page, refreshMode);
        } else if (mMode == 10
                || mMode == 15) {
            requestId = FakeService.getFinishTask(mContext, sinceId, maxId, page, refreshMode);
        } else if (mMode == 11 || mMode == 12) {
            User me = NearbyApplication.sUserCache.getMe(true);
            requestId = FakeService.getUserPubsub(mContext, me.id, sinceId, maxId, page, refreshMode);
        } else {
            requestId = FakeService.getPubsub(mContext, sinceId, maxId, page, lat, lng, refreshMode);
        }
        mRequestIds.add(requestId);
    }

    private void fetchDataByLocation(int mode) {
        // In load-more mode the list is at its end when getMaxId() - 1 <= 1. For example, max id 2
        // gives 1, so the widget finishes and nothing is fetched. Load-more reuses a valid stored
        // location. Otherwise the requested mode is stored, and the agent's current location goes
        // through locationUpdated, which calls refreshByMode only if the location is accepted.
        LogUtils.LOGD(TAG, "fetchDataByLocation()");
        if (mode == 2) {
            long maxId = getMaxId() - 1;
            if (maxId <= 1) {
                LogUtils.LOGI(TAG, "fetchDataByLocation() : This is end");
                mLoadMoreWidget.finish();
                return;
            }
        }

        boolean useExisted = false;
        if (mode == 2 && (mLocation != null && mLocation.isValid())) {
            LogUtils.LOGI(TAG, "fetchDataByLocation() : more, use existed location" + mLocation.address);
            useExisted = true;
        }

        if (useExisted) {
            LogUtils.LOGD(TAG, "fetch data by direct mode");
            refreshByMode(mLocation, mode);
        } else {
            mRefreshMode = mode;
            Geo last = mLocationTrackAgent.getLocation();
            locationUpdated(last);
        }
    }

    private void refreshByMode(Geo geo, int mode) {
        // A fetch already in progress wins and the new one is dropped. The location must be valid
        // at this point; the shown callers reach here only after isValid or checkLocation has
        // passed.
        LogUtils.LOGD(TAG, "refreshByMode()");
        if (mLoading) {
            LogUtils.LOGI(TAG, "refreshByMode() : is loading now, wait to finish");
            return;
        }

        if (geo == null || (!geo.isValid())) {
            throw new IllegalStateException("location not valid");
        }
        if (mode == 1) {
            refreshStart(geo.latitude, geo.longitude);
        } else if (mode == 2) {
            moreStart(geo.latitude, geo.longitude);
        } else {
            LogUtils.LOGE(TAG, "unknown refresh mode=" + mode);
        }
    }

    @Override
    protected void more() {
        LogUtils.LOGD(TAG, "more()");
        if (!canLoad()) {
            return;
        }

        if (mMode == 6) { // Not support more in draft mode
            return;
        }

        boolean needLocation = needQueryLocation();
        if (!needLocation) {
            moreStart(0.0, 0.0);
        } else {
            fetchDataByLocation(2);
        }
    }

    private void moreStart(double lat, double lng) {
        // Nothing loaded yet, with both ids zero, turns into a full refresh. A max id of 1 marks
        // the end. Otherwise the request asks for rows below the oldest one: a max id of 500
        // becomes loadData(0, 499, 0, lat, lng, 2).
        LogUtils.LOGD(TAG, "moreStart()");
        if (getSinceId() == 0 && getMaxId() == 0) {
            // 第一次应该是空，只能用“刷新”，否则会导致错误
            LogUtils.LOGD(TAG, "moreStart() : sinceId=0 and maxId=0, it is empty");
            loadData(0, 0, 0, lat, lng, 1);
        } else if (getMaxId() == 1) { // maxId=1意味着结束了
            LogUtils.LOGD(TAG, "moreStart() : maxId=1, no more data need to fetch");
            mLoadMoreWidget.finish();
        } else {
            loadData(0, getMaxId() - 1, 0, lat, lng, 2);
        }
    }

    @Override
    protected boolean refresh() {
        LogUtils.LOGD(TAG, "refresh()");
        boolean result = false;
        if (prepareRefresh()) {
            if (mMode == 6) { // Not support refresh in draft mode
                LogUtils.LOGD(TAG, "refresh() : not support draft");
            } else {
                if (mLoadMoreWidget != null) {
                    mLoadMoreWidget.waitRefreshDone();
                }

                boolean needLocation = needQueryLocation();
                if (!needLocation) {
                    refreshStart(0.0, 0.0);
                } else {
                    // Only for hot mode
                    if (mMode == 3) {
                        // loadData reads the hot scope from the last known path itself, so a known
                        // path lets the hot list refresh without waiting for a fresh location.
                        String path = mLocationTrackAgent.getLastKnownLocationPath();
                        if (!TextUtils.isEmpty(path)) {
                            refreshStart(0, 0);
                            return true;
                        }
                    }
                    fetchDataByLocation(1);
                }
                result = true;
            }
        }

        return result;
    }

    private void refreshStart(double lat, double lng) {
        // A refresh always asks for the newest page, with since id, max id and page all zero, in
        // refresh mode 1.
        loadData(0, 0, 0, lat, lng, 1);
    }

    @Override
    protected boolean handleAction(String action) {
        return action.equals("com.qz.nearby.action.POST_PUBSUB");
    }

    @Override
    protected void refreshDone(Intent intent) {
        String action = intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
        LogUtils.LOGD(TAG, "refreshDone() : " + action);
        if (action.equals("com.qz.nearby.action.GET_PUBSUB") || action.equals("com.qz.nearby.action.GET_HOT_PUBSUB")
                || action.equals("com.qz.nearby.action.GET_FAVORITES")
                || action.equals("com.qz.nearby.action.GET_USER_PUBSUB")
                || action.equals("com.qz.nearby.action.GET_ASSIGNED_TASK")
                || action.equals("com.qz.nearby.action.GET_UNDERGOING_TASK")
                || action.equals("com.qz.nearby.action.GET_FINISH_TASK")) {
            updateByRefresh(intent);

            int count = intent.getIntExtra("count", 0);
            if (mMode == 1) {
                if (mAdapter.getCount() == 0 && count == 0) {
                    if (mRefreshSinceNoData) {
                        showSuggestView();
                    } else {
                        if (mRefreshNoDataTryCount == 3) {
                            showSuggestView();
                            mRefreshNoDataTryCount = 0;
                        } else {
                            mRefreshNoDataTryCount++;
                        }
                    }
                }
            }
            mRefreshSinceNoData = false;
        } else if (action.equals("com.qz.nearby.action.POST_PUBSUB")) {
            mHideToastAfterRefresh = true;
            mNeedRefresh = true;
        } else if (action.equals("com.qz.nearby.action.TAKE_TASK")) {
            long pubsubServerId = intent.getLongExtra("pubsub_server_id", -1L);
            // A take result without a positive server id throws, because the local row could not
            // be found without one.
            if (pubsubServerId <= 0) {
                throw new IllegalStateException("no pubsub server id");
            }
            Pubsub pubsub = DbUtils.getPubsubByServerId(mContext.getContentResolver(), pubsubServerId);
            updateTakeTask(pubsub);
        } else {
            LogUtils.LOGD(TAG, "refreshDone() : unhandle action=" + action);
        }

        // Runs for every action, so the spinner stops even for unhandled results.
        stopRefresh();

        // A refresh requested while the fragment was paused waits until a later result arrives
        // while it is resumed.
        if (isResumed() && mNeedRefresh) {
            onRefresh();
        }
    }

    @Override
    protected void refreshError(Intent intent) {
        String action = intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
        LogUtils.LOGD(TAG, "refreshError() : " + action);

        mLoading = false;

        if (action.equals("com.qz.nearby.action.POST_PUBSUB") && mMode != 6) {
            // Posting errors are only reported in draft mode
            return;
        }

        if (action.equals("com.qz.nearby.action.GET_PUBSUB") || action.equals("com.qz.nearby.action.GET_HOT_PUBSUB")
                || action.equals("com.qz.nearby.action.GET_FAVORITES")
                || action.equals("com.qz.nearby.action.GET_USER_PUBSUB")
                || action.equals("com.qz.nearby.action.GET_ASSIGNED_TASK")
                || action.equals("com.qz.nearby.action.GET_UNDERGOING_TASK")
                || action.equals("com.qz.nearby.action.GET_FINISH_TASK")) {
            int mode = intent.getIntExtra("refresh_mode", 0);
            if (mode == 2 && mLoadMoreWidget != null) {
                mLoadMoreWidget.pause();
            }

            stopRefresh();
        }

        ErrorHandler.showError(getActivity(), intent);
    }

    @Override
    protected boolean locationUpdated(Geo geo) {
        boolean result = false;
        if (checkLocation(geo)) {
            String address = geo.address;
            // Nearby mode only
            if (mMode == 1) {
                if (!TextUtils.isEmpty(address) && !mLocation.address.equals(address)) {
                    LogUtils.LOGI(TAG, "\"" + mLocation.address + "\" change to \"" + address + "\"");
                    if (!TextUtils.isEmpty(mLocation.address)) { // Not show at the first time
                        Toast.makeText(mContext, getString(R.string.location_change_to, address), Toast.LENGTH_SHORT)
                                .show();
                    }
                    reset();
                    mRefreshNoDataTryCount = 0;
                }
            }

            mLocation = geo;
            LogUtils.LOGD(TAG, "locationUpdated() : \"" + Utils.getRefreshModeString(mRefreshMode) + "\", "
                    + mLocation);

            if (mMode == 1) {
                // Set address in the load more view directly after geo data is get the first time
                if (mLocation != null && !TextUtils.isEmpty(mLocation.address)) {
                    if (mLoadMoreWidget != null) {
                        mLoadMoreWidget.showLocation(mLocation.address);
                    }
                } else {
                    if (mLoadMoreWidget != null) {
                        mLoadMoreWidget.showLocation("");
                    }
                }
            }
            refreshByMode(mLocation, mRefreshMode);
            result = true;
        }
        return result;
    }

    private boolean needQueryLocation() {
        // Only the nearby and hot modes depend on the device location.
        return (mMode == 1 || (mMode == 3));
    }

    private void showNotificationView(int resId) {
        // Shown only while the fragment is visible, and hidden by mTicker 10,000 ms later through
        // the view's handler.
        if (!isVisible()) {
            LogUtils.LOGI(TAG, "showNotificationView() : fragment not visible, ignore");
        } else {
            mNotificationView.setVisibility(View.VISIBLE);
            mNotificationView.setText(resId);
            long uptimeMillis = SystemClock.uptimeMillis();
            long current = uptimeMillis + 10 * 1000;
            mNotificationView.getHandler().postAtTime(mTicker, current);
        }
    }

    private void showSuggestView() {
        // Needs a known city for its button text, and is hidden by mTicker 30,000 ms later.
        if (!isVisible()) {
            LogUtils.LOGI(TAG, "showSuggestView() : fragment not visible, ignore");
        } else {
            if (mLocation == null || TextUtils.isEmpty(mLocation.city)) {
                LogUtils.LOGE(TAG, "showSuggestView() : not found city");
            } else {
                mSuggestView.setVisibility(View.VISIBLE);
                TextView tv = (TextView) mSuggestView.findViewById(R.id.pubsub_suggest_done);
                tv.setText(getString(R.string.help_pubsub_suggest_done, mLocation.city));
                long uptimeMillis = SystemClock.uptimeMillis();
                long current = uptimeMillis + 30 * 1000;
                mSuggestView.getHandler().postAtTime(mTicker, current);
            }
        }
    }

    private void startPubsubItemActivity(long serverId) {
        Intent intent = new Intent(getActivity(), PubsubItemActivity.class);
        intent.putExtra("pubsub_server_id", serverId);
        startActivity(intent);
    }

    private void startOrderDetailActivity(long serverId) {
        Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
        intent.putExtra("pubsub_server_id", serverId);
        startActivity(intent);
    }

    private void startComposeActivity(long id) {
        Intent intent = new Intent(getActivity(), ComposeActivity.class);
        intent.putExtra("_id", id);
        startActivity(intent);
    }

    private void startSuperMakretActivity() {
        Intent intent = new Intent(getActivity(), SupermarketListActivity.class);
        startActivity(intent);
    }

    private void startPubsubActivity() {
        Intent intent = new Intent(getActivity(), PubsubActivity.class);
        intent.putExtra("mode", 6);
        startActivity(intent);
    }

    private void startPubsubActivity(String path) {
        // With no mode extra, the activity is opened for the given tag path.
        LogUtils.LOGD(TAG, "startPubsubActivity() : " + path);
        Intent intent = new Intent(getActivity(), PubsubActivity.class);
        intent.putExtra("path", path);
        startActivity(intent);
    }

    /**
     * One runnable serves both timers. Whenever it runs, it hides both the notification view and
     * the suggest view if they are visible, and it skips all work once the fragment is detached.
     */
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) {
                LogUtils.LOGW(TAG, "activity is null");
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mNotificationView != null && mNotificationView.getVisibility() == View.VISIBLE) {
                        LogUtils.LOGD(TAG, "hide notification view");
                        mNotificationView.setVisibility(View.GONE);
                    }

                    if (mSuggestView != null && mSuggestView.getVisibility() == View.VISIBLE) {
                        LogUtils.LOGD(TAG, "hide suggest view");
                        mSuggestView.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    private void initImageLoader() {
        // Configures the shared image loader singleton: memory and disk caching on, MD5 file names
        // on disk, newest tasks first, and the local banner image for empty URIs.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.banner_anlaibang)
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
                .defaultDisplayImageOptions(defaultOptions).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Returns null when there is no context or network, when nothing newer was fetched, or on an
     * IO error. Otherwise the first fetched string is parsed as a JSON list of banners.
     */
    private class SyncBannerTask extends AsyncTask<String, Void, List<Banner>> {
        @Override
        protected List<Banner> doInBackground(String... urls) {
            List<Banner> response = null;

            if (mContext == null) {
                return null;
            }

            if (!Utils.isNetworkAvailable(mContext)) {
                return null;
            }

            LogUtils.LOGD(TAG, "Starting remote sync.");
            try {
                String[] dataFiles = mRemoteDataFetcher.fetchDataIfNewer();
                if (dataFiles != null) {
                    Gson gson = new Gson();
                    response = gson.fromJson(dataFiles[0], new TypeToken<List<Banner>>() {
                    }.getType());
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(List<Banner> response) {
            // An empty or failed result keeps the banners already shown. Pages rotate every 15,000
            // ms only when there is more than one.
            if (response == null || response.size() == 0) {
                return;
            }

            mBanners.clear();
            mBanners.addAll(response);
            mBannerView.updateData(mBanners);
            if (mBanners.size() > 1) {
                mBannerView.startTurning(15000);
            }
        }
    }

    private void updateTakeTask(Pubsub pubsub) {
        // Records the current user's take of a pubsub. With no relationship row, status 0 is
        // inserted. Status 1 becomes 2, and any other status is left unchanged and nothing is
        // written. Only a new row bumps the stored take count, computed from likeCount: a
        // likeCount of 4 is written as 5.
        ContentValues cv;
        cv = new ContentValues();
        cv.put("pubsub_id", pubsub.localDatabaseId);
        User me = NearbyApplication.sUserCache.getMe(true);
        cv.put("user_id", me.localDatabaseId);
        PubsubUserRelationship relationship = DbUtils.getPubsubUserRelationship(mContext.getContentResolver(),
                pubsub.localDatabaseId, me.localDatabaseId);
        if (relationship == null) {
            // Insert row
            cv.put("status", 0);
        } else {
            if (relationship.status == 1) {
                cv.put("status", 2);
            } else {
                LogUtils.LOGW(TAG, "status=" + relationship.status + ", should not changed");
            }
        }
        if (cv.containsKey("status")) {
            DbUtils.insertOrReplacePubsubUserRelationship(mContext.getContentResolver(), cv);
            int status = cv.getAsInteger("status");
            if (status == 0) {
                int takeCount = pubsub.likeCount + 1;
                DbUtils.updatePubsubTakeCount(mContext.getContentResolver(), takeCount, pubsub.localDatabaseId, true);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Cache updates may arrive off the main thread, hence the UI-thread notify.
     */
    private DataCache.DataUpdateListener mDataUpdateListener = new DataCache.DataUpdateListener() {
        @Override
        public void onDataUpdate(Object data, String key) {
            notifyDataSetChangeOnUiThread();
        }
    };

    private GaodeLocationTrackAgent.OnLocationChangedListener mLocationReceivedListener = new GaodeLocationTrackAgent.OnLocationChangedListener() {
        // When a location is rejected, a running pull-to-refresh is stopped and the load-more
        // footer is paused, so the spinner does not wait for a fetch that never starts.
        @Override
        public void onLocationChanged(Geo geo) {
            if (!locationUpdated(geo)) {
                if (mSwipeRefreshWidget != null) {
                    if (mSwipeRefreshWidget.isRefreshing()) {
                        mSwipeRefreshWidget.setRefreshing(false);
                        if (mLoadMoreWidget != null) {
                            mLoadMoreWidget.pause();
                        }
                    }
                }
            }
        }
    };

    /**
     * Tag changes redraw the rows; changes to a tag's latest pubsub are ignored here.
     */
    private TagCache.OnTagChangedListener mTagUpdateListener = new TagCache.OnTagChangedListener() {
        @Override
        public void onTagChanged() {
            notifyDataSetChangeOnUiThread();
        }

        @Override
        public void onTagLatestPubsubChanged() {
        }
    };
}
