/*
 * Holds a data format string and an array of data file names, with two fixed index constants.
 */
package com.qz.nearby.business.data;

public class DataManifest {
    public static final int INDEX_BANNAR = 0;
    public static final int INDEX_SUPERMARKET = 1;
    public String format;
    public String[] dataFiles;
}
