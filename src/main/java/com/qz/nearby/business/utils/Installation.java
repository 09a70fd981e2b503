/*
 * Gives each installation a stable id: the first call writes a dash-free random UUID to a file in
 * the files folder, and the value read back is cached in sId for the rest of the process.
 */
package com.qz.nearby.business.utils;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * A random id made once per installation and kept in a file of the app's files folder.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sId;

    public static synchronized String id(Context context) {
        if (sId == null) {
            File file = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!file.exists()) {
                    FileUtils.writeStringToFile(file, UUID.randomUUID().toString().replace("-", ""), "UTF-8");
                }
                // Reads the file back even right after writing it, trimmed, so an id already on
                // disk always wins.
                sId = FileUtils.readFileToString(file, "UTF-8").trim();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sId;
    }
}
