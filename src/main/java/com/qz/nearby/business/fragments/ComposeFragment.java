/*
 * Base fragment for composing a Pubsub post. It collects the user's location from
 * GaodeLocationTrackAgent, media paths through MainPresenter and the gallery, and tag names.
 * send() validates the post, saves it through DbUtils, and asks FakeService to post the saved row.
 * Optional social shares follow. handleBackPressed() decides whether to offer saving as a draft or
 * deleting. Subclasses fill mPubsub from their views in assembleData() and react to location fixes
 * in locationUpdated(); both are empty here, and both send and handleBackPressed call assembleData
 * first. mMedia is the list shared with the presenter through restoreData.
 */
package com.qz.nearby.business.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.qz.nearby.api.types.Geo;
import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.api.types.Tag;
import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.GalleryActivity;
import com.qz.nearby.business.data.ComposeExtra;
import com.qz.nearby.business.location.GaodeLocationTrackAgent;
import com.qz.nearby.business.mvp.presenter.MainPresenter;
import com.qz.nearby.business.mvp.view.IMainView;
import com.qz.nearby.business.utils.DataCache;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.GeoUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PhoneModelNameManager;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.widgets.NineImagesPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;
import static com.qz.nearby.business.utils.Utils.dumpList;

public class ComposeFragment extends Fragment implements IMainView {
    private final static String TAG = LogUtils.makeLogTag(ComposeFragment.class);

    /**
     * mPubsub is the post being built; it is created fresh in onCreate. mDraftPubsub, when not
     * null, is the saved draft being edited and is the baseline for change checks; this class
     * reads it but never sets it.
     */
    protected Pubsub mPubsub;
    protected Pubsub mDraftPubsub;

    protected Context mContext;

    protected ArrayList<String> mMedia;
    /**
     * Negative values mean the text is over its limit by that many characters; validData refuses
     * to send while it is below zero.
     */
    protected int mExceedNumber;
    protected NineImagesPanel mMediaContainer;

    /**
     * Raw tag names entered by the user; getCustomTags turns them into Tag objects.
     */
    protected String[] mAddTags;

    protected FakeService mService;

    protected GaodeLocationTrackAgent mLocationTrack;
    protected MainPresenter mPresenter;

    /**
     * All three share flags start false in onCreate and are read only by share() after a
     * successful send.
     */
    protected boolean mShareWeixin;
    protected boolean mShareQzone;
    protected boolean mShareWeibo;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // ShareSDK is started whenever the fragment attaches; onDetach stops it with the same
        // context.
        ShareSDK.initSDK(mContext);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The SDK is stopped before mContext is cleared because stopSDK needs the context.
        ShareSDK.stopSDK(mContext);
        mContext = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        ShareSDK.initSDK(getActivity());

        mPubsub = new Pubsub();
        // The post is attributed to the current user from the application-wide user cache.
        mPubsub.publisher = NearbyApplication.sUserCache.getMe(false);
        // mLocationReceivedListener is a field initializer, so it already exists when onCreate
        // runs and can be passed here.
        mLocationTrack = new GaodeLocationTrackAgent(getActivity(), mLocationReceivedListener);
        mService = new FakeService();

        mMedia = new ArrayList<>();
        mExceedNumber = 0;
        mPresenter = new MainPresenter(this);
        // The presenter is told about creation so it can set up its state against this view.
        mPresenter.onCreate();

        mShareWeixin = false;
        mShareQzone = false;
        mShareWeibo = false;
    }

    @Override
    public void onResume() {
        LOGD(TAG, "onResume()");

        super.onResume();

        //
        // obtain user's current location if it is not obtained
        //

        if (mPubsub.source == null || !mPubsub.source.hasAddress()) {
            // Only when there is no address yet, the agent's current fix is taken; if it returns
            // null, the post waits for onLocationChanged to supply a source.
            mPubsub.source = mLocationTrack.getLocation();
            if (mPubsub.source != null) {
                LOGD(TAG, "onResume() : " + mPubsub.source);
                locationUpdated(mPubsub.source);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the location agent so it stops delivering fixes after the fragment is gone.
        mLocationTrack.destroy();
    }

    /**
     * Hook for subclasses to copy the form fields into mPubsub; the base class only logs.
     */
    protected void assembleData() {
        LOGD(TAG, "assembleData()");
    }

    /**
     * Called with each new source location, from onResume and from the location listener.
     */
    protected void locationUpdated(Geo geo) {
    }

    /**
     * Returns true only if validation passes. The order matters: the post is saved first, and the
     * returned Uri is what FakeService posts in the background. Media cache invalidation happens
     * after the save, and sharing runs last so it uses the summary after the tail has been
     * stripped.
     */
    public boolean send() {
        boolean sent = false;

        assembleData();

        boolean ret = validData();
        if (!ret) {
            LOGE(TAG, "assemble data failed");
            return sent;
        }

        //
        // assemble spot
        //

        mPubsub.dest = mPubsub.source.clone();
        // dest is a clone of source, so setting the range from preferences leaves the source
        // location unchanged.
        mPubsub.dest.range = PreUtils.getLocationScope(getActivity());

        //
        // assemble tail
        //

        String tail = "";
        // An inline tail marker is cut out of the summary. For example, "hello$tail=abc$" gives
        // start 11 and end 14, so tail becomes "abc" and the summary becomes "hello".
        if (mPubsub.summary.contains("$tail=")) {
            int start = mPubsub.summary.indexOf("$tail=") + "$tail=".length();
            int end = mPubsub.summary.indexOf("$", start);
            // A marker at the very start of the summary gives start == 6, which fails this test;
            // the summary is then left as is and the phone name tail below is used.
            if (start > "$tail=".length() && end != -1) {
                tail = mPubsub.summary.substring(start, end);
                mPubsub.summary = mPubsub.summary.substring(0, mPubsub.summary.indexOf("$tail="));
            }
        }
        if (TextUtils.isEmpty(tail)) {
            // Without an explicit tail, the device model is mapped to a display name and used as
            // the tail.
            tail = PhoneModelNameManager.phoneName(getActivity(), Build.MODEL);
        }
        mPubsub.tail = tail;
        // Sending sets type 2, while saveAsDraft sets type 1 on the same object.
        mPubsub.type = 2;

        LOGD(TAG, "send() : [before] -> " + mPubsub);

        //
        // save to database
        //

        Uri uri = DbUtils.savePubsub(getActivity().getContentResolver(), mPubsub, false);
        // Runs after the save so the media cache is dropped only once the new media paths are in
        // the database.
        notifyMediaChanged();

        //
        // request service to send
        //

        FakeService.postPubsub(getActivity(), uri);

        Toast.makeText(getActivity(), R.string.sending_background_please_wait,
                       Toast.LENGTH_SHORT).show();

        // Each selected platform is shared to separately; share failures only log and do not
        // change the true result.
        share();

        sent = true;

        return sent;
    }

    /**
     * Returns an empty array rather than null when there is no media, so callers can iterate
     * without a null check.
     */
    protected String[] buildMedia() {
        String[] result;

        if (mMedia.size() <= 0) {
            LOGD(TAG, "buildMedia() : no meida");
            result = new String[0];
        } else {
            String[] media = new String[mMedia.size()];
            result = mMedia.toArray(media);
            LOGD(TAG, "buildMedia() : " + TextUtils.join(", ", mMedia));
        }

        return result;
    }

    /**
     * Returns null when the source has no address, when no tags were entered, or when every
     * entered tag is a geo tag already covered by the location. Otherwise it returns one Tag per
     * remaining name, with a path built from the source location.
     */
    protected Tag[] getCustomTags() {
        Tag[] tags = null;

        if (mPubsub.source == null || !mPubsub.source.hasAddress()) {
            LOGE(TAG, "getCustomTags() : no source");
            return tags;
        }

        if (mAddTags == null || mAddTags.length <= 0) {
            return tags;
        }

        // if geo tag exists, we ignore it
        mAddTags = GeoUtils.removeGeoTag(mPubsub.source, mAddTags);
        // removeGeoTag also overwrites mAddTags, so geo tags are gone from the field as well as
        // from the result.
        if (mAddTags.length <= 0) {
            return tags;
        }

        tags = new Tag[mAddTags.length];
        for (int i = 0; i < tags.length; ++ i) {
            tags[i] = new Tag();
            tags[i].name = mAddTags[i];
            tags[i].path = GeoUtils.buildTagPath(mPubsub.source, mAddTags[i]);
            // Every tag built here gets tagType 1.
            tags[i].tagType = 1;
        }

        return tags;
    }

    /**
     * Yes saves mPubsub as a draft and leaves; No leaves without saving. Either way the activity
     * finishes.
     */
    private void showSaveDialog(String title, String message) {
        YesOrNoDialogFragment df = YesOrNoDialogFragment.newInstance();
        df.setValue(title, message);
        df.setListener(new YesOrNoDialogFragment.OnYesOrNoDialogFragmentClickListener() {
            @Override
            public void onYes() {
                saveAsDraft();
                quit();
            }

            @Override
            public void onNo() {
                quit();
            }
        });
        df.show(getFragmentManager(), "compose");
    }

    /**
     * Returns true when a dialog was shown, so the caller should not finish yet. Returns false
     * when there is nothing to save or delete, letting normal back handling run. For an edited
     * draft: changed and non-empty asks to save, changed and empty offers to delete the stored
     * row, and unchanged returns false. For a new post: non-empty asks to save, and empty returns
     * false.
     */
    public boolean handleBackPressed() {
        boolean handled = true;

        assembleData();

        if (mDraftPubsub != null) {
            if (DataCache.pubsubChanged(mDraftPubsub, mPubsub)) {
                if (!isEmpty()) {
                    showSaveDialog(getString(R.string.app_name),
                                   getString(R.string.save_changes));
                } else {
                    // remove the record
                    YesOrNoDialogFragment df = YesOrNoDialogFragment.newInstance();
                    df.setValue(getString(R.string.app_name),
                                getString(R.string.remove_pubsub));
                    df.setListener(new YesOrNoDialogFragment.OnYesOrNoDialogFragmentClickListener() {
                        @Override
                        public void onYes() {
                            // Deletes the stored draft by its local database id, so an emptied
                            // draft does not stay behind as a blank record.
                            DbUtils.deletePubsub(getActivity().getContentResolver(),
                                                 mPubsub.localDatabaseId);
                            quit();
                        }

                        @Override
                        public void onNo() {
                            quit();
                        }
                    });
                    df.show(getFragmentManager(), "compose");
                }
            } else {
                handled = false;
            }
        } else {
            if (!isEmpty()) {
                showSaveDialog(getString(R.string.app_name),
                               getString(R.string.save_changes));
            } else {
                handled = false;
            }
        }

        return handled;
    }

    private void saveAsDraft() {
        LOGD(TAG, "saveAsDraft()");
        ContentValues cv = new ContentValues();
        cv.put("type", 1);
        // type 1 marks the row as a draft, in contrast to the 2 set by send; the save happens
        // before the media cache check for the same reason as in send.
        mPubsub.type = 1;
        DbUtils.savePubsub(getActivity().getContentResolver(), mPubsub, false);
        notifyMediaChanged();
    }

    private void notifyMediaChanged() {
        // The media cache is invalidated only when editing an existing draft whose media differ
        // from the saved copy; new posts never invalidate it.
        if (mDraftPubsub != null && DataCache.isMediaChanged(mDraftPubsub, mPubsub)) {
            NearbyApplication.sDataCache.invalidateMediaCache();
        }
    }

    /**
     * Checks run in order and stop at the first failure, which shows its own toast: missing
     * summary, missing location, a location without an address, then text length. For example,
     * mExceedNumber of -5 shows a message with 5.
     */
    protected boolean validData() {
        boolean valid = false;
        if (TextUtils.isEmpty(mPubsub.summary)) {
            Toast.makeText(getActivity(), R.string.input_summary, Toast.LENGTH_SHORT).show();
        } else if (!mPubsub.hasSource()) {
            Toast.makeText(getActivity(), R.string.help_get_location_failed,
                           Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mPubsub.source.address)) {
            Toast.makeText(getActivity(), getString(R.string.help_no_address),
                           Toast.LENGTH_LONG).show();
        } else if (mExceedNumber < 0) {
            Toast.makeText(getActivity(),
                           getString(R.string.help_exceed_number, Math.abs(mExceedNumber)),
                           Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * A post counts as empty only when it has no summary, no media and no tags; tags alone are
     * enough to keep it.
     */
    protected boolean isEmpty() {
        boolean empty = false;
        if (TextUtils.isEmpty(mPubsub.summary) && !mPubsub.hasMedia()) {
            if (mPubsub.hasTags()) {
                LOGD(TAG, "isEmpty() : has tag");
            } else {
                empty = true;
            }
        }

        return empty;
    }

    @Override
    public void navigateToGallery(int requestCode) {
        // Both short overloads pass null initial paths, so the gallery opens with no preselected
        // pictures.
        navigateToGallery(requestCode, null, false, false);
    }

    @Override
    public void navigateToGallery(int requestCode, boolean isSingleChoice, boolean enableCrop) {
        navigateToGallery(requestCode, null, isSingleChoice, enableCrop);
    }

    @Override
    public void navigateToGallery(int requestCode, List<String> initPaths,
                                  boolean isSingleChoice, boolean enableCrop) {
        Intent intent = new Intent(getActivity(), GalleryActivity.class);

        if (null != initPaths && !initPaths.isEmpty()) {
            // The extra is set only for a non-empty list and is copied into an ArrayList because
            // putStringArrayListExtra needs that type.
            ArrayList<String> data = new ArrayList<>(initPaths);
            intent.putStringArrayListExtra("extra_pictures", data);
        }

        // 1 = single choice, 2 = multiple choice
        intent.putExtra("extra_choice_mode", isSingleChoice ? 1 : 2);
        intent.putExtra("extra_crop_enable", enableCrop);
        // The picked result returns through this fragment's onActivityResult with the same
        // requestCode.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void navigateToDisplayPictureActivity(ArrayList<String> paths, int position) {
    }

    @Override
    public void refreshPicturesArea() {
        LOGD(TAG, "refreshPicturesArea()");
        dumpList(mMedia);
        // The picture panel is refilled from mMedia, the same list the presenter reaches through
        // restoreData.
        mMediaContainer.addImages(mMedia);
    }

    @Override
    public void storeData(ArrayList<String> images) {
        LOGI(TAG, "storeData() : not used");
    }

    @Override
    public ArrayList<String> restoreData() {
        LOGD(TAG, "restoreData()");
        // Returns the live list rather than a copy, so changes the presenter makes to it show up
        // in mMedia directly.
        return mMedia;
    }

    @Override
    public void updateAvatar(String path) {
    }

    protected void quit() {
        LOGD(TAG, "quit");
        // Leaving the composer means finishing the host activity; both dialog buttons end here.
        getActivity().finish();
    }

    /**
     * Share results are only logged; they never reach the user or change the post.
     */
    private PlatformActionListener mPlatformActionListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            LOGD(TAG, "share " + platform.getName() + " ok");
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            LOGD(TAG, "share " + platform.getName() + " error");
        }

        @Override
        public void onCancel(Platform platform, int i) {
            LOGD(TAG, "share " + platform.getName() + " cancel");
        }
    };


    /**
     * The Moments share sends text only, built from the summary, with no image.
     */
    private void sharePengyouQuan() {
        OnekeyShare oks = new OnekeyShare();
        oks.setPlatform(WechatMoments.NAME);
        oks.setText(ComposeExtra.buildShareSummary(getActivity(), mPubsub.summary));
        oks.setTitle(getString(R.string.app_name));
        // Silent mode hands the content straight to the platform instead of showing an edit screen
        // first.
        oks.setSilent(true);
        oks.show(mContext);
    }

    private void shareQzone() {
        OnekeyShare oks = new OnekeyShare();
        oks.setPlatform(QZone.NAME);
        oks.setTitle(getString(R.string.app_name));
        oks.setTitleUrl("http://203.0.113.41/wordpress/2015/07/24/hello-world/");
        oks.setText(ComposeExtra.buildShareSummary(getActivity(), mPubsub.summary));
        // Only the first media link is attached as the image, and only when the post has media
        // links.
        if (mPubsub.mediaLinks != null && mPubsub.mediaLinks.length > 0) {
            oks.setImagePath(mPubsub.mediaLinks[0]);
        }

        oks.setSilent(true);
        oks.show(mContext);
    }

    private void shareWeibo() {
        OnekeyShare oks = new OnekeyShare();
        oks.setPlatform(SinaWeibo.NAME);
        oks.setTitle(getString(R.string.app_name));
        oks.setText(ComposeExtra.buildShareSummary(getActivity(), mPubsub.summary));
        if (mPubsub.mediaLinks != null && mPubsub.mediaLinks.length > 0) {
            oks.setImagePath(mPubsub.mediaLinks[0]);
        }
        oks.setSilent(true);
        oks.show(mContext);
    }

    /**
     * The flags are checked independently, so one send can trigger zero to three shares, in this
     * fixed order.
     */
    private void share() {
        if (mShareWeixin) {
            sharePengyouQuan();
        }

        if (mShareQzone) {
            shareQzone();
        }

        if (mShareWeibo) {
            shareWeibo();
        }
    }

    /**
     * Each fix replaces the source outright, even one that already has an address, and then the
     * subclass hook runs.
     */
    private GaodeLocationTrackAgent.OnLocationChangedListener mLocationReceivedListener = new GaodeLocationTrackAgent.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Geo location) {
            mPubsub.source = location;
            LOGD(TAG, "onReceiveLocation() : " + mPubsub.source);
            locationUpdated(mPubsub.source);
        }
    };

}
