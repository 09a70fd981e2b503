/*
 * Reads and writes the app's settings and cached state in the default SharedPreferences of the
 * given Context. Most of it is a static getter and setter pair per key, where each setter opens an
 * editor, puts its value and commits synchronously, and each getter returns a fixed default when
 * the key is absent. A few methods combine keys: setGeo and getGeo move a whole Geo across several
 * keys, isDisturb compares the four stored quiet-hour bounds with the current clock, updateManual
 * stores the installed version code, and setNewVersion and getNewVersion encode a VersionInfo as a
 * set of "key=value" strings.
 */
package com.qz.nearby.business.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.qz.nearby.api.types.Geo;
import com.qz.nearby.api.types.VersionInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class PreUtils {
    /**
     * Log tag used by the debug lines in updateManual and isDisturb.
     */
    private static final String TAG = LogUtils.makeLogTag(PreUtils.class);

    // shared preference names
    public static final String PRE_LATITUDE = "latitude";
    public static final String PRE_LONGITUDE = "longitude";
    public static final String PRE_LATEST_GET_LOCATION_TIME = "latest_get_location_time";
    public static final String PRE_LOCATION_ENCODING = "location_encoding";
    public static final String PRE_MY_SERVER_ID = "my_server_id";
    public static final String PRE_AVATAR = "avatar";
    public static final String PRE_COUNTRY = "country";
    public static final String PRE_PROVINCE = "province";
    public static final String PRE_CITY = "city";
    public static final String PRE_DISTRICT = "district";
    public static final String PRE_STREET = "street";
    public static final String PRE_ADDRESS = "address";
    public static final String PRE_SHOW_PUBSUB_NEARBY_TIP = "show_pubsub_nearby_tip";
    public static final String PRE_SHOW_PUBSUB_TAG_TIP = "show_pubsub_tag_tip";
    public static final String SHOW_WELCOME = "show_welcome";
    public static final String SHOW_MANUAL_PUBSUB = "show_manual_pubsub";
    public static final String SHOW_MANUAL_COMPOSE = "show_manual_compose";
    public static final String SHOW_MANUAL_PUBSUB_ITEM = "show_manual_pubsub_item";
    public static final String PRE_LOCATION_SCOPE = "location_scope";
    public static final String PRE_LOGIN_ACCOUNT = "login_account";
    public static final String PRE_ENABLE_SOUND_NOTIFICATION = "sound_notification";
    public static final String PRE_ENABLE_VIBRATE_NOTIFICATION = "vibrate_notification";
    public static final String PRE_DO_NOT_DISTURB = "do_not_disturb";
    public static final String PRE_DO_NOT_DISTURB_START_HOUR = "do_not_disturb_start_hour";
    public static final String PRE_DO_NOT_DISTURB_START_MINUTE = "do_not_disturb_start_minute";
    public static final String PRE_DO_NOT_DISTURB_END_HOUR = "do_not_disturb_end_hour";
    public static final String PRE_DO_NOT_DISTURB_END_MINUTE = "do_not_disturb_end_minute";
    public static final String PRE_VERSION_CHECK_TIMESTAMP = "version_check_timestamp";
    public static final String PREF_VERSION_CODE = "version_code";
    public static final String PREF_PUBSUB_SHOW_NOTIFICATION = "pref_pubsub_show_notification";
    public static final String FIRST_SEND_PUBSUB_MESSAGE = "first_send_pubsub_message";
    public static final String PRE_SCREEN_ORIENTATION = "screen_orientation"; // 屏幕方向：竖屏1, 横屏2
    public static final String PREF_ACCESS_TOKEN = "access_token";
    public static final String NEARBY_LAST_UPDATE_TIME = "nearby_last_update_time";
    public static final String SETTING_FONT_SIZE = "setting_font_size";
    public static final String SETTING_AUTO_DONWLOAD_APK = "setting_auto_download_apk"; // 是否自动下载新版本, 默认自动下载
    /**
     * Holds a string set rather than a single value; see setNewVersion for its entry format.
     */
    public static final String PRE_NEW_VERSION = "new_version";
    public static final String PRE_COMPOSE_LAST_CONTACT = "pre_compose_last_contact";
    public static final String PRE_COMPOSE_LAST_ADDRESS = "pre_compose_last_address";
    public static final String PRE_COMPOSE_LAST_MONEY = "pre_compose_last_money";
    public static final String PRE_BANNER_VERSION = "banner_version";
    public static final String PRE_SUPERMARKET_VERSION = "supermarket_version";

    /**
     * All fields go through one editor and one commit, so they are saved as one batch. Coordinates
     * are stored as text from Double.toString so that getGeo can read them back with
     * Double.valueOf without losing precision.
     */
    public static void setGeo(Context ctx, Geo geo, long create_timestamp) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PRE_LATITUDE, Double.toString(geo.latitude));
        editor.putString(PRE_LONGITUDE, Double.toString(geo.longitude));
        editor.putString(PRE_COUNTRY, geo.country);
        editor.putString(PRE_PROVINCE, geo.province);
        editor.putString(PRE_CITY, geo.city);
        editor.putString(PRE_DISTRICT, geo.district);
        editor.putString(PRE_STREET, geo.street);
        editor.putString(PRE_ADDRESS, geo.address);
        editor.putInt(PRE_LOCATION_ENCODING, geo.encoding);
        // This timestamp is what getLatestGetLocationTime returns, letting callers judge how old
        // the cached position is.
        editor.putLong(PRE_LATEST_GET_LOCATION_TIME, create_timestamp);
        editor.commit();
    }

    /**
     * Returns null unless both latitude and longitude are stored as non-empty strings. For
     * example, a stored latitude "31.2" with no longitude yields null, not a Geo with a zero
     * longitude. The Geo allocated up front is discarded in those cases.
     */
    public static Geo getGeo(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        Geo geo = new Geo();
        String latitude = pref.getString(PRE_LATITUDE, "");
        if (TextUtils.isEmpty(latitude)) {
            geo = null;
        } else {
            geo.latitude = Double.valueOf(latitude);
            String longitude = pref.getString(PRE_LONGITUDE, "");
            if (TextUtils.isEmpty(longitude)) {
                geo = null;
            } else {
                geo.longitude = Double.valueOf(longitude);
                // Encoding defaults to 2 and the text fields default to "" when only the
                // coordinates were stored.
                geo.encoding = pref.getInt(PRE_LOCATION_ENCODING, 2);
                geo.address = pref.getString(PRE_ADDRESS, "");
                geo.country = pref.getString(PRE_COUNTRY, "");
                geo.province = pref.getString(PRE_PROVINCE, "");
                geo.city = pref.getString(PRE_CITY, "");
                geo.district = pref.getString(PRE_DISTRICT, "");
                geo.street = pref.getString(PRE_STREET, "");
            }
        }

        return geo;
    }

    /**
     * Returns 0 when no location has ever been saved by setGeo.
     */
    public static long getLatestGetLocationTime(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return pref.getLong(PRE_LATEST_GET_LOCATION_TIME, 0);
    }

    public static void setShowPubsubNearbyTip(Context ctx, boolean show) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PRE_SHOW_PUBSUB_NEARBY_TIP, show);
        editor.commit();
    }

    /**
     * Defaults to true, so the tip shows until a caller stores false.
     */
    public static boolean getShowPubsubNearbyTip(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getBoolean(PRE_SHOW_PUBSUB_NEARBY_TIP, true);
    }

    public static void setShowPubsubTagTip(Context ctx, boolean show) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PRE_SHOW_PUBSUB_TAG_TIP, show);
        editor.commit();
    }

    /**
     * Defaults to true like the nearby tip.
     */
    public static boolean getShowPubsubTagTip(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getBoolean(PRE_SHOW_PUBSUB_TAG_TIP, true);
    }

    public static void setMyServerId(Context ctx, long id) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(PRE_MY_SERVER_ID, id);
        editor.commit();
    }

    /**
     * Returns 0 when no id has been stored.
     */
    public static long getMyServerId(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getLong(PRE_MY_SERVER_ID, 0);
    }

    public static void setAvatar(Context ctx, String avatar) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PRE_AVATAR, avatar);
        editor.commit();
    }

    /**
     * Returns "" when no avatar has been stored.
     */
    public static String getAvatar(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getString(PRE_AVATAR, "");
    }

    /**
     * Stores the current version code and logs the previously stored one.
     */
    public static void updateManual(Context context) {
        // Read before setVersionCode overwrites it, so the log line can show both values; it is 0
        // on the first run.
        int oldVersion = PreUtils.getVersionCode(context);

        // Update the shared preferences with the current version
        PackageManager manager = context.getPackageManager();
        try {
            // If the package lookup throws NameNotFoundException, the stored version code is left
            // unchanged and only the stack trace is printed.
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 8192);
            PreUtils.setVersionCode(context, info.versionCode);
            LogUtils.LOGD(TAG, "old version code=" + oldVersion + ", current version code=" + info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to true until a caller stores false.
     */
    public static boolean getFirstSendPubsubMessage(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getBoolean(FIRST_SEND_PUBSUB_MESSAGE, true);
    }

    public static void setFirstSendPubsubMessage(Context ctx, boolean first) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(FIRST_SEND_PUBSUB_MESSAGE, first);
        editor.commit();
    }

    /**
     * Defaults to true, so the welcome shows until setShowWelcome(false) is stored.
     */
    public static boolean getShowWelcome(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getBoolean(SHOW_WELCOME, true);
    }

    public static void setShowWelcome(Context ctx, boolean show) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(SHOW_WELCOME, show);
        editor.commit();
    }

    /**
     * The key is chosen by the caller, so one pair of methods serves every manual flag; a key
     * never written reads as true.
     */
    public static boolean getShowManual(Context ctx, String whichManual) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getBoolean(whichManual, true);
    }

    public static void setShowManual(Context ctx, String whichManual, boolean show) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(whichManual, show);
        editor.commit();
    }

    /**
     * Defaults to 2500 when no scope has been stored.
     */
    public static int getLocationScope(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getInt(PRE_LOCATION_SCOPE, 2500);
    }

    public static void setLocationScope(Context ctx, int scope) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PRE_LOCATION_SCOPE, scope);
        editor.commit();
    }

    /**
     * Returns "" when no account has been saved.
     */
    public static String getAccount(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getString(PRE_LOGIN_ACCOUNT, "");
    }

    public static void setAccount(Context ctx, String account) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PRE_LOGIN_ACCOUNT, account);
        editor.commit();
    }

    /**
     * Sound and vibration both default to true.
     */
    public static boolean getSoundNotification(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getBoolean(PRE_ENABLE_SOUND_NOTIFICATION, true);
    }

    public static void setSoundNotification(Context ctx, boolean enable) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PRE_ENABLE_SOUND_NOTIFICATION, enable);
        editor.commit();
    }

    public static boolean getVibrateNotification(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getBoolean(PRE_ENABLE_VIBRATE_NOTIFICATION, true);
    }

    public static void setVibrateNotification(Context ctx, boolean enable) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PRE_ENABLE_VIBRATE_NOTIFICATION, enable);
        editor.commit();
    }

    /**
     * Defaults to true, so quiet hours are active unless the user turns them off.
     */
    public static boolean getDonotDisturb(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getBoolean(PRE_DO_NOT_DISTURB, true);
    }

    public static void setDonotDisturb(Context ctx, boolean enable) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PRE_DO_NOT_DISTURB, enable);
        editor.commit();
    }

    /**
     * With the defaults of the four bound getters the quiet window runs from 0:00 to 8:00.
     */
    public static int getDonotDisturbStartHour(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getInt(PRE_DO_NOT_DISTURB_START_HOUR, 0);
    }

    public static void setDonotDisturbStartHour(Context ctx, int hour) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PRE_DO_NOT_DISTURB_START_HOUR, hour);
        editor.commit();
    }

    public static int getDonotDisturbStartMinute(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getInt(PRE_DO_NOT_DISTURB_START_MINUTE, 0);
    }

    public static void setDonotDisturbStartMinute(Context ctx, int minute) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PRE_DO_NOT_DISTURB_START_MINUTE, minute);
        editor.commit();
    }

    public static int getDonotDisturbEndHour(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getInt(PRE_DO_NOT_DISTURB_END_HOUR, 8);
    }

    public static void setDonotDisturbEndHour(Context ctx, int hour) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PRE_DO_NOT_DISTURB_END_HOUR, hour);
        editor.commit();
    }

    public static int getDonotDisturbEndMinute(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getInt(PRE_DO_NOT_DISTURB_END_MINUTE, 0);
    }

    public static void setDonotDisturbEndMinute(Context ctx, int minute) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PRE_DO_NOT_DISTURB_END_MINUTE, minute);
        editor.commit();
    }

    /**
     * Returns false at once when quiet hours are off; otherwise checks whether the current hour
     * and minute fall strictly between the stored start and end. Example with defaults 0:00 to
     * 8:00 at 3:15: start is not after end, 0:00 is before 3:15 and 8:00 is after it, so true.
     * With 22:00 to 7:00 at 23:30: start is after end, and 22:00 is before 23:30, so true. When
     * start equals end, neither branch can match and the result is always false.
     */
    public static boolean isDisturb(Context ctx) {
        if (getDonotDisturb(ctx)) {
            int startHour = getDonotDisturbStartHour(ctx);
            int startMinute = getDonotDisturbStartMinute(ctx);
            int endHour = getDonotDisturbEndHour(ctx);
            int endMinute = getDonotDisturbEndMinute(ctx);

            // Calendar.getInstance reads the clock in the device's default time zone.
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // The current time is turned into the same hour:minute text as the stored bounds, so
            // all three dates come from parseDate the same way and seconds are dropped.
            Date now = TimeDateUtils.parseDate(hour + ":" + minute);
            Date start = TimeDateUtils.parseDate(startHour + ":" + startMinute);
            Date end = TimeDateUtils.parseDate(endHour + ":" + endMinute);

            LogUtils.LOGD(TAG, "now=" + hour + ":" + minute +
                    ", start=" + startHour + ":" + startMinute + ", end=" + endHour + ":" + endMinute);
            // Both bounds are exclusive: a current time equal to start or end gives false. A
            // window whose start is later than its end, such as 22:00 to 07:00, spans midnight
            // and matches any time after start or before end.
            if (start.after(end) ? (start.before(now) || end.after(now))
                    : (start.before(now) && end.after(now))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when no check has been recorded.
     */
    public static long getVersionCheckTimestamp(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getLong(PRE_VERSION_CHECK_TIMESTAMP, 0);
    }

    public static void setVersionCheckTimestamp(Context ctx, long timestamp) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(PRE_VERSION_CHECK_TIMESTAMP, timestamp);
        editor.commit();
    }

    /**
     * Reads any boolean key. Every key defaults to false except PREF_PUBSUB_SHOW_NOTIFICATION,
     * which defaults to true; for example, an unset "first_x" reads false while an unset pubsub
     * notification flag reads true.
     */
    public static boolean getValue(Context ctx, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean defaultValue = false;
        if (PREF_PUBSUB_SHOW_NOTIFICATION.equals(key)) {
            defaultValue = true;
        }

        return pref.getBoolean(key, defaultValue);
    }

    /**
     * Writes any boolean key, and pairs with getValue.
     */
    public static void setValue(Context ctx, String key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Private; within this class only updateManual calls it. Returns 0 when nothing has been
     * stored.
     */
    private static int getVersionCode(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getInt(PREF_VERSION_CODE, 0);
    }

    /**
     * Private; within this class only updateManual calls it, after the old value has been read.
     */
    private static void setVersionCode(Context context, int versionCode) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_VERSION_CODE, versionCode);
        editor.commit();
    }

    /**
     * Defaults to Configuration.ORIENTATION_PORTRAIT when no orientation has been stored.
     */
    public static int getScreenOrientation(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getInt(PRE_SCREEN_ORIENTATION, Configuration.ORIENTATION_PORTRAIT);
    }

    public static void setScreenOrientation(Context context, int orientation) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PRE_SCREEN_ORIENTATION, orientation);
        editor.commit();
    }

    /**
     * Stores the token as plain preference text. getAccessToken returns "" when none is stored.
     */
    public static void setAccessToken(Context ctx, String accessToken){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_ACCESS_TOKEN, accessToken);
        editor.commit();
    }

    public static String getAccessToken(Context ctx){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getString(PREF_ACCESS_TOKEN, "");
    }

    /**
     * Returns 0 when no update time has been recorded.
     */
    public static long getNaerbyLastUpdateTime(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getLong(NEARBY_LAST_UPDATE_TIME, 0);
    }

    public static void setNearbyLastUpdateTime(Context ctx, long lastUpdateTime) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(NEARBY_LAST_UPDATE_TIME, lastUpdateTime);
        editor.commit();
    }

    /**
     * Defaults to 1 when no size has been chosen.
     */
    public static int getFontSize(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getInt(SETTING_FONT_SIZE, 1);
    }

    public static void setFontSize(Context ctx, int fontSize) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(SETTING_FONT_SIZE, fontSize);
        editor.commit();
    }

    public static boolean getAutoDownloadApk(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getBoolean(SETTING_AUTO_DONWLOAD_APK, true);
    }

    public static void setAutoDownloadApk(Context ctx, boolean autoDownloadApk) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(SETTING_AUTO_DONWLOAD_APK, autoDownloadApk);
        editor.commit();
    }

    /**
     * Rebuilds a VersionInfo from the stored set. Each entry is split at its first '=', so a value
     * may itself contain '='; for example "changelist=a=b" gives key "changelist" and value "a=b".
     * Set order does not matter because each key fills its own field. When nothing is stored, the
     * set is empty and the VersionInfo keeps its initial field values. Any key other than the five
     * that setNewVersion writes throws IllegalStateException.
     */
    public static VersionInfo getNewVersion(Context ctx){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        Set<String> set = pref.getStringSet(PRE_NEW_VERSION, new HashSet<>());
        VersionInfo v = new VersionInfo();
        // entries are stored as "key=value"
        String[] array = set.toArray(new String[0]);
        for  (String s : array) {
            // Entries written by setNewVersion always contain '=', so index is at least the length
            // of the key name.
            int index = s.indexOf("=");
            String key = s.substring(0, index);
            String value = s.substring(index + 1, s.length());
            if (key.equals("versionCode")) {
                // Parsed with Long.valueOf, so a non-numeric value throws NumberFormatException.
                v.versionCode = Long.valueOf(value);
            } else if (key.equals("versionName")) {
                // A field that was null when saved comes back as the four-letter text "null",
                // because string concatenation in setNewVersion wrote it that way.
                v.versionName = value;
            } else if (key.equals("isforce")) {
                // Boolean.valueOf gives true only for "true" in any letter case; any other text
                // reads as false.
                v.isforce = Boolean.valueOf(value);
            } else if (key.equals("changelist")) {
                v.changelist = value;
            } else if (key.equals("url")) {
                v.url = value;
            } else {
                throw new IllegalStateException("unknown key=" + key);
            }
        }

        return v;
    }

    /**
     * Writes exactly five "name=value" entries, one per VersionInfo field. The names must match
     * the ones getNewVersion accepts, or reading throws. putStringSet replaces the whole stored
     * set, so no entries from an earlier version survive.
     */
    public static void setNewVersion(Context ctx, VersionInfo v) {
        Set<String> s = new HashSet<>();
        s.add("versionCode=" + v.versionCode);
        s.add("versionName=" + v.versionName);
        s.add("isforce=" + v.isforce);
        s.add("changelist=" + v.changelist);
        s.add("url=" + v.url);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet(PRE_NEW_VERSION, s);
        editor.commit();
    }

    /**
     * The last compose contact and address default to "", and the amount defaults to 0.
     */
    public static String getLastComposeContact(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getString(PRE_COMPOSE_LAST_CONTACT, "");
    }

    public static void setLastComposeContact(Context ctx, String contact) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PRE_COMPOSE_LAST_CONTACT, contact);
        editor.commit();
    }

    public static String getLastComposeAddress(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getString(PRE_COMPOSE_LAST_ADDRESS, "");
    }

    public static void setLastComposeAddress(Context ctx, String address) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PRE_COMPOSE_LAST_ADDRESS, address);
        editor.commit();
    }

    public static int getLastComposeMoney(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getInt(PRE_COMPOSE_LAST_MONEY, 0);
    }

    public static void setLastComposeMoney(Context ctx, int money) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PRE_COMPOSE_LAST_MONEY, money);
        editor.commit();
    }

    /**
     * Returns 0 until a banner version is stored.
     */
    public static int getBannerVersion(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getInt(PRE_BANNER_VERSION, 0);
    }

    public static void setBannerVersion(Context ctx, int v) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PRE_BANNER_VERSION, v);
        editor.commit();
    }

    /**
     * Returns 0 until a supermarket version is stored.
     */
    public static int getSupermarketVersion(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return pref.getInt(PRE_SUPERMARKET_VERSION, 0);
    }

    public static void setSupermarketVersion(Context ctx, int v) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PRE_SUPERMARKET_VERSION, v);
        editor.commit();
    }
}
