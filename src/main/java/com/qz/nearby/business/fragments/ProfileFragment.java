/*
 * Shows one user's profile as a list whose header holds the cover, avatar and description, with a
 * sticky two-tab strip that swaps the list between a profile-info adapter and a loader-backed
 * pubsub adapter. Refreshes are FakeService requests whose results come back through
 * onReceiveServiceResult and are split by action in refreshDone. On the logged-in user's own
 * profile, cover and avatar taps go through MainPresenter, which opens the gallery through the
 * IMainView methods here and gets the picked paths back via onActivityResult. DataCache callbacks
 * replace the shown user or redraw the pubsub list on the UI thread. Scrolling fades in the action
 * bar background and moves the tab strip.
 */
package com.qz.nearby.business.fragments;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;
import static com.qz.nearby.business.utils.LogUtils.LOGW;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.qz.nearby.api.types.User;
import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.GalleryActivity;
import com.qz.nearby.business.activities.PubsubItemActivity;
import com.qz.nearby.business.adapters.ProfileInfoAdapter;
import com.qz.nearby.business.adapters.PubsubAdapter;
import com.qz.nearby.business.mvp.presenter.MainPresenter;
import com.qz.nearby.business.mvp.view.IMainView;
import com.qz.nearby.business.provider.Columns.PubsubColumns;
import com.qz.nearby.business.provider.Columns.UserColumns;
import com.qz.nearby.business.utils.DataCache;
import com.qz.nearby.business.utils.DataCache.DataUpdateListener;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.ImageUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;
import com.qz.nearby.business.widgets.MySlidingTabLayout;
import com.qz.nearby.business.widgets.MySlidingTabLayout.OnTabClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends RefreshFragment implements DataUpdateListener,
        IMainView {
    private static final String TAG = LogUtils.makeLogTag(ProfileFragment.class);
    /**
     * The host activity must implement this; onAttach casts to it and fails otherwise. The edit
     * header link calls it with the shown user's id.
     */
    public interface OnEditUserClickListener {
        void onEdit(long userId);
    }

    /**
     * The user being shown: read from the user cache in onCreate, then replaced by onUpdate and by
     * a finished GET_USER request.
     */
    private User mUser;
    private ImageView mRefreshActionView;
    private MenuItem mMenuRefresh;
    private ImageView mAvatorView;
    private ImageView mCoverView;
    private OnEditUserClickListener mListener;
    private Animation mRotation;
    /**
     * True while tab index 1 is selected. It decides which branch refresh takes, whether more()
     * runs, whether item clicks open a post and whether data updates redraw the list.
     */
    private boolean mShowPubsub;
    /**
     * Makes the first switch to the message tab start one refresh; changeAdaper clears it so later
     * switches do not.
     */
    private boolean mAutoRefreshPubsub;
    private TextView mDescriptionView;
    private View mHeader;
    private MySlidingTabLayout mStickyView;
    private View mPlaceholderView;
    private Drawable mActionBarBackgroundDrawable;
    private ActionBar mActionBar;
    private MainPresenter mPresenter;
    /**
     * Source path of a newly picked cover, set by request 1 in onActivityResult.
     * refreshPicturesArea replaces it with the resized upload copy, and showCover prefers it over
     * the cache and download paths.
     */
    private String mCoverPath;

    private ProfileInfoAdapter mProfileInfoAdapter;

    public static ProfileFragment newInstance(long userServerId) {
        ProfileFragment fragment = new ProfileFragment();
        // Ids of zero or below are rejected before any arguments are built; onCreate checks the
        // stored value again.
        if (userServerId <= 0) {
            throw new IllegalStateException("invalid user server id, " + userServerId);
        }
        Bundle args = new Bundle();
        args.putLong("user_server_id", userServerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnEditUserClickListener) activity;
            // The listener is registered only after the cast succeeds, so a host without the
            // interface throws before being registered. onDetach removes it.
            DataCache.addListener(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnEditUserClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        DataCache.removeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.showUserManual(getActivity(), "show_manual_view_profile");
        setHasOptionsMenu(true);
        long serverId = getArguments().getLong("user_server_id");
        if (serverId <= 0) {
            throw new IllegalStateException("no user sever id");
        }
        // Other methods dereference mUser from here on, starting with the title in onCreateView.
        mUser = NearbyApplication.sUserCache.get(serverId, false);
        mShowPubsub = false;
        mAutoRefreshPubsub = true;

        mPresenter = new MainPresenter(this);
        mPresenter.onCreate();

        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_refresh);
        mRefreshActionView = (ImageView) LayoutInflater.from(getActivity()).inflate(
                R.layout.refresh_action_view, null);
        // Loader 0 queries the pubsub table with the uri and order from getLoaderBundle; rows are
        // filtered by getSelection.
        getLoaderManager().initLoader(0, getLoaderBundle(), mLoaderListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        mHeader = inflater.inflate(R.layout.profile_header, null);
        mPlaceholderView = mHeader.findViewById(R.id.placeholder);
        mStickyView = (MySlidingTabLayout) v.findViewById(R.id.sticky);
        ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.profile));
        items.add(getString(R.string.message));
        mStickyView.addItems(items);
        mStickyView.setOnTabClickListener(new OnTabClickListener() {
            @Override
            public void onClick(int index) {
                changeAdaper(index);
            }
        });
        // Tab 0 matches the profile-info adapter that setupListView attaches first.
        mStickyView.setSelectedItem(0);
        mActionBarBackgroundDrawable = new ColorDrawable(getResources().getColor(
                R.color.actionbar_title_color));
        // Alpha 0 leaves the action bar fully transparent over the cover until scrolling raises it
        // in onScroll.
        mActionBarBackgroundDrawable.setAlpha(0);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(
                mActionBarBackgroundDrawable);
        mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        mActionBar.setTitle(mUser.displayName);

        // setupListView adds mHeader to the list, so mHeader must be inflated before this;
        // setupHeader then binds the views inside it.
        setupListView(v);
        setupHeader(mHeader);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUser();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; any other result code is ignored without calling super. Both
        // request codes read the first entry, so they expect at least one returned path.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<String> paths = data.getStringArrayListExtra("extra_pictures");
            switch (requestCode) {
                case 1:
                    // Storing the path before the presenter runs lets refreshPicturesArea find it.
                    mCoverPath = paths.get(0);
                    mPresenter.onFinishPickPictures(paths);
                    break;
                case 2:
                    mPresenter.onFinishCrop(paths.get(0));
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Cached so showRefreshAnimation and hideRefreshAnimation can swap its action view; before
        // the menu is prepared both do nothing.
        mMenuRefresh = menu.findItem(R.id.menu_refresh);
    }

    @Override
    protected void onReceiveServiceResult(Intent intent, String key, String status) {
        // Only "pubsub" and "user" results are handled. A failed one stops the spinner before
        // refreshError; an ok one is routed by its action in refreshDone.
        if (key.equals("pubsub")
                || key.equals("user")) {
            if (status.equals("service_status_ok")) {
                refreshDone(intent);
            } else if (status.equals("service_status_failed")) {
                hideRefreshAnimation();
                refreshError(intent);
            } else {
                LOGE(TAG, "unknown status=" + status);
            }
        } else {
            LOGW(TAG, "unknown key="+ key);
        }
    }

    // Implement IMainView
    @Override
    public void navigateToGallery(int requestCode) {
        // Defaults: no preselected pictures, single choice, no crop.
        navigateToGallery(requestCode, null, true, false);
    }

    @Override
    public void navigateToGallery(int requestCode, List<String> initPaths,
            boolean isSingleChoice, boolean enableCrop) {
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        // Preselected paths are sent only when there is at least one; they go into an ArrayList
        // because the extra takes that type.
        if (initPaths != null && !initPaths.isEmpty()) {
            ArrayList<String> data = new ArrayList<String>(initPaths);
            intent.putStringArrayListExtra("extra_pictures", data);
        }
        // The choice mode is passed to the gallery as a ListView constant.
        intent.putExtra("extra_choice_mode", isSingleChoice
                ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        intent.putExtra("extra_crop_enable", enableCrop);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void navigateToGallery(int requestCode, boolean isSingleChoice, boolean enableCrop) {
        navigateToGallery(requestCode, null, isSingleChoice, enableCrop);
    }

    @Override
    public void navigateToDisplayPictureActivity(ArrayList<String> paths, int position) {
        // Not supported now
    }

    @Override
    public void storeData(ArrayList<String> images) {
        // Not supported now
    }

    @Override
    public ArrayList<String> restoreData() {
        // Nothing is stored by storeData, so there is never anything to restore.
        return null;
    }

    @Override
    public void refreshPicturesArea() {
        // An empty mCoverPath means no cover was picked in onActivityResult, so there is nothing
        // to upload.
        if (TextUtils.isEmpty(mCoverPath)) {
            LOGD(TAG, "refreshPicturesArea() : cover path is empty");
            return;
        }

        int w = mContext.getResources().getInteger(R.integer.upload_image_width);
        int h = mContext.getResources().getInteger(R.integer.upload_image_height);
        LOGD(TAG, "refreshPicturesArea() : origin path=" + mCoverPath);
        // The picked file is replaced by a resized copy whose width and height come from integer
        // resources. The preview, the image key and the upload all use this copy.
        mCoverPath = ImageUtils.createUploadImage(mContext, mCoverPath, w, h);
        showCover(mCoverPath);
        // The key is the resized file's name. It is written to the local user row as the cover,
        // with "" in the avatar argument; updateAvatar passes the two the other way round.
        final String imagekey = Utils.getFilename(mCoverPath);
        LOGD(TAG, "refreshPicturesArea() : " + mCoverPath + ", key=" + imagekey);
        DbUtils.updateAvatorAndCover(mContext.getContentResolver(), mUser.localDatabaseId,
                "", imagekey);
        Uri uri = ContentUris.withAppendedId(UserColumns.CONTENT_URI, mUser.localDatabaseId);
        // The request id is kept with the others so its result reaches onReceiveServiceResult.
        mRequestIds.add(FakeService.uploadAvatarOrCover(getActivity(),
                uri));
        // Invalidated so later cache reads pick up the new cover.
        NearbyApplication.sUserCache.invalidateCache();
    }

    @Override
    public void updateAvatar(String path) {
        if (TextUtils.isEmpty(path)) {
            LOGD(TAG, "updateAvatar() : path is empty");
            return;
        }

        final String imagekey = Utils.getFilename(path);
        LOGD(TAG, "updateAvatar() : " + path + ", key=" + imagekey);
        // The cropped file is copied into the user photo folder under its own filename, then that
        // filename is stored as the avatar on the user object, in preferences and in the local row
        // before the upload starts.
        Utils.copy(new File(path), new File(ImageUtils.userPhotoFolder(mContext), imagekey));
        mUser.avatar = imagekey;
        showPhoto();
        PreUtils.setAvatar(mContext, imagekey);
        DbUtils.updateAvatorAndCover(mContext.getContentResolver(), mUser.localDatabaseId,
                imagekey, "");
        Uri uri = ContentUris.withAppendedId(UserColumns.CONTENT_URI, mUser.localDatabaseId);
        mRequestIds.add(FakeService.uploadAvatarOrCover(getActivity(),
                uri));
        NearbyApplication.sUserCache.invalidateCache();
    }

    // Implement DataUpdateListener
    @Override
    public void onUpdate(final User updated) {
        LOGD(TAG, "onUpdate() : " + updated);
        // Updates that arrive during a load are dropped.
        if (mLoading) {
            LOGI(TAG, "onUpdate() : is loading now, ignore");
            return;
        }

        // Updates for any other user are ignored.
        if (updated.id != mUser.id) {
            LOGD(TAG, "onUpdate() : " + updated.id + ", it is not current display user");
            return;
        }

        // Assigning mUser and redrawing run on the UI thread, because Android views may only be
        // touched from that thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUser = updated;
                updateUser();
            }
        });
    }

    @Override
    public void onDataUpdate(Object data, String mimetype) {
        LOGD(TAG, "onDataUpdate() : " + mimetype);
        // Only the pubsub adapter is redrawn, and only while its tab is shown.
        if (canNotifyDatasetChange()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mShowPubsub && mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
   }

    private void setupHeader(View v) {
        mCoverView = (ImageView) v.findViewById(R.id.cover);
        // Tapping the cover, the avatar and the edit link is enabled only when the shown user is
        // the logged-in user; the edit link is hidden otherwise.
        if (isMe()) {
            mCoverView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeCover();
                }
            });
        }

        mAvatorView = (ImageView) v.findViewById(R.id.header);
        if (isMe()) {
            mAvatorView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeAvatorImage();
                }
            });
        }

        TextView editProfile = (TextView) v.findViewById(R.id.edit_profile);
        if (isMe()) {
            editProfile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onEdit(mUser.id);
                    }
                }
            });
        } else {
            editProfile.setVisibility(View.GONE);
        }

        mDescriptionView = (TextView) v.findViewById(R.id.description);
    }

    private void setupListView(View v) {
        createLoadMoreWidget();
        mList = (ListView) v.findViewById(R.id.lists);
        // The header is added before any adapter is set, which older ListView versions require.
        mList.addHeaderView(mHeader);
        // Built here but attached only when tab 1 is chosen.
        mAdapter = new PubsubAdapter(mContext, mContactPhotoLoader,
                7);
        mProfileInfoAdapter = new ProfileInfoAdapter(mContext, mUser.id);
        mList.setAdapter(mProfileInfoAdapter);
        mList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LOGD(TAG, "onItemClick() : " + position);
                if (mShowPubsub) {
                    // parent.getAdapter() is the header-wrapping adapter, so positions already
                    // include the header. A tap on the header returns null data, which the null
                    // check catches.
                    Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
                    if (cursor == null) {
                        LOGE(TAG, "cursor is null");
                        return;
                    }

                    // getSelection already leaves out type 1 rows, so a draft here means the query
                    // and the adapter disagree.
                    int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    // type 1 is a draft
                    if (type == 1) {
                        throw new IllegalStateException("Should not show draft");
                    }
                    // The click id is the cursor row id, which is passed on as the post's local
                    // database id.
                    startPubsubItemActivity(id);
                }
            }
        });
        mList.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scrollStateChanged(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                scroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                int y;
                // While the header is still the first visible item, the strip follows the
                // placeholder, but never rises above the bottom of the action bar.
                if (firstVisibleItem == 0) {
                    y = mPlaceholderView.getTop() - getScrollY();
                    if (y < mActionBar.getHeight()) {
                        y = mActionBar.getHeight();
                    }

                    // background
                    if (y > mActionBar.getHeight()) {
                        // Alpha scales with how far the placeholder has moved toward the bar.
                        // Example: placeholder top 500 and bar 100 give parent 400; scrolled 200,
                        // y is 300, child is 200, alpha is 200*255/400 = 127. At zero scroll y is
                        // 500 and alpha is 0. When y is clamped to the bar height, alpha keeps its
                        // previous value.
                        int parent = mPlaceholderView.getTop() - mActionBar.getHeight();
                        int child = mPlaceholderView.getTop() - y;
                        int offset = (child * 255) / parent;
                        mActionBarBackgroundDrawable.setAlpha(offset);
                    }
                } else {
                    // Once the header has scrolled away, the bar is opaque and the strip is pinned
                    // under it.
                    y = mActionBar.getHeight();
                    mActionBarBackgroundDrawable.setAlpha(255);
                }
                mStickyView.setTranslationY(y);
            }
        });
   }

    /**
     * Estimates the scroll offset from the first visible child, assuming every row has that
     * child's height. An empty list counts as 0, and with the header first it is simply minus its
     * top.
     */
    private int getScrollY() {
        View c = mList.getChildAt(0);
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = mList.getFirstVisiblePosition();
        int top = c.getTop();
        return -top + firstVisiblePosition * c.getHeight();
    }

    private void showRefreshAnimation() {
        if (mMenuRefresh != null) {
            // The spin repeats until hideRefreshAnimation clears it.
            mRotation.setRepeatCount(Animation.INFINITE);
            mRefreshActionView.startAnimation(mRotation);
            mMenuRefresh.setActionView(mRefreshActionView);
        }
    }

    private void hideRefreshAnimation() {
        if (mMenuRefresh != null && mMenuRefresh.getActionView() != null) {
            mMenuRefresh.getActionView().clearAnimation();
            mMenuRefresh.setActionView(null);
            // getActivity() is null once the fragment is detached, so the menu is rebuilt only
            // while attached.
            if (isAdded()) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    private void showPhoto() {
        LOGD(TAG, "showPhoto() : " + mUser.avatar);
        mContactPhotoLoader.loadPhoto(mAvatorView, mUser.id);
    }

    private void showCover(String path) {
        LOGD(TAG, "showCover() : " + path + ", mCoverPath=" + mCoverPath);
        // If path is contained in the freshly picked mCoverPath, the local file is used. Otherwise
        // a file of that name in the cache dir is used, and failing that the download path from
        // Utils. The placeholder drawable shows while loading.
        if (!TextUtils.isEmpty(mCoverPath) && mCoverPath.contains(path)) {
            LOGI(TAG, "showCover() : mCoverPath contain path, use local path");
            path = mCoverPath;
        } else {
            File file = new File(mContext.getCacheDir() + "/" + path);
            if (file.isFile()) {
                path = file.getAbsolutePath();
                LOGI(TAG, "showCover() : find local path: " + path);
            } else {
                path = Utils.getDownloadOriginPath(path);
            }
        }
        Glide.with(getActivity())
            .load(path)
            .placeholder(R.drawable.contact_default_cover)
            .centerCrop()
            .into(mCoverView);
    }

    private boolean isMe() {
        boolean result = false;
        // Returns false when nobody is logged in; otherwise compares the cached current user's id
        // with the shown user's.
        if (Utils.isLogin(mContext)) {
            User me = NearbyApplication.sUserCache.getMe(false);
            result = (me.id == mUser.id) ? true : false;
        }
        return result;
    }

    private void changeCover() {
        mPresenter.onClickGallery();
    }

    private void changeAvatorImage() {
        mPresenter.onClickCrop();
    }

    /**
     * Redraws the header from mUser and refreshes the profile-info rows. onResume, onUpdate and
     * the GET_USER result all call it.
     */
    private void updateUser() {
        if (mUser == null) {
            LOGE(TAG, "updateUser() : no user");
            return;
        }

        LOGD(TAG, "updateUser() : " + mUser);
        // The description is prefixed with a localized label; a null description shows as empty.
        String description = getString(R.string.description) + ": ";
        mDescriptionView.setText(description + Utils.emptyIfNull(mUser.description));
        showPhoto();
        showCover(mUser.cover);
        mProfileInfoAdapter.notifyDataSetChanged();
    }

    private void changeAdaper(int index) {
        if (index == 1) {
            // mShowPubsub is set before refresh, so refresh takes the pubsub branch.
            mShowPubsub = true;
            if (mAutoRefreshPubsub){
                mAutoRefreshPubsub = false;
                refresh();
            }
            // The load-more footer is added before the adapter is set and is removed again when
            // going back to the profile tab.
            mList.addFooterView(mLoadMoreWidget);
            mList.setAdapter(mAdapter);
        } else {
            mShowPubsub = false;
            mList.removeFooterView(mLoadMoreWidget);
            mList.setAdapter(mProfileInfoAdapter);
        }
    }

    @Override
    protected Bundle getLoaderBundle() {
        Bundle bundle = new Bundle();
        // The loader reads the pubsub table with the newest rows first.
        bundle.putString("uri", PubsubColumns.CONTENT_URI.toString());
        bundle.putString("order_column", "created_at DESC");
        return bundle;
    }

    @Override
    protected String getSelection() {
        // Leaves out drafts and keeps only the shown user's rows. When mSinceId is positive,
        // server ids are kept in [mMaxId, mSinceId], e.g. since 90 and max 50 keeps ids 50 through
        // 90.
        String selection = "(type!=1)";
        User user = NearbyApplication.sUserCache.get(mUser.id, false);
        selection += " AND (user_server_id=" + user.id + ")";
        if (mSinceId > 0) {
            selection += " AND (server_id<=" + mSinceId
                    + " AND "
                    + "server_id>=" + mMaxId + ") ";
        }
        LOGD(TAG, "getSelection() : " + selection);
        return selection;
    }

    @Override
    protected String getFramgmentName() {
        return "Profile";
    }

    @Override
    protected boolean refresh() {
        LOGD(TAG, "refresh()");
        boolean refresh = false;
        // The pubsub tab uses the inherited refresh; the profile tab requests the user instead and
        // always reports that a refresh started.
        if (mShowPubsub) {
            refresh = super.refresh();
        } else {
            loadUserData();
            refresh = true;
        }
        return refresh;
    }

    @Override
    protected void more() {
        LOGD(TAG, "more()");
        // Paging applies only to the pubsub list.
        if (!mShowPubsub) {
            LOGD(TAG, "more() : It is not pubsub adapter, ignore.");
            return;
        }
        super.more();
    }

    private void loadUserData() {
        LOGD(TAG, "loadUserData()");
        showRefreshAnimation();
        mRequestIds.add(FakeService.getUser(mContext, mUser.id));
    }

    @Override
    protected void loadData(long sinceId, long maxId, long count, int refreshMode) {
        // After the inherited bookkeeping, the spinner starts and the request for the user's posts
        // in the given id range is queued.
        super.loadData(sinceId, maxId, count, refreshMode);
        showRefreshAnimation();
        mRequestIds.add(FakeService.getUserPubsub(mContext, mUser.id,
                sinceId, maxId, count, refreshMode));
    }

    @Override
    protected void refreshDone(Intent intent) {
        final String action = intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
        LOGD(TAG, "refreshDone() : " + action);
        // Both handled actions stop the spinner and the pull-to-refresh state first. Posts are
        // merged by updateByRefresh; for a user refresh the user is read again from the cache.
        if (action.equals("com.qz.nearby.action.GET_USER_PUBSUB")) {
            hideRefreshAnimation();
            stopRefresh();
            updateByRefresh(intent);
        } else if (action.equals("com.qz.nearby.action.GET_USER")) {
            hideRefreshAnimation();
            stopRefresh();
            mUser = NearbyApplication.sUserCache.get(mUser.id, false);
            updateUser();
            showPhoto();
            // A cover picked in this session is shown in place of the cached user's one.
            if (!TextUtils.isEmpty(mCoverPath)) {
                showCover(mCoverPath);
            }
            Toast.makeText(getActivity(), getString(R.string.update_profile_successfully),
                    Toast.LENGTH_SHORT).show();
        } else {
            LOGW(TAG, "not handle action=" + action);
        }
    }

    private void startPubsubItemActivity(long pubsubDatabaseId) {
        LOGD(TAG, "startPubsubItemActivity()");
        Intent intent = new Intent(getActivity(), PubsubItemActivity.class);
        // The row id from the list opens that post in PubsubItemActivity.
        intent.putExtra("pubsub_local_database_id", pubsubDatabaseId);
        startActivity(intent);
    }

}
