package com.qz.nearby.business.mvp.view;

import android.net.Uri;

import com.qz.nearby.business.utils.FolderEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture picker screen.
 */
public interface IGalleryView {
    /** Runs on the UI thread. */
    void post(Runnable runnable);

    /** Loads the pictures of the folder (all pictures when entry or its folder is null). */
    void loadData(Uri uri, FolderEntry entry);

    /** Loads every picture path, for the folder list. */
    void loadSpinner(Uri uri);

    void showLimitMessage();

    void displayPicture(ArrayList<String> images);

    /** Returns the single path when given, otherwise the picked pictures, to the caller. */
    void backToParentActivity(String path);

    void openCamera(int requestCode);

    void navigateToCropActivity(String originPath, int requestCode);

    void updateSpinnerAdapter(List<FolderEntry> folders);

    void updateChoiceText(int checkedCount, int maxCount);
}
