/*
 * Signs a user in by handing the entered username and password to FakeService.login and waiting
 * for the outcome as a local broadcast. onCreate wires the buttons, prefills the last stored
 * account and avatar, and registers mServiceReciver, which onDestroy unregisters. A non-cancelable
 * progress dialog is shown while the request runs. A login broadcast with an ok status closes it
 * and finishes the activity; a failed one shows the error and closes only the dialog.
 */
package com.qz.nearby.business.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.R;
import com.qz.nearby.business.fragments.ProgressDialogFragment;
import com.qz.nearby.business.utils.ContactPhotoLoader;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.ImageUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGW;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends ActionBarActivity {

    private static final String TAG = makeLogTag(LoginActivity.class);

    // UI references.
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;

    private ContactPhotoLoader mContactPhotoLoader;

    private ProgressDialogFragment mLoginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        // The loader follows the activity's lifecycle, resumed in onResume and stopped in onStop.
        mContactPhotoLoader = new ContactPhotoLoader(this,
                R.drawable.ic_contact_picture);

        mUsernameEdit = (EditText) findViewById(R.id.username);
        mPasswordEdit = (EditText) findViewById(R.id.password);

        // Created once and reused for each attempt. It is not cancelable, so the user cannot
        // dismiss it while the login is pending; only a matching broadcast closes it.
        mLoginFragment = ProgressDialogFragment.newInstance(getString(R.string.login_wait));
        mLoginFragment.setCancelable(false);

        Button loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLogin();
            }
        });

        TextView registerView = (TextView) findViewById(R.id.register);
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Register replaces this screen by finishing it, whereas forgot password opens on
                // top and leaves this screen in the back stack.
                startRegsiterActivity();
                finish();
            }
        });

        TextView closeView = (TextView) findViewById(R.id.close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView forgetPasswordView = (TextView) findViewById(R.id.forget_password);
        forgetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFindPasswordActivity();
            }
        });

        // Registered here and removed in onDestroy, so results are received even while the
        // activity is stopped, for as long as it exists.
        IntentFilter filter = new IntentFilter("com.qz.nearby.engine.sync.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReciver, filter);

        showLastHeaderImage((ImageView) findViewById(R.id.header));

        String account = PreUtils.getAccount(this);
        if (!TextUtils.isEmpty(account)) {
            mUsernameEdit.setText(account);
        }
    }

    @Override
    protected void onResume() {
        LOGD(TAG, "onResume()");
        super.onResume();
        mContactPhotoLoader.resume();
    }

    @Override
    protected void onStop() {
        LOGD(TAG, "onStop()");
        super.onStop();
        mContactPhotoLoader.stop();
    }

    @Override
    protected void onDestroy() {
        LOGD(TAG, "onStop()");
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReciver);
    }

    /**
     * The username is checked before the password, and the first empty one stops the attempt with
     * a toast. The dialog is shown before the service call so it is already up when the result
     * arrives.
     */
    private void onLogin() {
        String u = Utils.getText(mUsernameEdit);
        if (TextUtils.isEmpty(u)) {
            Toast.makeText(this, R.string.input_username, Toast.LENGTH_SHORT).show();
            return;
        }

        String p = Utils.getText(mPasswordEdit);
        if (TextUtils.isEmpty(p)) {
            Toast.makeText(this, R.string.input_password, Toast.LENGTH_SHORT).show();
            return;
        }

        showDialog();

        FakeService.login(this, u, p);
    }

    private BroadcastReceiver mServiceReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast on this action must carry a key, or this throws; keys other than
            // login are only logged.
            String key = intent.getStringExtra("com.qz.nearby.engine.sync.KEY");
            if (TextUtils.isEmpty(key)) {
                throw new IllegalStateException("no key");
            }

            LOGD(TAG, "key=" + key);

            String status = intent.getStringExtra("com.qz.nearby.engine.sync.STATUS");
            LOGD(TAG, "onReceive() : " + status);

            if (key.equals("login")) {
                // Statuses other than the ok and failed values do nothing and leave the progress
                // dialog open.
                if (status.equals("service_status_ok")) {
                    loginOk();
                } else if (status.equals("service_status_failed")) {
                    ErrorHandler.showError(LoginActivity.this, intent);
                    loginFailed();
                }
            } else {
                LOGW(TAG, "unknown key=" + key);
            }
        }
    };

    private void startRegsiterActivity() {
        LOGD(TAG, "startRegsiterActivity()");

        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    private void startFindPasswordActivity() {
        LOGD(TAG, "startFindPasswordActivity()");

        Intent intent = new Intent(this, FindPasswordActivity.class);
        startActivity(intent);
    }

    private void loginOk() {
        hideDialog();
        finish();
    }

    private void loginFailed() {
        hideDialog();
    }

    private void showDialog() {
        mLoginFragment.show(getSupportFragmentManager(), "login");
    }

    private void hideDialog() {
        // Allowing state loss lets the dialog close even when the broadcast arrives after the
        // activity's state was saved, where a plain dismiss would throw.
        mLoginFragment.dismissAllowingStateLoss();
    }

    /**
     * Shows the avatar stored from an earlier session, if any; otherwise the view keeps its layout
     * image.
     */
    private void showLastHeaderImage(ImageView iv) {
        String avatar = PreUtils.getAvatar(this);
        if (!TextUtils.isEmpty(avatar)) {
            ImageUtils.showImage(this, iv, avatar, false);
        }
    }
}
