package com.qz.nearby.business.utils;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.thirdparty.qiniu.Qiniu;
import com.qz.nearby.business.activities.UserManualActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Utils {
    private static final String TAG = makeLogTag(Utils.class);

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Chinese mobile numbers: 11 digits starting with 13x-19x. */
    private static final Pattern MOBILE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");

    /** AES-128 in CBC mode; the random IV is stored in front of the cipher text. */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /** Background colours of the letter avatars; all dark enough for white text. */
    private static final int[] LETTER_COLORS = {
            0xffe53935, 0xffd81b60, 0xff8e24aa, 0xff5e35b1, 0xff3949ab, 0xff1e88e5,
            0xff039be5, 0xff00897b, 0xff43a047, 0xff7cb342, 0xfff4511e, 0xff6d4c41,
            0xff546e7a
    };

    /**
     * Text appearances of the font sizes in the settings (PreUtils.getFontSize 0 small, 1 medium,
     * 2 large), in the order of R.array.font_sizes.
     */
    public static final int[] FONT_STYLES = {
            R.style.QzTextAppearanceSmall,
            R.style.QzTextAppearanceMedium,
            R.style.QzTextAppearanceLarge
    };

    private Utils() {
    }

    /**
     * A user is logged in once the server id of "me" is stored (set by getMe at login, reset to 0
     * at logout).
     */
    public static boolean isLogin(Context ctx) {
        return PreUtils.getMyServerId(ctx) > 0;
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * The view's text without leading and trailing blanks.
     */
    public static String getText(TextView tv) {
        CharSequence text = tv.getText();
        return text == null ? "" : text.toString().trim();
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Log text of a refresh mode: 1 full refresh, 2 load more.
     */
    public static String getRefreshModeString(int refreshMode) {
        switch (refreshMode) {
            case 1:
                return "refresh";
            case 2:
                return "more";
            default:
                return "unknown refresh mode " + refreshMode;
        }
    }

    /**
     * Name of a PubsubFragment mode.
     */
    public static String getPubsubMode(int mode) {
        switch (mode) {
            case 1:
                return "nearby";
            case 2:
                return "tag";
            case 3:
                return "hot";
            case 4:
                return "favorite";
            case 6:
                return "draft";
            case 8:
                return "assigned task";
            case 9:
                return "undergoing task";
            case 10:
                return "finished task";
            case 11:
                return "created task";
            case 12:
                return "order";
            case 13:
                return "assigned order";
            case 14:
                return "undergoing order";
            case 15:
                return "finished order";
            default:
                return "unknown mode " + mode;
        }
    }

    /**
     * Every extra of the intent, with its boxed type kept (a long extra stays a Long).
     */
    public static Map<String, Object> getMap(Intent intent) {
        Map<String, Object> map = new HashMap<String, Object>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                map.put(key, extras.get(key));
            }
        }
        return map;
    }

    /**
     * A round letter avatar of the first character; the colour follows the text, so the same
     * name always gets the same colour.
     */
    public static Drawable getTextDrawable(String text) {
        String letter = "";
        int color = LETTER_COLORS[0];
        if (!TextUtils.isEmpty(text)) {
            letter = text.substring(0, Character.charCount(text.codePointAt(0))).toUpperCase();
            color = LETTER_COLORS[(text.hashCode() & 0x7fffffff) % LETTER_COLORS.length];
        }
        return TextDrawable.builder().buildRound(letter, color);
    }

    public static boolean isMobileNumber(String number) {
        return !TextUtils.isEmpty(number) && MOBILE_NUMBER.matcher(number).matches();
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True for http:// and https:// addresses.
     */
    public static boolean isURL(String s) {
        return URLUtil.isNetworkUrl(s);
    }

    /**
     * The part of the path after the last "/".
     */
    public static String getFilename(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * URL of the original image stored under the upload key, on the image storage host the
     * uploads go to (Qiniu, set up from R.string.upload_host at the app's start).
     */
    public static String getDownloadOriginPath(String key) {
        return Qiniu.instance().getHost() + "/" + Uri.encode(key);
    }

    /**
     * Copies src over dst. A failure is logged; dst is then left incomplete or absent.
     */
    public static void copy(File src, File dst) {
        try {
            FileUtils.copyFile(src, dst);
        } catch (IOException e) {
            LOGE(TAG, "copy() : " + src + " to " + dst + " failed", e);
        }
    }

    /**
     * Reads the stream to its end and closes it. Returns null when reading fails.
     */
    public static byte[] inputStreamToByte(InputStream is) {
        try {
            return IOUtils.toByteArray(is);
        } catch (IOException e) {
            LOGE(TAG, "inputStreamToByte() : read failed", e);
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Rounds half up to 2 decimals, e.g. 3.456 gives 3.46.
     */
    public static Double formatPrice(Double price) {
        return BigDecimal.valueOf(price).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Applies the text size chosen in the settings (FONT_STYLES; medium for an unknown size).
     */
    @SuppressWarnings("deprecation")
    public static void setTextAppearance(Context ctx, TextView tv) {
        int size = PreUtils.getFontSize(ctx);
        tv.setTextAppearance(ctx, FONT_STYLES[size >= 0 && size < FONT_STYLES.length ? size : 1]);
    }

    /**
     * Shows the overlay manual prefKey once: the first time it opens UserManualActivity and marks
     * the manual as shown.
     */
    public static void showUserManual(Activity activity, String prefKey) {
        if (PreUtils.getShowManual(activity, prefKey)) {
            PreUtils.setShowManual(activity, prefKey, false);
            Intent intent = new Intent(activity, UserManualActivity.class);
            intent.putExtra("which_manual", prefKey);
            activity.startActivity(intent);
        }
    }

    /**
     * Drops what the app keeps from the previous account once the account database is switched
     * (login with another account, logout): the in-memory caches, the last nearby update time and
     * the contact details remembered for composing.
     */
    public static void setAsInit(Context ctx) {
        LOGI(TAG, "setAsInit()");
        NearbyApplication.sDataCache.clear();
        NearbyApplication.sUserCache.clear();
        NearbyApplication.sTagCache.clear();
        PreUtils.setNearbyLastUpdateTime(ctx, 0);
        PreUtils.setLastComposeContact(ctx, "");
        PreUtils.setLastComposeAddress(ctx, "");
        PreUtils.setLastComposeMoney(ctx, 0);
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void makePhoneCall(Context ctx, String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        ctx.startActivity(intent);
    }

    public static String getDeviceInfo(Context ctx) {
        String version = "";
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionName + "(" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            LOGE(TAG, "getDeviceInfo() : no package info");
        }
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return "manufacturer=" + Build.MANUFACTURER
                + ", model=" + Build.MODEL
                + ", android=" + Build.VERSION.RELEASE
                + ", sdk=" + Build.VERSION.SDK_INT
                + ", app=" + version
                + ", screen=" + dm.widthPixels + "x" + dm.heightPixels;
    }

    public static boolean fileExisted(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Splits s at each separator, leaving out empty parts. An empty s gives an empty array.
     */
    public static String[] parseString(String separator, String s) {
        List<String> parts = new ArrayList<String>();
        if (!TextUtils.isEmpty(s)) {
            for (String part : s.split(Pattern.quote(separator))) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Cuts s into pieces of at most maxLength characters, in order; e.g. 450 characters with
     * maxLength 200 give 200, 200 and 50. An empty s gives an empty array.
     */
    public static String[] splitStringByMaxLength(int maxLength, String s) {
        List<String> parts = new ArrayList<String>();
        if (s != null) {
            for (int start = 0; start < s.length(); start += maxLength) {
                parts.add(s.substring(start, Math.min(s.length(), start + maxLength)));
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Encrypts text with a key derived from password; the result is Base64 text.
     */
    public static String encrypt(String text, String password) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(password), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /**
     * Reverses encrypt. Returns null when the text is empty or malformed, or the password is
     * wrong.
     */
    public static String decrypt(String encrypted, String password) {
        if (TextUtils.isEmpty(encrypted) || password == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(password),
                    new IvParameterSpec(in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, UTF8);
        } catch (Exception e) {
            LOGD(TAG, "decrypt() : failed, " + e);
            return null;
        }
    }

    private static SecretKeySpec secretKey(String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(UTF8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    public static void dumpList(List<String> list) {
        if (list == null) {
            LOGD(TAG, "dumpList() : null");
            return;
        }
        LOGD(TAG, "dumpList() : size=" + list.size());
        for (int i = 0; i < list.size(); i++) {
            LOGD(TAG, "[" + i + "] " + list.get(i));
        }
    }

    public static <T> void addAll(ArrayAdapter<T> adapter, Collection<T> items) {
        adapter.setNotifyOnChange(false);
        for (T item : items) {
            adapter.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Puts code at the cursor, replacing any selected text.
     */
    public static void input(EditText edit, String code) {
        Editable text = edit.getText();
        int start = Math.max(0, Math.min(edit.getSelectionStart(), edit.getSelectionEnd()));
        int end = Math.max(0, Math.max(edit.getSelectionStart(), edit.getSelectionEnd()));
        text.replace(start, end, code);
    }

    /**
     * Deletes the selection, or else what stands before the cursor: a whole emoticon (an
     * ImageSpan ending there) or one character.
     */
    public static void backspace(EditText edit) {
        Editable text = edit.getText();
        int start = Math.min(edit.getSelectionStart(), edit.getSelectionEnd());
        int end = Math.max(edit.getSelectionStart(), edit.getSelectionEnd());
        if (end <= 0) {
            return;
        }
        if (start == end) {
            start = end - Character.charCount(Character.codePointBefore(text, end));
            for (ImageSpan span : text.getSpans(end - 1, end, ImageSpan.class)) {
                if (text.getSpanEnd(span) == end) {
                    start = Math.min(start, text.getSpanStart(span));
                }
            }
        }
        text.delete(start, end);
        Selection.setSelection(text, start);
    }

    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }
}
