/*
 * Builds log tags and passes each level's message unchanged to android.util.Log; makeLogTag is the
 * only method that changes anything, by prefixing and cutting the tag.
 */
package com.qz.nearby.business.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. Tags made by makeLogTag carry the app prefix and are cut to
 * the 23 characters Log accepts.
 */
public class LogUtils {
    private static final String LOG_PREFIX = "qz_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    public static String makeLogTag(Class<?> cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        // Example: the three-character prefix plus a 21-letter class name gives 24 characters,
        // which is cut to the first 23.
        if (tag.length() > MAX_LOG_TAG_LENGTH) {
            return tag.substring(0, MAX_LOG_TAG_LENGTH);
        }
        return tag;
    }

    public static void LOGD(final String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGV(final String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGI(final String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGW(final String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Passes the throwable on so Log prints its stack trace after the message.
     */
    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
