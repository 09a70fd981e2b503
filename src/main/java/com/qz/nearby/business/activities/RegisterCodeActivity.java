/*
 * Handles the SMS-code step of registration or password recovery for the phone number passed in
 * the launching intent. The user types the code, or an incoming SMS fills it in. The done button
 * then either registers through RegisterAndPasswordAgent and logs in, or hands the code and cookie
 * to FindPasswordDoneActivity. In register mode the flow continues through the agent listener,
 * which calls login() on action 23, and then through a local "login" broadcast that closes the
 * screen or shows a failure dialog. A Handler-driven ticker counts down before retry is enabled,
 * sharing mCountDown and mCountDownTimes with onRetry and getCountDownTimes.
 */
package com.qz.nearby.business.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.R;
import com.qz.nearby.business.engine.RegisterAndPasswordAgent;
import com.qz.nearby.business.fragments.DialogNotificationFragment;
import com.qz.nearby.business.fragments.ProgressDialogFragment;
import com.qz.nearby.business.fragments.YesOrNoDialogFragment;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCodeActivity extends ToolbarActivity implements YesOrNoDialogFragment.OnYesOrNoDialogFragmentClickListener,
        DialogNotificationFragment.OnOkClickListener {
    /**
     * Values of the "mode" intent extra. onCreate rejects MODE_UNKNOWN, and any value other than
     * MODE_REGISTER takes the find-password branches in done() and onHome().
     */
    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_FIND_PASSWORD = 1;
    public static final int MODE_REGISTER = 2;
    private static final String TAG = LogUtils.makeLogTag(RegisterCodeActivity.class);

    /**
     * Action of the system SMS broadcast that SmsReceiver listens for. The receiver is registered
     * in onCreate and released in onDestroy.
     */
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private SmsReceiver mSmsReceiver;

    private int mMode;
    private RegisterAndPasswordAgent mAgent;

    private EditText mCaptchaEdit;
    private Button mDoneButton;
    private Button mRetryButton;
    private String mPhoneNumber;
    /**
     * Ticks left before the retry button is enabled. Each tick lowers it by one and schedules the
     * next tick 1000 * mCountDownTimes ms later.
     */
    private int mCountDown;
    /**
     * Tick interval multiplier in seconds, cycled through 1 to 3 by getCountDownTimes on each
     * retry.
     */
    private int mCountDownTimes;
    private YesOrNoDialogFragment mDialog;
    /**
     * Password from the launching intent; only login() uses it, after the agent reports action 23.
     */
    private String mPassword;
    private ProgressDialogFragment mLoginDialog;
    private DialogNotificationFragment mNotifyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Both required extras are checked before any setup, so the activity fails at once instead
        // of running without a mode or phone number.
        mMode = getIntent().getIntExtra("mode", MODE_UNKNOWN);
        if (mMode == MODE_UNKNOWN) {
            throw new IllegalStateException("unknown mode");
        }
        String cookie = getIntent().getStringExtra("cookie");
        mPassword = getIntent().getStringExtra("password");

        mPhoneNumber = getIntent().getStringExtra("phone_number");
        if (TextUtils.isEmpty(mPhoneNumber)) {
            throw new IllegalStateException("phone number is null");
        }

        mAgent = new RegisterAndPasswordAgent(this);
        mAgent.setCookie(cookie);
        // action 23 starts the login and 4 is only logged. Any other action throws.
        mAgent.setListener(new RegisterAndPasswordAgent.OnActionDoneListener() {
            @Override
            public void onAction(int action) {
                switch (action) {
                    case 23: {
                        login();
                        break;
                    }
                    case 4: {
                        LogUtils.LOGD(TAG, "resent sms request");
                        break;
                    }
                    default: {
                        throw new IllegalStateException("unknown action=" + action);
                    }
                }
            }

            @Override
            public void onCaptcha(Bitmap captchaImage) {
            }

            @Override
            public void onAccountExisted(boolean exist) {
            }
        });


        setContentView(R.layout.activity_register_code);
        if (mMode == MODE_FIND_PASSWORD) {
            getSupportActionBar().setTitle(R.string.find_password);
        }

        // The field takes numbers only and the clear icon empties it. The watcher keeps done
        // enabled only while the field is non-empty.
        mCaptchaEdit = (EditText) findViewById(R.id.captcha);
        mCaptchaEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        ImageView iv = (ImageView) findViewById(R.id.clear_captcha);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });
        mCaptchaEdit.addTextChangedListener(new CaptchaCodeWatcher());

        // The first countdown is 60 ticks one second apart, and retry stays disabled until the
        // ticker reaches zero.
        mCountDown = 60;
        mCountDownTimes = 1;
        mRetryButton = (Button) findViewById(R.id.retry);
        mRetryButton.setEnabled(false);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetry();
            }
        });

        mDoneButton = (Button) findViewById(R.id.done);
        if (mMode == MODE_FIND_PASSWORD) {
            mDoneButton.setText(R.string.next);
        }
        mDoneButton.setEnabled(false);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        // One dialog instance is reused for every quit confirmation shown by onHome.
        mDialog = YesOrNoDialogFragment.newInstance();

        TextView tv = (TextView) findViewById(R.id.description);
        tv.setText(getString(R.string.send_sms_code_to, mPhoneNumber));

        // The SMS receiver is registered in both modes. The login receiver is registered only in
        // register mode, the same condition onDestroy uses to unregister it.
        mSmsReceiver = new SmsReceiver();
        IntentFilter filter = new IntentFilter(SMS_RECEIVED);
        registerReceiver(mSmsReceiver, filter);


        if (mMode == MODE_REGISTER) {
            IntentFilter rFilter = new IntentFilter("com.qz.nearby.engine.sync.BROADCAST");
            LocalBroadcastManager.getInstance(this).registerReceiver(mLoginReciver, rFilter);
        }
    }

    @Override
    protected void onResume() {
        LogUtils.LOGD(TAG, "onResume()");
        super.onResume();

        // avoid a second tick chain when the activity is resumed again
        mHandler.removeCallbacks(mTicker);
        // Running the ticker directly shows the current count at once and starts a new chain of
        // delayed ticks. Each run also lowers a positive mCountDown by one, so the count drops on
        // every resume.
        mTicker.run();
    }

    @Override
    protected void onStop() {
        LogUtils.LOGD(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending ticks would otherwise keep touching the views after destruction. Both receivers
        // are released under the same conditions used to register them.
        mHandler.removeCallbacks(mTicker);
        unregisterReceiver(mSmsReceiver);

        if (mMode == MODE_REGISTER) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginReciver);
        }
    }

    /**
     * Back uses the same confirmation as the toolbar home button, so leaving this way always goes
     * through the yes/no dialog.
     */
    @Override
    public void onBackPressed() {
        onHome();
    }

    /**
     * OK on the login-failure notification closes this screen.
     */
    @Override
    public void onOk() {
        finish();
    }

    /**
     * In register mode, an empty code field shows register_code_delay formatted with 15; otherwise
     * the dialog asks whether to quit. Find-password mode always asks the quit question, and only
     * onYes finishes.
     */
    @Override
    protected void onHome() {
        if (mMode == MODE_REGISTER) {
            if (TextUtils.isEmpty(Utils.getText(mCaptchaEdit))) {
                mDialog.setValue(getString(R.string.register),
                        getString(R.string.register_code_delay,
                        15));
            } else {
                mDialog.setValue(getString(R.string.register),
                        getString(R.string.do_you_want_to_quit));
            }
            mDialog.show(getSupportFragmentManager(), "register");
        } else {
            mDialog.setValue(getString(R.string.find_password),
                    getString(R.string.do_you_want_to_quit));
            mDialog.show(getSupportFragmentManager(), "find_password");
        }
    }

    @Override
    public void onYes() {
        finish();
    }

    @Override
    public void onNo() {
    }

    public class CaptchaCodeWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence seq, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        /**
         * Fires on every edit, including setText from clear(), onRetry and SmsReceiver, so the
         * done button follows the field's contents.
         */
        @Override
        public void onTextChanged(CharSequence seq, int start, int before, int count) {
            mDoneButton.setEnabled(seq.length() > 0);
        }
    }


    private void clear() {
        mCaptchaEdit.setText("");
    }

    /**
     * Re-checks the phone number and code before branching. Find-password mode finishes right
     * after starting the next activity. Register mode stays open until the agent listener and the
     * login broadcast respond.
     */
    private void done() {
        LogUtils.LOGD(TAG, "done()");

        if (TextUtils.isEmpty(mPhoneNumber)) {
            LogUtils.LOGE(TAG, "done() : no phone number");
            return;
        }

        String code = Utils.getText(mCaptchaEdit);
        if (TextUtils.isEmpty(code)) {
            LogUtils.LOGE(TAG, "done() : no captcha");
            return;
        }

        if (mMode == MODE_REGISTER) {
            registerDone(code);
        } else {
            startFindPasswordDoneActivity(code);
            finish();
        }
    }

    /**
     * Retry is enabled only after the ticker hit zero, so no tick is pending when the chain
     * restarts here. Example: the first retry raises mCountDownTimes from 1 to 2, giving 120 ticks
     * 2000 ms apart. The third retry wraps it back to 1, giving 60 ticks.
     */
    private void onRetry() {
        mCountDown = getCountDownTimes() * 60;
        mCaptchaEdit.setText("");
        mRetryButton.setEnabled(false);
        mTicker.run();
        mAgent.resendSms();
    }

    /**
     * Extracts a code only from messages containing the app name, taking the 6 characters right
     * after the your_captcha_is text. Example: a 5-character keyword at index 10 yields
     * body[15..21). If fewer than 6 characters follow, or either text is absent, it returns an
     * empty string.
     */
    private String parseMms(String body) {
        String code = "";
        if (body.contains(getString(R.string.app_name))) {
            String keyword = getString(R.string.your_captcha_is);
            int index = body.indexOf(keyword);
            if (index >= 0) {
                int pos = index + keyword.length();
                if (pos + 6 <= body.length()) {
                    code = body.substring(pos, pos + 6);
                }
            }
        }
        return code;
    }

    /**
     * Passes the agent's current cookie together with the typed code to FindPasswordDoneActivity.
     */
    private void startFindPasswordDoneActivity(String code) {
        LogUtils.LOGD(TAG, "startFindPasswordDoneActivity()");
        Intent intent = new Intent(this, FindPasswordDoneActivity.class);
        intent.putExtra("cookie", mAgent.getCookie());
        intent.putExtra("captcha", code);
        startActivity(intent);
    }

    /**
     * Fills the code field from the body of the first PDU in an incoming SMS. The field's watcher
     * then enables done if a code was found.
     */
    private class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.LOGD(TAG, "Intent recieved: " + intent.getAction());

            if (intent.getAction().equals(SMS_RECEIVED)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    SmsMessage[] msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < pdus.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                    if (msgs.length > -1) {
                        String body = msgs[0].getMessageBody();
                        LogUtils.LOGD(TAG, "Message recieved: " + body);
                        mCaptchaEdit.setText(parseMms(body));
                    }
                }
            }
        }
    }

    /**
     * The Handler is created with the activity on the main thread, so ticks run there and can
     * update the retry button directly.
     */
    private Handler mHandler = new Handler();
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // At zero the chain stops and retry becomes available. Otherwise the count is lowered,
            // shown, and the next tick is queued.
            if (mCountDown <= 0) {
                mRetryButton.setText(getString(R.string.send_sms_code_again));
                mRetryButton.setEnabled(true);
            } else {
                mCountDown--;
                mRetryButton.setText(getString(R.string.receive_sms_code_time, mCountDown));

                final long start = SystemClock.uptimeMillis();
                final long next = start + 1000 * mCountDownTimes;
                mHandler.postAtTime(mTicker, next);
            }
        }
    };


    /**
     * Sends {"activateCode": code} with agent action 2. The agent's reply comes back through the
     * listener set in onCreate.
     */
    private void registerDone(String code) {
        LogUtils.LOGD(TAG, "registerDone() : " + code);
        JSONObject reg = new JSONObject();
        try {
            reg.put("activateCode", code);
        } catch (JSONException e) {
            return;
        }


        mAgent.register(2, reg.toString());
    }

    /**
     * Shows a non-cancelable progress dialog, then asks FakeService to log in with the number and
     * password. The outcome arrives through mLoginReciver.
     */
    private void login() {
        LogUtils.LOGD(TAG, "login : " + mPhoneNumber + ", " + mPassword.length());

        showDialog();
        FakeService.login(this,  mPhoneNumber, mPassword);
    }

    /**
     * The progress dialog is created once and reused on later logins.
     */
    private void showDialog() {
        if (mLoginDialog == null) {
            mLoginDialog = ProgressDialogFragment.newInstance(
                    getString(R.string.login_wait)
            );
            mLoginDialog.setCancelable(false);
        }
        mLoginDialog.show(getSupportFragmentManager(), "login");
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even when the broadcast arrives after the
     * activity state was saved.
     */
    private void hideDialog() {
        if (mLoginDialog != null) {
            mLoginDialog.dismissAllowingStateLoss();
        }
    }

    private void loginOk() {
        hideDialog();

        finish();
    }

    /**
     * The failure notification is created once. Its OK button calls onOk, which finishes the
     * activity.
     */
    private void loginFailed() {
        hideDialog();

        if (mNotifyDialog == null) {
            mNotifyDialog = DialogNotificationFragment.newInstance(getString(R.string.login),
                    getString(R.string.login_failed));
        }
        mNotifyDialog.show(getSupportFragmentManager(), "login_failed");
    }

    /**
     * Handles local broadcasts from the sync engine. Only the "login" key is acted on, and
     * statuses other than ok or failed are ignored.
     */
    private BroadcastReceiver mLoginReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("com.qz.nearby.engine.sync.KEY");
            if (TextUtils.isEmpty(key)) {
                throw new IllegalStateException("no key");
            }
            LogUtils.LOGD(TAG, "key=" + key);

            String status = intent.getStringExtra("com.qz.nearby.engine.sync.STATUS");
            LogUtils.LOGD(TAG, "onReceive() : " + status);

            if (key.equals("login")) {
                if (status.equals("service_status_ok")) {
                    loginOk();
                } else if (status.equals("service_status_failed")) {
                    ErrorHandler.showError(RegisterCodeActivity.this, intent);
                    loginFailed();
                }
            } else {
                LogUtils.LOGW(TAG, "unknown key=" + key);
            }
        }
    };

    /**
     * Advances the multiplier 1, 2, 3, then back to 1, and returns the new value.
     */
    private int getCountDownTimes() {
        if (mCountDownTimes >= 3) {
            mCountDownTimes = 1;
        } else {
            mCountDownTimes++;
        }
        return mCountDownTimes;
    }
}
