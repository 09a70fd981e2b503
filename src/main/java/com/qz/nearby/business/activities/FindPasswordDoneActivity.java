/*
 * Runs the final step of password recovery: it reads a captcha and a cookie from the launching
 * intent, takes a new password, and sends step 2 to RegisterAndPasswordAgent. When the agent
 * reports action 13, it shows a notification whose OK button finishes the activity. Back and the
 * toolbar home button both open a quit confirmation instead of leaving at once, and Yes finishes.
 * A tap on the eye icon switches the field between hidden and visible text.
 */
package com.qz.nearby.business.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.qz.nearby.business.R;
import com.qz.nearby.business.engine.RegisterAndPasswordAgent;
import com.qz.nearby.business.fragments.DialogNotificationFragment;
import com.qz.nearby.business.fragments.YesOrNoDialogFragment;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordDoneActivity extends ToolbarActivity
		implements YesOrNoDialogFragment.OnYesOrNoDialogFragmentClickListener,
		DialogNotificationFragment.OnOkClickListener {
	private static final String TAG = LogUtils.makeLogTag(FindPasswordDoneActivity.class);

	private EditText mPasswordEdit;
	private Button mDoneButton;

	private String mCaptcha;

	private RegisterAndPasswordAgent mAgent;
	private YesOrNoDialogFragment mDialog;

	private DialogNotificationFragment mNotifyDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.LOGD(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password_done);

		// Both extras are required: if either is missing or empty, onCreate throws and the
		// activity does not start.
		mCaptcha = getIntent().getStringExtra("captcha");
		if (TextUtils.isEmpty(mCaptcha)) {
			throw new IllegalStateException("captcha is null");
		}

		String cookie = getIntent().getStringExtra("cookie");
		if (TextUtils.isEmpty(cookie)) {
			throw new IllegalStateException("cookie is null");
		}

		mAgent = new RegisterAndPasswordAgent(this);
		// The cookie is set before any request, so the step 2 call reuses the cookie from the
		// earlier screen.
		mAgent.setCookie(cookie);
		mAgent.setListener(new RegisterAndPasswordAgent.OnActionDoneListener() {

			@Override
			public void onCaptcha(Bitmap captcahImage) {
			}

			@Override
			public void onAccountExisted(boolean existed) {
			}

			@Override
			public void onAction(int action) {
				// Only action 13 gets a response; other actions leave the screen unchanged.
				if (action == 13) {
					showFindPasswordDoneDialog();
				}
			}
		});

		mPasswordEdit = (EditText) findViewById(R.id.password);
		mPasswordEdit.addTextChangedListener(new PasswordWatcher());
		mPasswordEdit.setHint(R.string.reset_password);

		ImageView cb = (ImageView) findViewById(R.id.show_password);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				boolean show;
				// The view tag holds the current visibility. It is null before the first tap,
				// which counts as hidden, so taps go null→shown, shown→hidden, hidden→shown.
				Object val = v.getTag();
				if (val == null) {
					show = true;
				} else {
					show = (boolean) val;
					show = !show;
				}
				ImageView iv = (ImageView) v;
				if (show) {
					iv.setImageResource(R.drawable.ic_edittext_show_password);
				} else {
					iv.setImageResource(R.drawable.ic_edittext_hide_password);
				}
				v.setTag(show);
				showPassword(show);
			}
		});

		mDoneButton = (Button) findViewById(R.id.ok);
		mDoneButton.setEnabled(false);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone();
			}
		});

		// Built once here and shown again on each onHome call.
		mDialog = YesOrNoDialogFragment.newInstance();
		mDialog.setValue(getString(R.string.find_password), getString(R.string.do_you_want_to_quit));
	}

	@Override
	public void onYes() {
		finish();
	}

	@Override
	public void onNo() {
	}

	@Override
	public void onOk() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Sends Back through the same quit confirmation as the toolbar home button.
		onHome();
	}

	@Override
	protected void onHome() {
		mDialog.show(getSupportFragmentManager(), "find_password");
	}

	private void showPassword(boolean show) {
		if (show) {
			// Changing the input type is what shows or hides the text; the icon is updated
			// separately in the click handler.
			mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	private void onDone() {
		if (TextUtils.isEmpty(mCaptcha)) {
			throw new IllegalStateException("no captcha");
		}

		String password = Utils.getText(mPasswordEdit);
		// Lengths 6 through 30 pass; for example, "abc" (length 3) gets the too-short toast and 31
		// characters gets the too-long one.
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.input_password, Toast.LENGTH_SHORT).show();
		} else if (password.length() > 30) {
			Toast.makeText(this, getString(R.string.password_more_than, 30),
					Toast.LENGTH_SHORT).show();
		} else if (password.length() < 6) {
			Toast.makeText(this, getString(R.string.password_less_than, 6),
					Toast.LENGTH_SHORT).show();
		} else {
			JSONObject object = new JSONObject();
			try {
				object.put("activateCode", mCaptcha);
				object.put("newPassword", password);
				// The single password field fills both "newPassword" and "repeatPassword".
				object.put("repeatPassword", password);
			} catch (JSONException e) {
				// If building the JSON fails, nothing is sent and no message is shown.
				return;
			}
			mAgent.findPassword(2, object.toString());
		}
	}

	private void showFindPasswordDoneDialog() {
		// Created on first use and reused if action 13 is reported again.
		if (mNotifyDialog == null) {
			mNotifyDialog = DialogNotificationFragment.newInstance(getString(R.string.find_password),
					getString(R.string.find_password_ok));
		}
		mNotifyDialog.show(getSupportFragmentManager(), "find_password");
	}

	public class PasswordWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only checks for a non-empty field; onDone applies the length limits.
			mDoneButton.setEnabled(s.length() > 0);
		}
	}
}
