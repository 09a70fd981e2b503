/*
 * Lets the user change the account password. Tapping the change-password row opens
 * ChangePasswordDialog, whose OK button passes the three field texts to changePassword. That
 * method validates them locally, and if they pass, onChangePassword sends them as a JSON string
 * through FakeService.changePassword. The outcome comes back as a local broadcast with key
 * "authentication" to mServiceReceiver, registered from onCreate to onDestroy. It shows a success
 * toast for the change-password action or lets ErrorHandler show the error.
 */
package com.qz.nearby.business.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGW;

public class AccountManagerActivity extends ToolbarActivity {
    private static final String TAG = LogUtils.makeLogTag(AccountManagerActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manager);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        // The row reuses a shared layout: createItem sets its title and hides its result text.
        View v = findViewById(R.id.change_password);
        createItem(v, R.string.change_password);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordDialog df = ChangePasswordDialog
                        .newInstance(getString(R.string.change_password));
                // A new dialog instance is created for each tap. The title travels in the
                // arguments bundle, so it survives recreation of the fragment.
                df.show(getSupportFragmentManager(), "find_passowrd");
            }
        });
        // Registered for the activity's whole lifetime and matched by the unregister in onDestroy.
        IntentFilter filter = new IntentFilter("com.qz.nearby.engine.sync.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
    }

    private void createItem(View v, int textRes) {
        TextView tv = (TextView) v.findViewById(R.id.text);
        tv.setText(textRes);
        tv = (TextView) v.findViewById(R.id.result);
        tv.setVisibility(View.GONE);
    }

    /**
     * The three EditText fields are assigned in onCreateDialog, so showPassword and the OK handler
     * work only after the dialog has been built.
     */
    public static class ChangePasswordDialog extends DialogFragment {
        private EditText mOldPwdEdit;
        private EditText mNewPwdEdit;
        private EditText mRepeatPwdEdit;

        public static ChangePasswordDialog newInstance(String title) {
            ChangePasswordDialog frag = new ChangePasswordDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String title = getArguments().getString("title");
            View v = LayoutInflater.from(getActivity())
                    .inflate(R.layout.alert_dialog_change_password, null);
            mOldPwdEdit = (EditText) v.findViewById(R.id.old_password);
            mNewPwdEdit = (EditText) v.findViewById(R.id.new_password);
            mRepeatPwdEdit = (EditText) v.findViewById(R.id.repeat_password);
            // Checking the box switches all three fields together between visible and masked text.
            final CheckBox cb = (CheckBox) v.findViewById(R.id.show_password);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showPassword(isChecked);
                }
            });

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setView(v)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // Casts the host to AccountManagerActivity, so the dialog must be
                                // shown from that activity. Utils.getText supplies each field's
                                // content.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((AccountManagerActivity) getActivity())
                                            .changePassword(Utils.getText(mOldPwdEdit),
                                                    Utils.getText(mNewPwdEdit),
                                                    Utils.getText(mRepeatPwdEdit));
                                }
                            }
                    )
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                    .create();
        }

        /**
         * TYPE_CLASS_TEXT is combined with the visible-password variation when checked and with
         * the password variation otherwise. All three fields always get the same type.
         */
        void showPassword(boolean isChecked) {
            if (isChecked) {
                mOldPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mNewPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mRepeatPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                mOldPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mNewPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mRepeatPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
    }

    private void changePassword(String oldPwd, String newPwd, String repeatPwd) {
        // Checks run in order and stop at the first failure, each with its own toast: an empty
        // field, a new password over 30 characters, one under 6, then a mismatch with the repeat.
        // For example, a 5-character new password that matches its repeat gets the 6-character
        // message, while lengths 6 through 30 pass. The old password's length is not checked here.
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd) ||
                TextUtils.isEmpty(repeatPwd)) {
            Toast.makeText(this, R.string.help_input_password,
                    Toast.LENGTH_SHORT).show();
        } else if (newPwd.length() > 30) {
            Toast.makeText(this,
                    getString(R.string.password_more_than, 30),
                    Toast.LENGTH_SHORT).show();
        } else if (newPwd.length() < 6) {
            Toast.makeText(this,
                    getString(R.string.password_less_than, 6),
                    Toast.LENGTH_SHORT).show();
        } else if (!newPwd.equals(repeatPwd)) {
            Toast.makeText(this,
                    R.string.help_password_not_equal,
                    Toast.LENGTH_SHORT).show();
        } else {
            onChangePassword(oldPwd, newPwd, repeatPwd);
        }
    }

    /**
     * Builds a JSON object with oldPassword, newPassword and repeatPassword and hands its string
     * form to FakeService.changePassword. The result arrives later through mServiceReceiver, not
     * as a return value. If building the JSON throws, nothing is sent or shown.
     */
    private void onChangePassword(String oldPwd, String newPwd, String repeatPwd) {
        LOGD(TAG, "onChangePassword()");
        JSONObject object = new JSONObject();
        try {
            object.put("oldPassword", oldPwd);
            object.put("newPassword", newPwd);
            object.put("repeatPassword", repeatPwd);
        } catch (JSONException e) {
            return;
        }
        FakeService.changePassword(this, object.toString());
    }

    private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a key throws IllegalStateException. Only "authentication" is
            // handled, and the ACTION_KEY extra tells which account operation the status belongs
            // to.
            String key = intent.getStringExtra("com.qz.nearby.engine.sync.KEY");
            if (TextUtils.isEmpty(key)) {
                throw new IllegalStateException("no key");
            }
            String status = intent.getStringExtra("com.qz.nearby.engine.sync.STATUS");
            String action = intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
            LOGD(TAG, "onReceive() : key=" + key + ", action=" + action + ", status=" + status);

            if (key.equals("authentication")) {
                if (status.equals("service_status_ok")) {
                    serviceOk(action);
                } else if (status.equals("service_status_failed")) {
                    // On failure ErrorHandler shows the error taken from the intent, and
                    // serviceFailed itself only logs.
                    ErrorHandler.showError(AccountManagerActivity.this, intent);
                    serviceFailed(action);
                }
            } else {
                LOGW(TAG, "unknown key=" + key);
            }
        }
    };

    private void serviceFailed(String action) {
        LOGD(TAG, "serviceFailed() : " + action);
    }

    private void serviceOk(String action) {
        LOGD(TAG, "serviceOk() : " + action);
        // Only the change-password action gets a success toast. Other successful authentication
        // actions are just logged.
        if (action.equals("com.qz.nearby.action.CHANGE_PASSWORD")) {
            Toast.makeText(this, R.string.change_password_ok, Toast.LENGTH_SHORT).show();
        }
    }
}
