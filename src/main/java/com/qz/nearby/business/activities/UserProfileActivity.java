/*
 * Shows one user's profile (cover, avatar, description and contact rows), read from the shared
 * user cache by the server id passed in the launch intent. When the viewer is that same user, it
 * lets them change the cover or avatar or open the editor, from a floating action sheet or the
 * menu. Picture picking goes through MainPresenter, which reports back through the IMainView
 * methods. Those write the new image key to the local database, start an upload through
 * FakeService and record the returned request id, and a manual refresh records a user fetch the
 * same way. Results arrive as local broadcasts that are acted on only for recorded ids. UserCache
 * updates are applied only while no refresh is running and only for the displayed user.
 */
package com.qz.nearby.business.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.gordonwong.materialsheetfab.MaterialSheetFabEventListener;
import com.qz.nearby.api.types.User;
import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.mvp.presenter.MainPresenter;
import com.qz.nearby.business.mvp.view.IMainView;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.ContactPhotoLoader;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.ImageUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.UserCache;
import com.qz.nearby.business.utils.Utils;
import com.qz.nearby.business.widgets.SheetFloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;
import static com.qz.nearby.business.utils.LogUtils.LOGW;

/**
 * Acts at once as the screen, the sheet-item click listener, a UserCache update listener and the
 * view side of MainPresenter.
 */
public class UserProfileActivity extends ToolbarActivity implements View.OnClickListener, UserCache.UpdateListener, IMainView {

    /**
     * URI schemes for contact intents; in this class only tel and mailto are used, by the dial and
     * email handlers.
     */
    public static final String SCHEME_TEL = "tel";
    public static final String SCHEME_SMSTO = "smsto";
    public static final String SCHEME_MAILTO = "mailto";
    public static final String SCHEME_IMTO = "imto";

    private static final String TAG = LogUtils.makeLogTag(UserProfileActivity.class);
    private MenuItem mMenuRefresh;
    private ImageView mRefreshActionView;
    private ContactPhotoLoader mContactPhotoLoader;
    private MainPresenter mPresenter;
    private MaterialSheetFab mMaterialSheetFab;
    private Animation mRotation;
    /**
     * Status bar colour saved when the sheet opens, so that hiding the sheet can put it back.
     */
    private int mStatusBarColor;
    /**
     * Ids returned by FakeService calls. The receiver ignores broadcasts whose request_id is
     * absent and removes matched ids, so each response is handled at most once.
     */
    private List<Long> mRequestIds;
    private User mUser;
    private ImageView mAvatorView;
    private ImageView mCoverView;
    /**
     * True from loadUserData until stopRefresh; while set, onUpdate drops cache updates so they do
     * not race the explicit fetch.
     */
    private boolean mLoading;
    /**
     * Local path of a newly picked cover. It is set from the gallery result, replaced with the
     * resized upload file in refreshPicturesArea, and preferred by showCover when it contains the
     * cover key.
     */
    private String mCoverPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // Orientation comes from the stored preference rather than being fixed.
        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        // Without a login the rest of setup is skipped and the screen closes after opening the
        // login screen.
        if (!Utils.isLogin(this)) {
            startLoginActivity();
            finish();
        } else {
            // A missing extra defaults to 0, which fails the check below and throws, so callers
            // must always pass a positive server id.
            long serverId = getIntent().getLongExtra("user_server_id", 0L);
            if (serverId <= 0L) {
                throw new IllegalStateException("invalid user server id, " + serverId);
            }
            mUser = NearbyApplication.sUserCache.get(serverId, false);

            CollapsingToolbarLayout collapsingToolbar =
                    (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            collapsingToolbar.setTitle(mUser.displayName);

            mRequestIds = new ArrayList<>();
            mPresenter = new MainPresenter(this);

            mPresenter.onCreate();
            mLoading = false;
            // The loader is resumed and stopped with the activity's visibility in onResume and
            // onStop.
            mContactPhotoLoader = new ContactPhotoLoader(this, R.drawable.ic_contact_picture);
            mRotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
            // The inflated image is swapped in as the refresh item's action view while loading,
            // which produces the spinning icon.
            mRefreshActionView = (ImageView) LayoutInflater.from(this).inflate(R.layout.refresh_action_view, null);

            // loadUser must run first because it stores the cover and avatar view references that
            // later redraws reuse.
            loadUser(mUser);
            loadProfile(mUser);
            SheetFloatingActionButton fabButton = (SheetFloatingActionButton) findViewById(R.id.fab_button);
            // The sheet is built even when the button is hidden, because onBackPressed always
            // queries mMaterialSheetFab.
            setupFab();
            if (!isMe()) {
                fabButton.setVisibility(View.GONE);
            }

            // Both registrations are undone in onDestroy; the receiver delivers results for the
            // ids kept in mRequestIds.
            UserCache.addListener(this);

            IntentFilter filter = new IntentFilter("com.qz.nearby.engine.sync.BROADCAST");
            LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, filter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mContactPhotoLoader.resume();
    }

    @Override
    public void onStop() {
        super.onStop();
        mContactPhotoLoader.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserCache.removeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The refresh item is captured here, so showRefreshAnimation has no effect until the menu
        // has been prepared once.
        mMenuRefresh = menu.findItem(R.id.menu_refresh);
        // Cover, avatar and edit items are owner-only and are hidden when viewing someone else.
        if (!isMe()) {
            MenuItem menuItem = menu.findItem(R.id.menu_pick_cover);
            menuItem.setVisible(false);
            menu.findItem(R.id.menu_pick_avatar).setVisible(false);
            menu.findItem(R.id.menu_edit_profile).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_refresh:
                onRefresh();
                break;

            case R.id.menu_pick_cover:
                changeCover();
                break;

            case R.id.menu_pick_avatar:
                changeAvatar();
                break;

            case R.id.menu_edit_profile:
                editProfile();
                break;
        }
        // The superclass is still called after a handled item, so ToolbarActivity can react to the
        // same selection.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open sheet first; only a second press leaves the screen.
        if (mMaterialSheetFab.isSheetVisible()) {
            mMaterialSheetFab.hideSheet();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are dropped. Request code 1 keeps the first picked path as the pending
        // cover before handing the whole list to the presenter, and code 2 passes the first path
        // on as a crop result.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<String> paths = data.getStringArrayListExtra("extra_pictures");
            switch (requestCode) {
                case 1:
                    // This must be set before the presenter is told, because refreshPicturesArea
                    // reads mCoverPath.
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
    public void onClick(View v) {
        // Each sheet item closes the sheet and then runs the same action as its menu counterpart.
        switch (v.getId()) {
            case R.id.fab_sheet_item_pick_cover:
                mMaterialSheetFab.hideSheet();
                changeCover();
                break;

            case R.id.fab_sheet_item_pick_avatar:
                mMaterialSheetFab.hideSheet();
                changeAvatar();
                break;

            case R.id.fab_sheet_item_edit_profile:
                mMaterialSheetFab.hideSheet();
                editProfile();
                break;

        }
    }

    /**
     * A null intent is ignored. Any exception from starting it, such as no app handling the
     * intent, is reported with a short toast instead of crashing.
     */
    private void navigateTo(Intent intent) {
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.app_not_available), Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void onRefresh() {
        loadUserData();
    }

    /**
     * The fetch result comes back through mServiceReceiver with key "user", which stops the
     * spinner and clears mLoading.
     */
    private void loadUserData() {
        LOGD(TAG, "loadUserData()");
        mLoading = true;
        showRefreshAnimation();
        mRequestIds.add(FakeService.getUser(this, mUser.id));
    }

    /**
     * Stores the cover and avatar view references that showCover and showPhoto use on every later
     * redraw.
     */
    private void loadUser(User user) {
        mCoverView = (ImageView) findViewById(R.id.cover);
        showCover(user.cover);

        mAvatorView = (ImageView) findViewById(R.id.profile_avatar);
        showPhoto();

        showDescription();
    }

    /**
     * The text is the translated label plus ": " and then either the description or the "empty"
     * string, when the description is null or blank. For a description of "hi" it reads label + ":
     * hi".
     */
    private void showDescription() {
        TextView description = (TextView) findViewById(R.id.profile_description);
        String d = getString(R.string.description) + ": ";
        if (TextUtils.isEmpty(mUser.description)) {
            description.setText(d + getString(R.string.empty));
        } else {
            description.setText(d + mUser.description);
        }
    }

    /**
     * The photo is loaded by user id through ContactPhotoLoader; the avatar key is only logged
     * here.
     */
    private void showPhoto() {
        LOGD(TAG, "showPhoto() : " + mUser.avatar);
        mContactPhotoLoader.loadPhoto(mAvatorView, mUser.id);
    }

    /**
     * The local variable shadows the field, and the source is chosen in three steps. A pending
     * picked cover wins when its path contains the key, e.g. field ".../cache/abc.jpg" with key
     * "abc.jpg". Next comes a file named by the key in the cache directory. Otherwise the download
     * path from Utils is used.
     */
    private void showCover(String path) {
        LOGD(TAG, "showCover() : "+path+", mCoverPath="+ mCoverPath);

        String mCoverPath;
        if (!TextUtils.isEmpty(this.mCoverPath) && this.mCoverPath.contains(path)) {
            LOGI(TAG, "showCover() : mCoverPath contain path, use local path");
            mCoverPath = this.mCoverPath;
        } else {
            File f = new File(getCacheDir() + "/" + path);
            if (f.isFile()) {
                mCoverPath = f.getAbsolutePath();
                LOGI(TAG, "showCover() : find local path: "+mCoverPath);
            } else {
                mCoverPath = Utils.getDownloadOriginPath(path);
            }
        }

        // Glide shows the default cover while loading and centre-crops the image into the header.
        Glide.with(this)
                .load(mCoverPath)
                .placeholder(R.drawable.contact_default_cover)
                .centerCrop()
                .into(mCoverView);
    }

    /**
     * Each contact handler does nothing when its field is empty and otherwise goes through
     * navigateTo.
     */
    private void clickMobilePhone() {
        if (!TextUtils.isEmpty(mUser.profile.mobilephone)) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts(SCHEME_TEL, mUser.profile.mobilephone, null));
            navigateTo(intent);
        }
    }

    private void clickPhone() {
        if (!TextUtils.isEmpty(mUser.profile.telephone)) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts(SCHEME_TEL, mUser.profile.telephone, null));
            navigateTo(intent);
        }
    }

    /**
     * This launches a fixed external component explicitly. The stored id is only checked for
     * presence and is not passed along.
     */
    private void clickWechat() {
        if (!TextUtils.isEmpty(mUser.profile.weixin)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.setComponent(componentName);
            navigateTo(intent);
        }
    }

    private void clickQQ() {
        if (!TextUtils.isEmpty(mUser.profile.qq)) {
            // The stored number is substituted into a custom-scheme URI and opened with
            // ACTION_VIEW.
            String uriStr = String.format("mqqwpa://im/chat?chat_type=wpa&uin=%s&version=1", mUser.profile.qq);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
            navigateTo(intent);
        }
    }

    private void clickEmail() {
        if (!TextUtils.isEmpty(mUser.profile.email)) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(SCHEME_MAILTO, mUser.profile.email, null));
            navigateTo(intent);
        }
    }

    private void clickHomepage() {
        if (!TextUtils.isEmpty(mUser.profile.url)) {
            String url = mUser.profile.url;
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            navigateTo(intent);
        }
    }

    /**
     * Binds seven rows; every row except weibo gets a click handler and the link colour.
     * updateUser calls this again, replacing the listeners.
     */
    private void loadProfile(User user) {
        View v = findViewById(R.id.profile_mobilephone);
        TextView valueView = bindItemView(v, getString(R.string.mobilephone), user.profile.mobilephone);
        valueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickMobilePhone();
            }
        });
        valueView.setTextColor(getResources().getColor(R.color.apple_blue));

        v = findViewById(R.id.profile_phone);
        valueView = bindItemView(v, getString(R.string.telephone), user.profile.telephone);
        valueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickPhone();
            }
        });
        valueView.setTextColor(getResources().getColor(R.color.apple_blue));

        v = findViewById(R.id.profile_wechat);
        valueView = bindItemView(v, getString(R.string.weixin), user.profile.weixin);
        valueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickWechat();
            }
        });
        valueView.setTextColor(getResources().getColor(R.color.apple_blue));

        v = findViewById(R.id.profile_qq);
        valueView = bindItemView(v, getString(R.string.qq), user.profile.qq);
        valueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickQQ();
            }
        });
        valueView.setTextColor(getResources().getColor(R.color.apple_blue));

        v = findViewById(R.id.profile_weibo);
        bindItemView(v, getString(R.string.weibo), user.profile.weibo);

        v = findViewById(R.id.profile_email);
        valueView = bindItemView(v, getString(R.string.email), user.profile.email);
        valueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickEmail();
            }
        });
        valueView.setTextColor(getResources().getColor(R.color.apple_blue));

        v = findViewById(R.id.profile_homepage);
        valueView = bindItemView(v, getString(R.string.url), user.profile.url);
        valueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickHomepage();
            }
        });
        valueView.setTextColor(getResources().getColor(R.color.apple_blue));
    }

    /**
     * Each row layout holds a key and a value TextView. The value view is returned so the caller
     * can attach a click action.
     */
    private TextView bindItemView(View item, String key, String value) {
        TextView textView = (TextView) item.findViewById(R.id.key);
        textView.setText(key);

        TextView textView1 = (TextView) item.findViewById(R.id.value);
        textView1.setText(value);
        return textView1;
    }

    /**
     * Links the button, sheet and overlay views with the card and accent colours, and routes the
     * three sheet items to onClick.
     */
    private void setupFab() {
        SheetFloatingActionButton fab = (SheetFloatingActionButton) findViewById(R.id.fab_button);
        View sheetView = findViewById(R.id.fab_sheet);
        View overlay = findViewById(R.id.overlay);
        int sheetColor = getResources().getColor(R.color.background_card);
        int fabColor = getResources().getColor(R.color.colorAccent);

        // Create material sheet FAB
        mMaterialSheetFab = new MaterialSheetFab<>(fab, sheetView, overlay,
                sheetColor, fabColor);

        mMaterialSheetFab.setEventListener(new MaterialSheetFabEventListener() {
            @Override
            public void onShowSheet() {
                // The current colour is saved before being overridden, so onHideSheet restores
                // whatever was in place.
                mStatusBarColor = getStatusBarColor();
                setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }

            @Override
            public void onHideSheet() {
                setStatusBarColor(mStatusBarColor);
            }
        });

        findViewById(R.id.fab_sheet_item_pick_cover).setOnClickListener(this);
        findViewById(R.id.fab_sheet_item_pick_avatar).setOnClickListener(this);
        findViewById(R.id.fab_sheet_item_edit_profile).setOnClickListener(this);
    }

    private void changeAvatar() {
        mPresenter.onClickCrop();
    }

    private void changeCover() {
        mPresenter.onClickGallery();
    }

    private void editProfile() {
        startEditUserActivity(mUser.id);
    }

    private void startEditUserActivity(long serverId) {
        Intent intent = new Intent();
        intent.setClass(this, UserActivity.class);
        intent.putExtra("user_server_id", serverId);
        startActivity(intent);
    }


    private void startLoginActivity() {
        LOGD(TAG, "startLoginActivity()");
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * The status bar colour API exists only from Lollipop onward; older versions report
     * transparent here, and setStatusBarColor does nothing.
     */
    private int getStatusBarColor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? getWindow().getStatusBarColor() : Color.TRANSPARENT;
    }

    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }


    /**
     * Compares the cached current user's id with the displayed user's id, and returns false when
     * nobody is logged in.
     */
    private boolean isMe() {
        boolean result = false;
        if (Utils.isLogin(this)) {
            User me = NearbyApplication.sUserCache.getMe(false);
            if (me.id == mUser.id) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Updates are applied only when no fetch is running and the id matches. mUser is replaced
     * immediately, and the redraw is posted to the UI thread.
     */
    @Override
    public void onUpdate(User updated) {
        LOGD(TAG, "onUpdate() : " + updated);
        if (mLoading) {
            LOGI(TAG, "onUpdate() : is loading now, ignore");
        } else if (updated.id != mUser.id) {
            LOGD(TAG, "onUpdate() : " + updated.id + ", it is not current display user");
        } else {
            mUser = updated;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUser();
                }
            });

        }
    }

    @Override
    public void navigateToGallery(int requestCode) {
        navigateToGallery(requestCode, null, true, false);
    }

    @Override
    public void navigateToGallery(int requestCode, List<String> initPaths, boolean isSingleChoice, boolean enableCrop) {
        Intent intent = new Intent(this, GalleryActivity.class);
        if (initPaths != null && !initPaths.isEmpty()) {
            ArrayList<String> data = new ArrayList<>(initPaths);
            intent.putStringArrayListExtra("extra_pictures", data);
        }
        intent.putExtra("extra_choice_mode", isSingleChoice ? 1 : 2);
        intent.putExtra("extra_crop_enable", enableCrop);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void navigateToGallery(int requestCode, boolean isSingleChoice, boolean enableCrop) {
        navigateToGallery(requestCode, null, isSingleChoice, enableCrop);
    }

    @Override
    public void navigateToDisplayPictureActivity(ArrayList<String> paths, int position) {

    }

    /**
     * The pending cover is resized to the configured upload size, and the new file's name becomes
     * the image key. That key is written to the database as the cover, then an upload of the user
     * row is started and the cache invalidated.
     */
    @Override
    public void refreshPicturesArea() {
        if (TextUtils.isEmpty(mCoverPath)) {
            LOGD(TAG, "refreshPicturesArea() : cover path is empty");
        } else {
            int w = getResources().getInteger(R.integer.upload_image_width);
            int h = getResources().getInteger(R.integer.upload_image_height);

            LOGD(TAG, "refreshPicturesArea() : origin path=" + mCoverPath);
            // mCoverPath now points at the resized file, so later showCover and serviceOk calls
            // display this local copy.
            mCoverPath = ImageUtils.createUploadImage(this, mCoverPath, w, h);
            showCover(mCoverPath);
            String imagekey = Utils.getFilename(mCoverPath);
            LOGD(TAG, "refreshPicturesArea() : " + mCoverPath + ", key=" + imagekey);

            // The row is addressed by the local database id, not the server id, and the same id
            // builds the upload URI below.
            DbUtils.updateAvatorAndCover(getContentResolver(), mUser.localDatabaseId, "", imagekey);
            Uri uri = ContentUris.withAppendedId(Columns.UserColumns.CONTENT_URI, mUser.localDatabaseId);
            mRequestIds.add(FakeService.uploadAvatarOrCover(this, uri));
            NearbyApplication.sUserCache.invalidateCache();
        }
    }


    @Override
    public void storeData(ArrayList<String> images) {

    }

    @Override
    public ArrayList<String> restoreData() {
        return null;
    }

    /**
     * Copies the picked file into the user photo folder under its filename key and redraws the
     * avatar. It then stores the key in preferences and the database, starts an upload and
     * invalidates the cache.
     */
    @Override
    public void updateAvatar(String path) {
        if (TextUtils.isEmpty(path)) {
            LOGD(TAG, "updateAvatar() : path is empty");
        } else {
            String imagekey = Utils.getFilename(path);
            LOGD(TAG, "updateAvatar() : " + path + ", key=" + imagekey);
            Utils.copy(new File(path), new File(ImageUtils.userPhotoFolder(this), imagekey));
            mUser.avatar = imagekey;
            // update view
            showPhoto();

            // save reference
            PreUtils.setAvatar(this, imagekey);

            DbUtils.updateAvatorAndCover(getContentResolver(), mUser.localDatabaseId, imagekey, "");
            Uri uri = ContentUris.withAppendedId(Columns.UserColumns.CONTENT_URI, mUser.localDatabaseId);
            mRequestIds.add(FakeService.uploadAvatarOrCover(this, uri));
            NearbyApplication.sUserCache.invalidateCache();
        }
    }

    /**
     * The rotation repeats until hideRefreshAnimation clears it; nothing happens before the menu
     * has been prepared.
     */
    private void showRefreshAnimation() {
        if (mMenuRefresh != null) {
            mRotation.setRepeatCount(Animation.INFINITE);
            mRefreshActionView.startAnimation(mRotation);
            mMenuRefresh.setActionView(mRefreshActionView);
        }
    }

    /**
     * invalidateOptionsMenu makes the menu prepare again, which recaptures mMenuRefresh with its
     * normal icon.
     */
    private void hideRefreshAnimation() {
        if (mMenuRefresh != null && mMenuRefresh.getActionView() != null) {
            mMenuRefresh.getActionView().clearAnimation();
            mMenuRefresh.setActionView(null);
            invalidateOptionsMenu();
        }
    }

    /**
     * Redraws title, avatar, cover, description and contact rows from mUser; it relies on the view
     * references set in loadUser.
     */
    private void updateUser() {
        if (mUser == null) {
            LOGE(TAG, "updateUser() : no user");
        } else {
            LOGD(TAG, "updateUser() : " + mUser);
            CollapsingToolbarLayout collapsingToolbar =
                    (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            collapsingToolbar.setTitle(mUser.displayName);

            showPhoto();
            showCover(mUser.cover);
            showDescription();
            loadProfile(mUser);
        }
    }

    /**
     * Only clears mLoading so cache updates apply again; the spinner is hidden separately by the
     * callers.
     */
    protected void stopRefresh() {
        LOGD(TAG, "stopRefresh()");
        mLoading = false;
    }

    /**
     * Only the user-fetch action is handled. It reloads the user from the cache and redraws, then
     * reapplies any local cover so a just-picked image stays visible.
     */
    private void serviceOk(Intent intent) {
        String action = intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
        LOGD(TAG, "serviceOk() : " + action);
        if (action.equals("com.qz.nearby.action.GET_USER")) {
            hideRefreshAnimation();
            stopRefresh();
            mUser = NearbyApplication.sUserCache.get(mUser.id, false);
            updateUser();
            showPhoto();
            if (!TextUtils.isEmpty(mCoverPath)) {
                showCover(mCoverPath);
            }
            Toast.makeText(this, getString(R.string.update_profile_successfully), Toast.LENGTH_SHORT).show();
        } else {
            LOGW(TAG, "not handle action=" + action);
        }
    }

    /**
     * The request id was already removed by the receiver, so a retry needs a new request.
     */
    private void serviceFailed(Intent intent) {
        String action = intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
        LOGD(TAG, "serviceFailed() : " + action);
        ErrorHandler.showError(this, intent);
        stopRefresh();
    }

    /**
     * Each broadcast must carry a key and a non-zero request_id, or the receiver throws. Only ids
     * recorded in mRequestIds are processed, and only key "user" is routed to the ok or failed
     * handlers.
     */
    private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String key = intent.getStringExtra("com.qz.nearby.engine.sync.KEY");
            if (TextUtils.isEmpty(key)) {
                throw new IllegalStateException("no key");
            }
            LOGD(TAG, "key=" + key);

            final String status = intent.getStringExtra("com.qz.nearby.engine.sync.STATUS");
            final String action = intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
            LOGD(TAG, "onReceive() : key=" + key + ", action=" + action + ", status=" + status);

            Long requestId = intent.getLongExtra("request_id", 0L);
            if (requestId == 0L) {
                throw new IllegalStateException("no request id");
            }
            if (!mRequestIds.contains(requestId)) {
                LOGW(TAG, "request id=" + requestId + ", not contain");
                return;
            }
            mRequestIds.remove(requestId);
            if (key.equals("user")) {
                if (status.equals("service_status_ok")) {
                    serviceOk(intent);
                } else if (status.equals("service_status_failed")) {
                    hideRefreshAnimation();
                    serviceFailed(intent);
                } else {
                    LOGE(TAG, "unknown status=" + status);
                }
            } else {
                LOGW(TAG, "unknown key=" + key);
            }
        }
    };
}
