package com.qz.nearby.business.mvp.view;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that picks pictures in GalleryActivity: pictures for a post, a cover or an avatar.
 */
public interface IMainView {
    void navigateToGallery(int requestCode);

    void navigateToGallery(int requestCode, boolean isSingleChoice, boolean enableCrop);

    void navigateToGallery(int requestCode, List<String> initPaths, boolean isSingleChoice, boolean enableCrop);

    void navigateToDisplayPictureActivity(ArrayList<String> paths, int position);

    /** Shows the pictures just picked. */
    void refreshPicturesArea();

    void storeData(ArrayList<String> images);

    /** The pictures picked so far. */
    ArrayList<String> restoreData();

    /** Takes the cropped picture as the new avatar. */
    void updateAvatar(String path);
}
