/*
 * Shows a dialog-style prompt that offers to install a newer app version. onCreate reads a version
 * code and an HTML change log from the launching intent and stops with an exception if either is
 * missing. It then renders the log and wires two buttons: yes passes the version code to
 * VersionManager.startInstallActivity and closes, no just closes.
 */
package com.qz.nearby.business.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.VersionManager;

public class VersionDialogActivity extends Activity {
    private static final String TAG = LogUtils.makeLogTag(VersionDialogActivity.class);

    /**
     * Always positive once onCreate returns, because a value of 0 or less throws before any view
     * is wired.
     */
    private long mVersionCode;
    private String mChangeLog;

    private View.OnClickListener mYesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtils.LOGD(TAG, "click yes");
            VersionManager.startInstallActivity(VersionDialogActivity.this, mVersionCode);
            finish();
        }
    };

    private View.OnClickListener mNoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtils.LOGD(TAG, "click no");
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_dialog);

        // A missing extra comes back as the default 0, which the check below rejects, so the
        // caller must put a positive long under "version_code".
        mVersionCode = getIntent().getLongExtra("version_code", 0);
        if (mVersionCode <= 0) {
            throw new IllegalStateException("invalid version code=" + mVersionCode);
        }

        // A missing or empty "change_log" extra is rejected just like a bad version code.
        mChangeLog = getIntent().getStringExtra("change_log");
        if (TextUtils.isEmpty(mChangeLog)) {
            throw new IllegalStateException("change log not found");
        }

        TextView tv = (TextView) findViewById(R.id.info);
        // The change log is parsed as HTML, so its tags become styled text rather than being shown
        // literally.
        tv.setText(Html.fromHtml(mChangeLog));

        Button yesButton = (Button) findViewById(R.id.yes);
        yesButton.setOnClickListener(mYesListener);

        Button noButton = (Button) findViewById(R.id.no);
        noButton.setOnClickListener(mNoListener);
    }
}
