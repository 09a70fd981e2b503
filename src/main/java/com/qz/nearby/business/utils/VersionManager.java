/*
 * Checks for a newer app build, downloads its apk through the system DownloadManager and prompts
 * the user to update. init builds one shared instance, whose constructor registers three
 * receivers: a local sync broadcast, the system download-complete broadcast and a test action.
 * checkVersion asks FakeService to check, and the "version" result comes back as a sync broadcast
 * that calls checkVersionOk. That method either shows VersionDialogActivity for an already
 * verified apk or, when auto download is on and Utils.isWifi is true, starts a hidden download.
 * When the download with the remembered id completes, the file is verified again before the dialog
 * is shown, and mDownloading blocks new checks until that completion arrives.
 */
package com.qz.nearby.business.utils;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;
import static com.qz.nearby.business.utils.LogUtils.LOGW;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.qz.nearby.api.types.VersionInfo;
import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.activities.VersionDialogActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * VersionManager hold logic operate of version
 */
public class VersionManager {
    private static final String TAG = makeLogTag(VersionManager.class);

    /**
     * Any broadcast with this action triggers checkVersion, subject to the mDownloading guard.
     */
    private static final String TEST_ACTION_CHECK_NEW_VERSION = "com.qz.nearby.TEST_CHECK_NEW_VERSION";
    /**
     * Id returned by the last enqueue; completions for any other id are ignored.
     */
    private long mDownloadId;
    private boolean mDownloading;
    /**
     * Set by pause; while true every sync broadcast is dropped, so check results are discarded,
     * not deferred.
     */
    private boolean mPauseAuto;

    private Context mContext;
    private static VersionManager sInstance;


    // test background check
    BroadcastReceiver mTestBackgroundCheckVesion = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOGW(TAG, "[Test] background check version");
            checkVersion();
        }
    };

    // When the apk download completes, show the update dialog
    BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields 0. The handler acts only when the id equals mDownloadId, so
            // completions of other downloads are ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            LOGI(TAG, "download complete id=" + id);

            if (mDownloadId == id) {
                mDownloading = false;

                // The version is read from stored preferences, not from the intent. If a newer
                // version was stored after this download began, the file for that newer code is
                // missing, so the check fails and no dialog appears.
                VersionInfo v = PreUtils.getNewVersion(mContext);
                if (isApkDownloaded(mContext, v.versionCode)) {
                    startVersionDialogActivity(v.versionCode,v.changelist);
                } else {
                    LOGE(TAG, "download apk not new version");
                }
            }
        }
    };

    private BroadcastReceiver mServiceReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every sync broadcast must carry a non-empty key, or onReceive throws. Only key
            // "version" is handled, with status "service_status_ok" or "service_status_failed";
            // other statuses are ignored.
            String key = intent.getStringExtra("com.qz.nearby.engine.sync.KEY");
            if (TextUtils.isEmpty(key)) {
                throw new IllegalStateException("no key");
            }
            String status = intent.getStringExtra("com.qz.nearby.engine.sync.STATUS");

            LOGD(TAG, "onReceive() : key=" + key + ", status=" + status);

            if(mPauseAuto){
                LOGI(TAG, "onReceive() : pause auto download");
                return;
            }

            if (key.equals("version")) {
                if (status.equals("service_status_ok")) {
                    checkVersionOk();
                } else if (status.equals("service_status_failed")) {
                    checkVersionFailed();
                }
            } else{
                LOGW(TAG, "unknown key=" + key);
            }
        }
    };

    /**
     * The sync receiver is registered with LocalBroadcastManager, so only in-process senders reach
     * it; the download-complete and test receivers are registered on the context itself.
     */
    public VersionManager(Context c) {
        mContext = c;
        mDownloading = false;

        IntentFilter iFilter = new IntentFilter("com.qz.nearby.engine.sync.BROADCAST");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mServiceReciver, iFilter);

        iFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mContext.registerReceiver(mDownloadCompleteReceiver, iFilter);

        iFilter = new IntentFilter(TEST_ACTION_CHECK_NEW_VERSION);
        mContext.registerReceiver(mTestBackgroundCheckVesion, iFilter);
    }

    /**
     * Synchronized so two concurrent first calls build only one instance; later calls log and keep
     * the existing instance, ignoring their context.
     */
    public static synchronized void init(Context c) {
        LOGI(TAG, "init()");
        if(sInstance == null)
            sInstance = new VersionManager(c);
        else
            LOGE(TAG, "VersionManager already been init");
    }

    /**
     * Returns null until init has run.
     */
    public static VersionManager instance(){
        return sInstance;
    }

    /**
     * is application update apk downloading
     */
    public boolean isApkDownloading(){
        return mDownloading;
    }

    public void pause(){
        mPauseAuto = true;
    }

    public void resume(){
        mPauseAuto = false;
    }

    /**
     * Check version one time
     */
    public void checkVersion(){
        // Skips the check while a download is in flight, since a second result could start another
        // download and overwrite mDownloadId.
        if(isApkDownloading()){
            LOGI(TAG, "apk download now, ignore");
            return;
        } else{
            FakeService.checkVersion(mContext);
        }
    }

    /**
     * API of check version ok
     */
    private void checkVersionOk() {
        // Reads the result that the check stored in preferences.
        VersionInfo v = PreUtils.getNewVersion(mContext);
        LOGD(TAG, "checkVersionOk() : " + v);

        // is new version, then ask user update or not
        if(isNewVersion(mContext, v.versionCode)) {

            // if download, start update dialog
            if(isApkDownloaded(mContext, v.versionCode)){
                startVersionDialogActivity(v.versionCode,v.changelist);
            }

            // else, need check auto download is open then download
            else{
                // With auto download off, or off Wi-Fi, the new version is only logged; no dialog
                // appears until an apk for that exact version code is present and verified.
                if(!PreUtils.getAutoDownloadApk(mContext)){
                    LOGI(TAG, "checkVersionOk() : auto download disabled");
                } else{
                    if (!Utils.isWifi(mContext)) {
                        LOGI(TAG, "checkVersionOk() : cancel auto download, not wifi");
                    } else {
                        downloadApkInvisible(mContext, v.url, v.versionCode);
                    }
                }
            }
        }
    }

    private void checkVersionFailed() {
        LOGE(TAG, "checkVersionFailed()");
    }

    private void startVersionDialogActivity(long versionCode,String changeLog) {
        Intent intent = new Intent(mContext, VersionDialogActivity.class);
        // NEW_TASK is required because mContext may not be an Activity, and a non-activity context
        // cannot start an activity without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("version_code",versionCode);
        intent.putExtra("change_log",changeLog);
        mContext.startActivity(intent);
    }


    /**
     * Builds "v" + versionName + "." + versionCode, so name "1.2" and code 7 give "v1.2.7";
     * returns the empty string if the package lookup fails.
     */
    public static String getVersionInfo(Context c){
        // read package manager
        PackageInfo pInfo;
        String versionInfo = "";

        try {
            pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;

            versionInfo = "v"+versionName+"."+versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionInfo;
    }

    /**
     * compare the installed version code with @versionCode
     */
    public static boolean isNewVersion(Context context, long versionCode) {
        // Installed code 12 with offered code 13 gives true; equal codes give false. If the own
        // package cannot be read, the installed code stays 0, so any positive offered code counts
        // as new.
        boolean isNew = false;

        int serverCode = 0;
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            serverCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LOGD(TAG, "isNewVersion() : current code=" + serverCode + ", new code=" + versionCode);
        if(serverCode < versionCode){
            isNew = true;
        }
        return isNew;
    }

    /**
     * Empty title and description make downloadApk hide the download from notifications and the
     * Downloads UI.
     */
    private void downloadApkInvisible(Context applicationContext, String url, long versionCode) {
        downloadApk(applicationContext, url, versionCode, "", "");
    }

    /**
     * download apk file; the download is shown to the user only when a title or description is given
     */
    public void downloadApk(Context applicationContext, String url, long version, String title, String description) {
    	// The file name carries the version code, so each version lands in its own file, and
    	// isApkDownloaded finds it by version.
    	LOGD(TAG, "downloadApk() : " + url);

        // Set before enqueue so checkVersion is suppressed at once; only the completion receiver
        // clears it, and only for the id stored below.
        mDownloading = true;

        boolean visible;
        DownloadManager downloadManager = (DownloadManager) applicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getDownloadApkName(applicationContext, version));

        visible = false;
        if(!TextUtils.isEmpty(title)){
            request.setTitle(title);
            visible = true;
        }
        if(!TextUtils.isEmpty(description)){
            request.setDescription(description);
            visible = true;
        }

        if(!visible){
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        } else{
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }

        // Storing the id replaces any earlier one, so only the most recent download's completion
        // can show the dialog.
        mDownloadId = downloadManager.enqueue(request);
        LOGD(TAG, "download() : " + (visible?"visible":"hide") + ", download id=" + mDownloadId);
    }

    public static String getDownloadPath(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * judge version is download apk
     */
    public static boolean isApkDownloaded(Context applicationContext, long version){
    	LOGD(TAG, "isApkDownloaded() : " + version);
    	
        // The path is built from package name and version, so only a file named for this exact
        // version counts.
        File f = new File(getDownloadApkPath(applicationContext, version));
        if (!f.exists()) {
            return false;
        }
        // A file that exists but fails the package, version or signature check is deleted, so the
        // next auto download can fetch it again.
        if (!isApkSignedAsInstalled(applicationContext, f.getAbsolutePath(), version)) {
            LOGE(TAG, "isApkDownloaded() : apk does not match installed package, removing");
            f.delete();
            return false;
        }
        return true;
    }

    /**
     * check that the apk at @apkPath is this package at @versionCode, signed with the installed certificates
     */
    private static boolean isApkSignedAsInstalled(Context context, String apkPath, long versionCode) {
        PackageManager pm = context.getPackageManager();
        // GET_SIGNATURES makes the archive info carry the apk's signing certificates; a file that
        // cannot be parsed yields null and fails.
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        // Package name and version code must both match exactly: an apk of this package at version
        // 12 fails a check for 13.
        if (!context.getPackageName().equals(archive.packageName) || archive.versionCode != versionCode) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // The certificates are compared as sets, so order does not matter, but the archive
            // must hold exactly the installed app's certificates, no more and no fewer.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * download apk name
     */
    public static String getDownloadApkName(Context context, long versionCode) {
        // For package com.example.app and version 13 this gives "com.example.app-13.apk".
        String fileName = context.getPackageName()+"-"+versionCode+".apk";
        LOGD(TAG, "getDownloadApkName() : " + fileName);
    	return fileName;
    }

    /**
     * download apk path
     */
    public static String getDownloadApkPath(Context context, long version){
    	// Joins the public Downloads directory with that name, which must match where downloadApk
    	// told DownloadManager to save the file.
    	String filePath = getDownloadPath() + "/" + getDownloadApkName(context, version);
        LOGD(TAG, "getDownloadApkVersion() : " + filePath);
    	return filePath;
    }

    /**
     * let app to install
     */
    public static void startInstallActivity(Context applicationContext, long version) {
        // The apk is verified again right before the installer opens, so a file that no longer
        // matches is deleted rather than opened.
        if (!isApkDownloaded(applicationContext, version)) {
            LOGE(TAG, "startInstallActivity() : apk not available for version " + version);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type routes this VIEW intent to the package installer.
        intent.setDataAndType(Uri.fromFile(new File(getDownloadApkPath(applicationContext, version))),
                "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(intent);
    }
}
