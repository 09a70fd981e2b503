/*
 * Shows the about screen: the app name with its version, rows for rating, replaying the welcome
 * pages, checking for a new version and opening the privacy page, plus contact text. The version
 * check is the only asynchronous flow. onCheckVersion pauses VersionManager, shows a progress
 * dialog and calls FakeService.checkVersion. The result returns as a local broadcast with key
 * "version" to mServiceReciver, which dismisses the dialog and resumes VersionManager. It then
 * offers a download, opens VersionDialogActivity for an APK already downloaded, or toasts that no
 * new version exists. Accepting the download reaches onYes, which downloads using mVersionInfo.
 */
package com.qz.nearby.business.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qz.nearby.api.types.VersionInfo;
import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.R;
import com.qz.nearby.business.fragments.ProgressDialogFragment;
import com.qz.nearby.business.fragments.YesOrNoDialogFragment;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.VersionManager;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGW;

public class AboutActivity extends ToolbarActivity
        implements YesOrNoDialogFragment.OnYesOrNoDialogFragmentClickListener {
    private static final String TAG = LogUtils.makeLogTag(AboutActivity.class);

    /**
     * Created once in onCreate and reused: it is shown on each check and dismissed by checkOk or
     * checkFailed.
     */
    private ProgressDialogFragment mCheckDialogFragment;
    /**
     * Set by checkOk from PreUtils.getNewVersion. downloadNewVersion reads its url and
     * versionCode, so it must be filled before the download prompt is answered, and checkOk sets
     * it before showing that prompt.
     */
    private VersionInfo mVersionInfo;
    /**
     * A single yes/no dialog reused for every download prompt. Its answers come back to this
     * activity through onYes and onNo.
     */
    private YesOrNoDialogFragment mDownloadVersionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        mCheckDialogFragment = ProgressDialogFragment
                .newInstance(getString(R.string.check_version_waiting));
        mDownloadVersionDialog = YesOrNoDialogFragment.newInstance();
        init();
        // Registered in onCreate and removed in onDestroy, so check results arrive even while the
        // activity is in the background. That is why the dialogs below are dismissed and added
        // with state loss allowed.
        IntentFilter filter = new IntentFilter("com.qz.nearby.engine.sync.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReciver, filter);
    }

    @Override
    protected void onDestroy() {
        LOGD(TAG, "onDestroy()");
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReciver);
    }

    private void init() {
        String temp;

        TextView tv = (TextView) findViewById(R.id.name_version);
        temp = getString(R.string.app_name);
        // The label is the app name, a space, then whatever VersionManager.getVersionInfo returns
        // for this context.
        temp = temp + " " + VersionManager.getVersionInfo(this);
        tv.setText(temp);

        // vote
        View v = findViewById(R.id.vote);
        // createItem shows the shared row layout with only its title. The icon, badge and
        // description views are hidden.
        createItem(v, R.string.go_rate);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVote();
            }
        });

        // welcom page
        v = findViewById(R.id.welcome);
        createItem(v, R.string.welcome_pages);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWelcome();
            }
        });

        // check version
        v = findViewById(R.id.check_version);
        createItem(v, R.string.check_version);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckVersion();
            }
        });

        // items privacy
        v = findViewById(R.id.items_privacy);
        // This row is not passed through createItem, so it keeps whatever its layout defines.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemsPrivacy();
            }
        });

        // email
        TextView tv1 = (TextView) findViewById(R.id.email);
        temp = getString(R.string.email) + " " + getString(R.string.qz_email);
        tv1.setText(temp);

        // website
        TextView tv2 = (TextView) findViewById(R.id.website);
        temp = getString(R.string.web_site) + " " + getString(R.string.qz_website);
        tv2.setText(temp);

        // sina weibo
        v = findViewById(R.id.sina_weibo);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSinaWeibo();
            }
        });
    }

    @Override
    public void onYes() {
        // Reachable only from mDownloadVersionDialog, which checkOk shows after mVersionInfo is
        // set.
        downloadNewVersion();
    }

    /**
     * Declining the download does nothing.
     */
    @Override
    public void onNo() {

    }

    private void createItem(View v, int title) {
        v.setVisibility(View.VISIBLE);
        TextView tv = (TextView) v.findViewById(R.id.text);
        tv.setText(title);

        ImageView iv = (ImageView) v.findViewById(R.id.icon);
        iv.setVisibility(View.GONE);

        tv = (TextView) v.findViewById(R.id.new_info);
        tv.setVisibility(View.GONE);

        tv = (TextView) v.findViewById(R.id.description);
        tv.setVisibility(View.GONE);
    }

    private void onVote() {
        DialogFragment newFragment = RateDialogFragment.newInstance();
        newFragment.show(getSupportFragmentManager(), "rate");
    }

    private void onWelcome() {
        startWelcomeActivity();
    }

    private void onCheckVersion() {
        LOGD(TAG, "onCheckVersion()");
        // A download already in progress blocks a new check and shows a toast instead of the
        // progress dialog.
        if (VersionManager.instance().isApkDownloading()) {
            Toast.makeText(this, R.string.help_apk_downloading, Toast.LENGTH_SHORT)
                    .show();
        } else {
            // This pause is paired with the resume in mServiceReciver, which runs for every
            // "version" result whatever its status.
            VersionManager.instance().pause();
            mCheckDialogFragment.show(getSupportFragmentManager(), "about");
            FakeService.checkVersion(this);
        }
    }

    private void onItemsPrivacy() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.example-vendor.example/license/privacy.html"));
        startActivity(intent);
    }

    /**
     * Clicking the weibo row only logs.
     */
    private void onSinaWeibo() {
        LOGD(TAG, "onSinaWeibo()");

    }

    private BroadcastReceiver mServiceReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast on this action must carry a key, and a missing or empty key throws
            // IllegalStateException. Only "version" is handled; other keys are logged and ignored.
            String key = intent.getStringExtra("com.qz.nearby.engine.sync.KEY");
            if (TextUtils.isEmpty(key)) {
                throw new IllegalStateException("no key");
            }
            LOGD(TAG, "key=" + key);
            String status = intent.getStringExtra("com.qz.nearby.engine.sync.STATUS");
            LOGD(TAG, "onReceive() : " + status);
            if (key.equals("version")) {
                // Only these two statuses touch the progress dialog, while the resume below runs
                // for any status.
                if (status.equals("service_status_ok")) {
                    checkOk();
                } else if (status.equals("service_status_failed")) {
                    // ErrorHandler.showError reads the error details from this same intent.
                    ErrorHandler.showError(AboutActivity.this, intent);
                    checkFailed();
                }
                VersionManager.instance().resume();
            } else {
                LOGW(TAG, "unknown key=" + key);
            }
        }
    };

    private void checkOk() {
        mCheckDialogFragment.dismissAllowingStateLoss();
        mVersionInfo = PreUtils.getNewVersion(this);
        LOGD(TAG, "checkOk() : " + mVersionInfo);
        // VersionManager decides from the versionCode whether the update is newer. If an APK for
        // that code is already downloaded, VersionDialogActivity opens directly. Otherwise the
        // user is asked to download, with the change list rendered from HTML.
        if (VersionManager.isNewVersion(this, mVersionInfo.versionCode)) {
            if (VersionManager.isApkDownloaded(this, mVersionInfo.versionCode)) {
                startVersionDialogActivity(mVersionInfo.versionCode, mVersionInfo.changelist);
            } else {
                mDownloadVersionDialog
                        .setValue(getString(R.string.download_new_version),
                                Html.fromHtml(mVersionInfo.changelist));
                // Added through a transaction with commitAllowingStateLoss, because this runs from
                // a broadcast that may arrive after the activity has saved its state.
                getSupportFragmentManager().beginTransaction()
                        .add(mDownloadVersionDialog, "about").commitAllowingStateLoss();
            }
        } else {
            Toast.makeText(this, R.string.no_new_version, Toast.LENGTH_SHORT).show();
        }
    }

    private void checkFailed() {
        mCheckDialogFragment.dismissAllowingStateLoss();
    }

    private void downloadNewVersion() {
        VersionManager.instance()
                .downloadApk(this, mVersionInfo.url, mVersionInfo.versionCode,
                        getString(R.string.app_name), getString(R.string.download_new_version));
    }

    public void rate() {
        // The market: URI opens this package's store page. If no app can handle it,
        // ActivityNotFoundException is caught and a toast reports that no market was found.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.market_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rating confirmation dialog. Its positive button casts the host to AboutActivity and calls
     * rate, so it works only when shown from this activity; the negative button does nothing.
     */
    public static class RateDialogFragment extends DialogFragment {
        public static RateDialogFragment newInstance() {
            RateDialogFragment f = new RateDialogFragment();
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String appName = getActivity().getString(R.string.app_name);
            ViewGroup v = (ViewGroup) LayoutInflater.from(getActivity())
                    .inflate(R.layout.alert_dialog_textview_entry, null);
            TextView tv = (TextView) v.findViewById(R.id.text);
            tv.setText(getActivity().getString(R.string.rate_app, appName));

            return new AlertDialog.Builder(getActivity())
                    .setTitle(appName)
                    .setView(v)
                    .setPositiveButton(getActivity().getString(R.string.go_rate),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((AboutActivity) getActivity()).rate();
                                }
                            })
                    .setNegativeButton(getActivity().getString(R.string.no_thanks),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                    .create();
        }
    }

    private void startWelcomeActivity() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // Passes show_welcome_as_help as true, and the key must match what WelcomeActivity reads.
        intent.putExtra("show_welcome_as_help", true);
        startActivity(intent);
    }

    private void startVersionDialogActivity(long versioncode, String changeLog) {
        Intent intent = new Intent(this, VersionDialogActivity.class);
        // Starts with FLAG_ACTIVITY_NEW_TASK. version_code is put as a long and change_log as a
        // String, so the receiving activity must read them with the matching getters.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("version_code", versioncode);
        intent.putExtra("change_log", changeLog);
        startActivity(intent);
    }
}
