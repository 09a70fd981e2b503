package com.qz.nearby.business.mvp.presenter;

import com.qz.nearby.business.mvp.view.IMainView;
import com.qz.nearby.business.utils.LogUtils;

import java.util.List;

/**
 * Picture picking for the compose and profile screens. Request code 1 picks pictures (a post's
 * pictures or a cover), request code 2 picks and crops one picture (an avatar); the views read
 * the results under the same codes.
 */
public class MainPresenter {
    private static final String TAG = LogUtils.makeLogTag(MainPresenter.class);

    public static final int REQUEST_PICK_PICTURES = 1;
    public static final int REQUEST_CROP_PICTURE = 2;

    private final IMainView mView;

    public MainPresenter(IMainView view) {
        mView = view;
    }

    public void onCreate() {
        LogUtils.LOGD(TAG, "onCreate()");
    }

    /** Picks more pictures for a post, starting from the ones already picked. */
    public void onClickAddMore() {
        mView.navigateToGallery(REQUEST_PICK_PICTURES, mView.restoreData(), false, false);
    }

    /** Picks one picture as cover. */
    public void onClickGallery() {
        mView.navigateToGallery(REQUEST_PICK_PICTURES, true, false);
    }

    /** Picks one picture and crops it as avatar. */
    public void onClickCrop() {
        mView.navigateToGallery(REQUEST_CROP_PICTURE, true, true);
    }

    public void onFinishPickPictures(List<String> paths) {
        LogUtils.LOGD(TAG, "onFinishPickPictures() : " + (paths == null ? 0 : paths.size()));
        mView.refreshPicturesArea();
    }

    public void onFinishCrop(String path) {
        mView.updateAvatar(path);
    }

    /**
     * The picture panel and the view's list have already dropped the picture, so nothing is
     * removed here again.
     */
    public void removeImage(int position) {
        LogUtils.LOGD(TAG, "removeImage() : " + position + ", left=" + mView.restoreData());
    }
}
