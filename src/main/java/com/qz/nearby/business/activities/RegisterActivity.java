/*
 * Drives the sign-up screen. It collects a phone number, display name, password and captcha,
 * checks them locally, then hands them to a RegisterAndPasswordAgent whose callbacks steer the
 * rest of the flow. Pressing next validates the fields and asks the agent whether the account
 * exists. The answer shows either a notice or a confirm dialog, and confirming posts the fields as
 * JSON through the agent. When the agent reports action 22, the phone number, password and agent
 * cookie go to RegisterCodeActivity and this screen closes. The register and quit confirm dialogs
 * share one field, so onYes tells them apart by the fragment tag they were shown with.
 */
package com.qz.nearby.business.activities;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qz.nearby.business.R;
import com.qz.nearby.business.engine.RegisterAndPasswordAgent;
import com.qz.nearby.business.fragments.DialogNotificationFragment;
import com.qz.nearby.business.fragments.YesOrNoDialogFragment;
import com.qz.nearby.business.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends ToolbarActivity implements
		DialogNotificationFragment.OnOkClickListener,
		YesOrNoDialogFragment.OnYesOrNoDialogFragmentClickListener {
	private static final String TAG = makeLogTag(RegisterActivity.class);

	private EditText mPhoneEdit;
	private Button mNextButton;
	/**
	 * Mirrors the term checkbox and starts false on each create; both the next button state and
	 * next() depend on it.
	 */
	private boolean mAgreeTerm;
	private EditText mValidateCodeEdit;
	private ImageView mValidateCodeView;
	private EditText mDisplayNameEdit;
	private EditText mPasswordEdit;
	/**
	 * These four values are captured by next() and read later by callbacks and onYes, so they hold
	 * the text from the last press of next, not the live field contents.
	 */
	private String mPhoneNumber;
	private String mValidateCode;
	private String mDisplayName;
	private String mPassword;
	private RegisterAndPasswordAgent mAgent;
	/**
	 * Holds whichever yes/no dialog was shown last, register or quit; onYes reads its tag to
	 * decide what a yes press means.
	 */
	private YesOrNoDialogFragment mYesOrNoDialogFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOGD(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_start);

		mAgreeTerm = false;
		mAgent = new RegisterAndPasswordAgent(this);
		// The listener is installed before any agent call, so callbacks caused by register() at
		// the end of onCreate find it in place.
		mAgent.setListener(new RegisterAndPasswordAgent.OnActionDoneListener() {
			@Override
			public void onCaptcha(Bitmap captcahImage) {
				mValidateCodeView.setImageBitmap(captcahImage);
			}

			@Override
			public void onAccountExisted(boolean existed) {
				if (existed) {
					showAccountExistedDialog();
				} else {
					showRegisterConfirmDialog();
				}
			}

			@Override
			public void onAction(int action) {
				// Only action 22 is handled. The activity finishes right after starting the next
				// one, so it is removed from the back stack.
				if (action == 22) {
					startRegisterCodeActivity(mPhoneNumber, mPassword);
					finish();
				}
			}
		});

		// phone and clear imageview
		mPhoneEdit = (EditText) findViewById(R.id.phone);
		ImageView iv = (ImageView) findViewById(R.id.clear_phone);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearPhoneNumber();
			}
		});
		// The watcher and the checkbox listener both set the next button, each checking the other
		// condition. Whichever changes last, the button ends up enabled only when the number is
		// non-empty and the term is agreed.
		mPhoneEdit.addTextChangedListener(new ContentWatcher());

		mNextButton = (Button) findViewById(R.id.next);
		// disabled until a number is entered and the term is agreed
		mNextButton.setEnabled(false);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});

		CheckBox agreeTermBox = (CheckBox) findViewById(R.id.register_term_checkbox);
		agreeTermBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mAgreeTerm = isChecked;
						if (mAgreeTerm) {
							String number = Utils.getText(mPhoneEdit);
							if (!TextUtils.isEmpty(number)) {
								mNextButton.setEnabled(true);
							}
						} else {
							mNextButton.setEnabled(false);
						}
					}
				});

		TextView tv = (TextView) findViewById(R.id.register_term_text);
		SpannableString ss = new SpannableString(
				getString(R.string.register_term));
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				startWebViewActivity();
			}
		};
		// Both spans cover the whole string, so every character is blue and clickable. The
		// ClickableSpan only receives taps because LinkMovementMethod is set below.
		ss.setSpan(clickableSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.BLUE), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		mValidateCodeEdit = (EditText) findViewById(R.id.captcha);
		ImageView clear = (ImageView) findViewById(R.id.clear_captcha);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mValidateCodeEdit.setText("");
			}
		});
		mValidateCodeView = (ImageView) findViewById(R.id.image_verification);
		ImageView refresh = (ImageView) findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAgent.refreshCaptcha();
			}
		});

		// display name and password
		mDisplayNameEdit = (EditText) findViewById(R.id.display_name);

		mPasswordEdit = (EditText) findViewById(R.id.password);
		ImageView showPassoword = (ImageView) findViewById(R.id.show_password);
		showPassoword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean show;
				// The view tag stores the current visibility as a Boolean. A null tag means the
				// icon was never clicked, so the first click shows the text and later clicks flip
				// the stored value.
				if (v.getTag() == null) { // the first time
					show = true;
				} else {
					show = (boolean) v.getTag();
					if (show) { // show -> invisible
						show = false;
					} else { // invisible -> show
						show = true;
					}
				}
				ImageView iv = (ImageView) v;
				if (show) {
					iv.setImageResource(R.drawable.ic_edittext_show_password);
				} else {
					iv.setImageResource(R.drawable.ic_edittext_hide_password);
				}
				v.setTag(Boolean.valueOf(show));

				showPassword(show);
			}
		});

		// Called after every view and listener is set up, so any callback it causes, such as
		// onCaptcha writing into mValidateCodeView, finds its fields assigned.
		mAgent.register();
	}

	@Override
	protected void onStop() {
		LOGD(TAG, "onStop()");
		super.onStop();
	}

	@Override
	protected void onResume() {
		LOGD(TAG, "onResume()");
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same quit confirmation as the toolbar home action instead of
		// closing directly.
		onHome();
	}

	@Override
	public void onOk() {
		// The account-existed notice is the only DialogNotificationFragment shown here. Clearing
		// the number also makes the watcher disable the next button.
		mPhoneEdit.setText("");
		mPhoneEdit.requestFocus();
	}

	@Override
	public void onYes() {
		// The tag is the one passed to show(): "register" sends the fields captured by next(),
		// "quit" closes the screen, and any other tag throws.
		String tag = mYesOrNoDialogFragment.getTag();
		if (tag.equals("register")) {
			registerStepOne(mPhoneNumber, mDisplayName, mPassword,
					mValidateCode);
		} else if (tag.equals("quit")) {
			finish();
		} else {
			throw new IllegalStateException("unknown tag=" + tag);
		}
	}

	@Override
	public void onNo() {
		mPhoneEdit.requestFocus();
	}

	@Override
	protected void onHome() {
		showQuitDialog();
	}

	/*
	 * user clicked the clear icon
	 */
	private void clearPhoneNumber() {
		mPhoneEdit.setText("");
	}

	/*
	 * user clicked next
	 */
	private void next() {
		LOGD(TAG, "next()");
		// Checks run in order and stop at the first failure, each with its own toast, so only one
		// problem is reported per press.
		if (!mAgreeTerm) {
			LOGD(TAG, "next() : user not agree term");
			return;
		}

		// phone
		mPhoneNumber = Utils.getText(mPhoneEdit);
		if (TextUtils.isEmpty(mPhoneNumber)) {
			Toast.makeText(this, R.string.input_phone_number,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// display name
		mDisplayName = Utils.getText(mDisplayNameEdit);
		if (TextUtils.isEmpty(mDisplayName)) {
			Toast.makeText(this, R.string.input_display_name,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// password
		mPassword = Utils.getText(mPasswordEdit);
		if (TextUtils.isEmpty(mPassword)) {
			Toast.makeText(this, R.string.input_password,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Lengths 6 to 30 inclusive pass. For example, a 5-character password gets the too-short
		// toast and a 31-character one gets the too-long toast.
		if (mPassword.length() > 30) {
			Toast.makeText(
					this,
					getString(R.string.password_more_than,
							30),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (mPassword.length() < 6) {
			Toast.makeText(
					this,
					getString(R.string.password_less_than,
							6),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// validate code
		mValidateCode = Utils.getText(mValidateCodeEdit);
		if (TextUtils.isEmpty(mValidateCode)) {
			Toast.makeText(this,
					getString(R.string.please_input, getString(R.string.captcha)),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Nothing is registered yet. The answer arrives in onAccountExisted, which chooses between
		// the existed notice and the confirm dialog.
		mAgent.checkAccountExisted(mPhoneNumber);
	}

	/*
	 * show the register confirm dialog
	 */
	private void showRegisterConfirmDialog() {
		mYesOrNoDialogFragment = YesOrNoDialogFragment.newInstance();
		// confirm sending the validate code
		if (!Utils.isMobileNumber(mPhoneNumber)) { // wierd number
			mYesOrNoDialogFragment.setValue(
					getString(R.string.warning),
					getString(R.string.send_validate_code_to_wierd_number,
							mPhoneNumber));
		} else { // mobile phone
			mYesOrNoDialogFragment.setValue(
					getString(R.string.register),
					getString(R.string.send_validate_code_to_number,
							mPhoneNumber));
		}
		// The "register" tag is what onYes uses to route a yes press to registerStepOne.
		mYesOrNoDialogFragment.show(getSupportFragmentManager(), "register");
	}

	/*
	 * first step of registration: send the account info with the captcha
	 */
	private void registerStepOne(String phoneNumber, String displayName, String password, String captcha) {
		LOGD(TAG, "register() : " + phoneNumber);

		// service parameters
		JSONObject object = new JSONObject();
		try {
			object.put("account", phoneNumber);
			object.put("password", password);
			object.put("displayName", displayName);
			object.put("captcha", captcha);
		} catch (JSONException e) {
			// If building the JSON fails, nothing is sent and no message is shown, leaving the
			// user on this screen.
			return;
		}

		// on success the register code activity is started
		mAgent.register(1, object.toString());
	}

	/**
	 * show that the account already exists
	 */
	private void showAccountExistedDialog() {
		DialogNotificationFragment notificationDialog = DialogNotificationFragment
				.newInstance(
						getString(R.string.register),
						getString(R.string.account_existed));
		notificationDialog.show(getSupportFragmentManager(),
				"account_existed");
	}

	/*
	 * show the quit dialog
	 */
	private void showQuitDialog() {
		mYesOrNoDialogFragment = YesOrNoDialogFragment.newInstance();
		mYesOrNoDialogFragment.setValue(
				getString(R.string.register),
				getString(R.string.do_you_want_to_quit));
		mYesOrNoDialogFragment.show(getSupportFragmentManager(), "quit");
	}

	/*
	 * show the term of nearby
	 */
	private void startWebViewActivity() {
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(
				"http://www.site.example/license/agreement.html"));
		startActivity(intent);
	}
	private void startRegisterCodeActivity(String phoneNumber, String password) {
		LOGD(TAG, "startRegisterCodeActivity()");
		Intent intent = new Intent(this, RegisterCodeActivity.class);
		intent.putExtra("phone_number", phoneNumber);
		intent.putExtra("password", password);
		// RegisterCodeActivity receives the number, password and the agent's current cookie under
		// these keys, with mode fixed at 2.
		intent.putExtra("cookie", mAgent.getCookie());
		intent.putExtra("mode", 2);
		startActivity(intent);
	}

	/**
	 * Only onTextChanged acts. It looks at the whole current text length, so typing, pasting or
	 * deleting re-evaluates the button from scratch.
	 */
	public class ContentWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s.length() > 0 && mAgreeTerm) {
				mNextButton.setEnabled(true);
			} else {
				mNextButton.setEnabled(false);
			}
		}
	}

	/**
	 * Both branches keep TYPE_CLASS_TEXT and switch only the password variation, so the only
	 * change is whether the characters are masked.
	 */
	private void showPassword(boolean show) {
		if (show) {
			mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

}
