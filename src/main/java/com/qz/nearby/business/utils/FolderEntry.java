package com.qz.nearby.business.utils;

import java.io.File;

/**
 * One picture folder of the gallery's folder list: its newest picture as cover and its picture
 * count. A null folder stands for all pictures.
 */
public class FolderEntry {
    public File folder;
    public String cover;
    public String name;
    public int count;

    public FolderEntry(File folder, String name, String cover, int count) {
        this.folder = folder;
        this.name = name;
        this.cover = cover;
        this.count = count;
    }
}
