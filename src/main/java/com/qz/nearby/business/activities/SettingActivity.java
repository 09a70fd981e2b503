/*
 * Builds the settings menu from a shared row layout and routes each row to its own screen,
 * handling logout in place. The quit and account rows are disabled and greyed out when no user is
 * logged in. Feedback checks the login state at click time and opens login instead when needed.
 * Logout shows a non-cancelable progress dialog and calls FakeService.logout. The result returns
 * as a local broadcast with key "logout", which either finishes the activity or shows the error.
 */
package com.qz.nearby.business.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.R;
import com.qz.nearby.business.fragments.ProgressDialogFragment;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

public class SettingActivity extends ToolbarActivity {
    private static final String TAG = LogUtils.makeLogTag(SettingActivity.class);
    /**
     * Created once in onCreate and reused. It is non-cancelable, so the user cannot dismiss it
     * while logout is running.
     */
    private ProgressDialogFragment mLogoutFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        // Each row uses the same item layout. A create helper sets the label and hides unused
        // parts before the click handler is attached.
        View v = findViewById(R.id.quit);
        createItemQuit(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogout();
            }
        });

        v = findViewById(R.id.account);
        createAccountItem(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccountManager();
            }
        });

        v = findViewById(R.id.notification);
        createItem(v, R.string.notification_setting);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNotificationSettingActivity();
            }
        });

        v = findViewById(R.id.common);
        createItem(v, R.string.common_setting);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCommonSettingActivity();
            }
        });

        v = findViewById(R.id.feedback);
        createItem(v, R.string.feedback);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login state is checked on every click, not at creation, so a user who logs in
                // later reaches feedback directly.
                if (Utils.isLogin(SettingActivity.this)) {
                    startFeedbackActivity();
                } else {
                    startLoginActivity();
                }
            }
        });

        v = findViewById(R.id.about);
        createItem(v, R.string.about);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAboutActivity();
            }
        });

        mLogoutFragment = ProgressDialogFragment.newInstance(getString(R.string.logout_wait));
        mLogoutFragment.setCancelable(false);

        IntentFilter filter = new IntentFilter("com.qz.nearby.engine.sync.BROADCAST");
        // Stays registered until onDestroy, not just while visible, so a logout result arriving
        // while the screen is stopped is still handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReciver, filter);
    }

    @Override
    protected void onStop() {
        LogUtils.LOGD(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onResume() {
        LogUtils.LOGD(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        LogUtils.LOGD(TAG, "onStop()");
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReciver);
    }

    /**
     * Red label with no icon, arrow, badge or description. When logged out the row is disabled and
     * greyed, so its click handler, and thus onLogout, does not run.
     */
    private void createItemQuit(View v) {
        v.setVisibility(View.VISIBLE);
        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(R.string.quit);
        text.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        icon.setVisibility(View.GONE);
        ImageView ico = (ImageView) v.findViewById(R.id.next_indicator);
        ico.setVisibility(View.GONE);
        TextView newInfo = (TextView) v.findViewById(R.id.new_info);
        newInfo.setVisibility(View.GONE);
        TextView description = (TextView) v.findViewById(R.id.description);
        description.setVisibility(View.GONE);

        if (!Utils.isLogin(this)) {
            v.setEnabled(false);
            text.setTextColor(getResources().getColor(android.R.color.darker_gray));
        }
    }

    /**
     * Same stripped-down row as quit but with the layout's text colour, and likewise disabled and
     * greyed when logged out.
     */
    private void createAccountItem(View v) {
        v.setVisibility(View.VISIBLE);
        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(R.string.account_manager);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        icon.setVisibility(View.GONE);
        ImageView ico = (ImageView) v.findViewById(R.id.next_indicator);
        ico.setVisibility(View.GONE);
        TextView newInfo = (TextView) v.findViewById(R.id.new_info);
        newInfo.setVisibility(View.GONE);
        TextView description = (TextView) v.findViewById(R.id.description);
        description.setVisibility(View.GONE);

        if (!Utils.isLogin(this)) {
            v.setEnabled(false);
            text.setTextColor(getResources().getColor(android.R.color.darker_gray));
        }
    }

    /**
     * Unlike the quit and account rows, this one leaves the next_indicator arrow as the layout
     * sets it and never disables itself.
     */
    private void createItem(View v, int res) {
        v.setVisibility(View.VISIBLE);
        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(res);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        icon.setVisibility(View.GONE);
        TextView newInfo = (TextView) v.findViewById(R.id.new_info);
        newInfo.setVisibility(View.GONE);
        TextView description = (TextView) v.findViewById(R.id.description);
        description.setVisibility(View.GONE);
    }

    private void onAccountManager() {
        startAccountSettingActivity();
    }

    /**
     * The dialog is shown before the request starts and stays up until mServiceReciver sees a
     * logout result.
     */
    private void onLogout() {
        mLogoutFragment.show(getSupportFragmentManager(), "logout");

        FakeService.logout(this);
    }

    /**
     * Only the "logout" key is acted on and a missing key throws. Statuses other than ok or failed
     * leave the progress dialog showing.
     */
    private BroadcastReceiver mServiceReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("com.qz.nearby.engine.sync.KEY");
            if (TextUtils.isEmpty(key)) {
                throw new IllegalStateException("no key");
            }
            LogUtils.LOGD(TAG, "key=" + key);

            String status = intent.getStringExtra("com.qz.nearby.engine.sync.STATUS");
            LogUtils.LOGD(TAG, "onReceive() : " + status);

            if (key.equals("logout")) {
                if (status.equals("service_status_ok")) {
                    logoutOk();
                } else if (status.equals("service_status_failed")) {
                    logoutFailed(intent);
                }
            } else {
                LogUtils.LOGW(TAG, "unknown key=" + key);
            }
        }
    };

    /**
     * dismissAllowingStateLoss is used because the result may arrive after the state was saved. A
     * successful logout closes settings.
     */
    private void logoutOk() {
        mLogoutFragment.dismissAllowingStateLoss();
        finish();
    }

    /**
     * Failure keeps the screen open and passes the broadcast intent to ErrorHandler, which shows
     * the error.
     */
    private void logoutFailed(Intent intent) {
        mLogoutFragment.dismissAllowingStateLoss();

        ErrorHandler.showError(this, intent);
    }

    private void startAccountSettingActivity() {
        Intent intent = new Intent(this, AccountManagerActivity.class);
        startActivity(intent);
    }

    private void startCommonSettingActivity() {
        Intent intent = new Intent(this, CommonSettingActivity.class);
        startActivity(intent);
    }

    private void startNotificationSettingActivity() {
        Intent intent = new Intent(this, NotificationSettingActivity.class);
        startActivity(intent);
    }

    private void startLocationSettingActivity() {
        Intent intent = new Intent(this, LocationSettingActivity.class);
        startActivity(intent);
    }

    private void startFeedbackActivity() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    private void startAboutActivity() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
}
