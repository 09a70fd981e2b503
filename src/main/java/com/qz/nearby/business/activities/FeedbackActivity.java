package com.qz.nearby.business.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.R;
import com.qz.nearby.business.fragments.ProgressDialogFragment;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

/**
 * Feedback form. The text is posted with FakeService.postFeedback, and the "feedback" broadcast
 * closes the screen on success or shows the error on failure.
 */
public class FeedbackActivity extends ToolbarActivity {
    private static final String TAG = LogUtils.makeLogTag(FeedbackActivity.class);

    private EditText mFeedbackEdit;
    private ProgressDialogFragment mSendFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        mFeedbackEdit = (EditText) findViewById(R.id.feedback);

        mSendFragment = ProgressDialogFragment.newInstance(getString(R.string.feedback_wait));
        mSendFragment.setCancelable(false);

        IntentFilter filter = new IntentFilter("com.qz.nearby.engine.sync.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReciver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReciver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback_send, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send) {
            send();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void send() {
        String feedback = Utils.getText(mFeedbackEdit);
        if (TextUtils.isEmpty(feedback)) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        mSendFragment.show(getSupportFragmentManager(), "feedback");
        FakeService.postFeedback(this, feedback);
    }

    private BroadcastReceiver mServiceReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("com.qz.nearby.engine.sync.KEY");
            if (TextUtils.isEmpty(key)) {
                throw new IllegalStateException("no key");
            }
            String status = intent.getStringExtra("com.qz.nearby.engine.sync.STATUS");
            LogUtils.LOGD(TAG, "onReceive() : key=" + key + ", status=" + status);

            if (key.equals("feedback")) {
                if (status.equals("service_status_ok")) {
                    mSendFragment.dismissAllowingStateLoss();
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_ok,
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else if (status.equals("service_status_failed")) {
                    mSendFragment.dismissAllowingStateLoss();
                    ErrorHandler.showError(FeedbackActivity.this, intent);
                }
            } else {
                LogUtils.LOGW(TAG, "unknown key=" + key);
            }
        }
    };
}
