package com.qz.nearby.business.mvp.model.impl;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.qz.nearby.business.utils.FolderEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's pictures: grouped by folder, and new camera pictures added to the media store.
 */
public class GalleryModelImpl {
    private final Context mContext;

    public GalleryModelImpl(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * An "all pictures" entry first, then one entry a folder in the order the folders first
     * appear. Each entry's cover is its first path.
     */
    public List<FolderEntry> groupByFolder(List<String> paths, String allLabel) {
        List<FolderEntry> result = new ArrayList<>();
        if (paths.isEmpty()) {
            return result;
        }
        result.add(new FolderEntry(null, allLabel, paths.get(0), paths.size()));
        Map<File, FolderEntry> folders = new LinkedHashMap<>();
        for (String path : paths) {
            File folder = new File(path).getParentFile();
            FolderEntry entry = folders.get(folder);
            if (entry == null) {
                entry = new FolderEntry(folder, folder == null ? "" : folder.getName(), path, 0);
                folders.put(folder, entry);
            }
            entry.count++;
        }
        result.addAll(folders.values());
        return result;
    }

    public void addToMediaStore(String path) {
        MediaScannerConnection.scanFile(mContext, new String[] {path}, null, null);
    }
}
