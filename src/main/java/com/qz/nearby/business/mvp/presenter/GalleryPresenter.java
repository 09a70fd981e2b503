/*
 * Connects IGalleryView with GalleryModelImpl. onCreate asks the view to load the folder spinner
 * and the pictures from external images. The view hands the picture paths back to
 * onSpinnerDataReady, where they are grouped into folders for the spinner. Camera results run from
 * onClickCamera through onFinishTakePictureFromCamera, then either to crop with REQUEST_CROP and
 * onFinishCropPicture, or straight to backToParentActivity.
 */
package com.qz.nearby.business.mvp.presenter;

import android.net.Uri;
import android.provider.MediaStore;

import com.qz.nearby.business.mvp.model.impl.GalleryModelImpl;
import com.qz.nearby.business.mvp.view.IGalleryView;
import com.qz.nearby.business.utils.FolderEntry;
import com.qz.nearby.business.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture picker: folders, picking, camera (request code 1) and crop (request code 2).
 */
public class GalleryPresenter {
    private static final String TAG = LogUtils.makeLogTag(GalleryPresenter.class);

    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_CROP = 2;

    private static final Uri IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    private final IGalleryView mView;
    private final GalleryModelImpl mModel;
    private final String mAllImagesLabel;

    public GalleryPresenter(IGalleryView view, GalleryModelImpl model, String allImagesLabel) {
        mView = view;
        mModel = model;
        mAllImagesLabel = allImagesLabel;
    }

    public void onCreate() {
        mView.loadSpinner(IMAGES_URI);
        // The first load passes a null entry; onChangeFolder later passes the chosen folder's
        // entry.
        mView.loadData(IMAGES_URI, null);
    }

    public void onChangeFolder(FolderEntry entry) {
        mView.loadData(IMAGES_URI, entry);
    }

    /** Groups the paths by folder off the UI thread and hands the entries to the spinner. */
    public void onSpinnerDataReady(final List<String> paths) {
        // Each call starts a new thread. mView.post brings the result back, so
        // updateSpinnerAdapter runs through the view.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<FolderEntry> folders = mModel.groupByFolder(paths, mAllImagesLabel);
                LogUtils.LOGD(TAG, "onSpinnerDataReady() : folders=" + folders.size());
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        mView.updateSpinnerAdapter(folders);
                    }
                });
            }
        }).start();
    }

    public void onClickOk() {
        // This passes null rather than a path, unlike the camera and crop results.
        mView.backToParentActivity(null);
    }

    public void onClickCrop(String path, int requestCode) {
        // The caller chooses the request code here, while the camera flow always uses
        // REQUEST_CROP.
        mView.navigateToCropActivity(path, requestCode);
    }

    public void onCheckedTooMuchPictures() {
        mView.showLimitMessage();
    }

    /** A camera picture is cropped first when one picture is wanted with crop, else returned. */
    public void onFinishTakePictureFromCamera(String path, boolean isSingleMode, boolean cropEnable) {
        // The picture is added to the media store before any crop or return.
        mModel.addToMediaStore(path);
        // For example, single mode with crop enabled goes to crop, while multi mode or crop
        // disabled returns the path directly.
        if (isSingleMode && cropEnable) {
            mView.navigateToCropActivity(path, REQUEST_CROP);
        } else {
            mView.backToParentActivity(path);
        }
    }

    public void onFinishCropPicture(String path) {
        mView.backToParentActivity(path);
    }

    public void onClickPicture(ArrayList<String> paths) {
        mView.displayPicture(paths);
    }

    public void onClickCamera() {
        mView.openCamera(REQUEST_CAMERA);
    }
}
