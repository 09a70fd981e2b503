/*
 * Runs the first step of password recovery: the user enters a phone number and a captcha, confirms
 * in a Yes/No dialog, and the activity sends both values to RegisterAndPasswordAgent as step 1.
 * next() copies the two field values into mPhoneNumber and mCaptcha, and both the request and the
 * later hand-off read those copies, so next() must run before onYes(). When the agent reports
 * action 12, the activity starts RegisterCodeActivity with the phone number, the agent's cookie
 * and mode 1, then finishes itself.
 */
package com.qz.nearby.business.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.qz.nearby.business.R;
import com.qz.nearby.business.engine.RegisterAndPasswordAgent;
import com.qz.nearby.business.fragments.YesOrNoDialogFragment;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends ToolbarActivity
		implements YesOrNoDialogFragment.OnYesOrNoDialogFragmentClickListener {
	private static final String TAG = LogUtils.makeLogTag(FindPasswordActivity.class);

	private EditText mPhoneNumberEdit;
	private EditText mCaptchaEdit;
	private ImageView mValidateCodeView;
	private Button mNextButton;

	/**
	 * Set only in next() and read later by findPasswordStepOne and startRegisterCodeActivity, so
	 * edits made after the dialog opens are not sent.
	 */
	private String mPhoneNumber;
	private String mCaptcha;

	private RegisterAndPasswordAgent mAgent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.LOGD(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);

		// The listener is attached before the agent is first called at the end of onCreate.
		mAgent = new RegisterAndPasswordAgent(this);
		mAgent.setListener(new RegisterAndPasswordAgent.OnActionDoneListener() {

			@Override
			public void onCaptcha(Bitmap captcahImage) {
				// The refresh button asks the agent for a new image, which is also shown here.
				mValidateCodeView.setImageBitmap(captcahImage);
			}

			@Override
			public void onAccountExisted(boolean existed) {
			}

			@Override
			public void onAction(int action) {
				// Only action 12 gets a response; calling finish() removes this screen, so Back on
				// the next screen does not return here.
				if (action == 12) {
					startRegisterCodeActivity();
					finish();
				}
			}
		});

		mPhoneNumberEdit = (EditText) findViewById(R.id.phone);
		mPhoneNumberEdit.addTextChangedListener(new PhoneNumberWatcher());

		ImageView iv = (ImageView) findViewById(R.id.clear_phone);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearPhone();
			}
		});

		mValidateCodeView = (ImageView) findViewById(R.id.image_verification);

		iv = (ImageView) findViewById(R.id.refresh);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAgent.refreshCaptcha();
			}
		});

		mCaptchaEdit = (EditText) findViewById(R.id.captcha);
		iv = (ImageView) findViewById(R.id.clear_captcha);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCaptcha();
			}
		});

		mNextButton = (Button) findViewById(R.id.next);
		// PhoneNumberWatcher enables it once the phone field has at least one character. The
		// captcha field has no watcher, so an empty captcha is caught in next() instead.
		mNextButton.setEnabled(false);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});

		// Called with no arguments once per onCreate, after every view and the listener are wired.
		mAgent.findPassword();
	}

	@Override
	public void onYes() {
		// Sends the request only after the dialog is accepted; onNo does nothing, so the user
		// stays on this screen.
		findPasswordStepOne();
	}

	@Override
	public void onNo() {
	}

	private void clearPhone() {
		mPhoneNumberEdit.setText("");
	}

	private void next() {
		LogUtils.LOGD(TAG, "next()");
		mPhoneNumber = Utils.getText(mPhoneNumberEdit);
		// The phone number is checked first; for example, an empty phone field shows a toast and
		// the captcha is never read.
		if (TextUtils.isEmpty(mPhoneNumber)) {
			Toast.makeText(this, R.string.input_phone_number, Toast.LENGTH_SHORT).show();
		} else {
			mCaptcha = Utils.getText(mCaptchaEdit);
			if (TextUtils.isEmpty(mCaptcha)) {
				String ss = getString(R.string.please_input, getString(R.string.captcha));
				Toast.makeText(this, ss, Toast.LENGTH_SHORT).show();
			} else {
				showFindPasswordConfirmDialog();
			}
		}
	}

	private void showFindPasswordConfirmDialog() {
		YesOrNoDialogFragment df = YesOrNoDialogFragment.newInstance();
		// A number that fails Utils.isMobileNumber is not rejected; it only gets a warning title,
		// and Yes sends the request either way.
		if (!Utils.isMobileNumber(mPhoneNumber)) {
			df.setValue(getString(R.string.warning),
					getString(R.string.send_validate_code_to_wierd_number, mPhoneNumber));
		} else {
			df.setValue(getString(R.string.find_password),
					getString(R.string.send_validate_code_to_number, mPhoneNumber));
		}
		df.show(getSupportFragmentManager(), "find_password");
	}

	private void findPasswordStepOne() {
		LogUtils.LOGD(TAG, "findPasswordStepOne()");

		JSONObject object = new JSONObject();
		try {
			object.put("phonenumber", mPhoneNumber);
			object.put("captcha", mCaptcha);
		} catch (JSONException e) {
			// If building the JSON fails, nothing is sent and no message is shown.
			return;
		}
		// Step 1 sends a JSON object with "phonenumber" and "captcha" keys.
		mAgent.findPassword(1, object.toString());
	}

	private void clearCaptcha() {
		mCaptchaEdit.setText("");
	}

	private void startRegisterCodeActivity() {
		LogUtils.LOGD(TAG, "startRegisterCodeActivity()");

		Intent intent = new Intent(this, RegisterCodeActivity.class);
		intent.putExtra("phone_number", mPhoneNumber);
		// The agent's cookie is passed on so the next screen's agent can reuse it.
		intent.putExtra("cookie", mAgent.getCookie());
		intent.putExtra("mode", 1);
		startActivity(intent);
	}

	public class PhoneNumberWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Checks the phone length after each edit; clearing the field with clearPhone()
			// disables Next again.
			mNextButton.setEnabled(s.length() > 0);
		}
	}
}
