/*
 * Shows one user's profile as a list of key/value rows and lets each value be edited through a
 * single shared EditDialogFragment. onCreate loads the user from NearbyApplication.sUserCache by
 * the server id given to newInstance, and keeps a clone as the working copy. Clicking a row fills
 * the dialog with the working copy's value and shows it under a field tag. onResult reads that tag
 * back to choose which field to set, then redraws every row from the working copy. save() compares
 * the working copy with the loaded user, and only when they differ does it update the content
 * provider, clear the cache and call FakeService.postUser; the local sync receiver only logs
 * outcomes.
 */
package com.qz.nearby.business.fragments;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGW;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qz.nearby.api.types.User;
import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.UserCache;
import com.qz.nearby.business.utils.Utils;

public class EditUserFragment extends Fragment implements
		EditDialogFragment.OnEditDialogFragmentClickListener {
	private static final String TAG = LogUtils.makeLogTag(EditUserFragment.class);

	private Context mContext;

	/**
	 * The user as loaded in onCreate. Nothing here modifies it, so it stays the baseline that
	 * save() compares against.
	 */
	private User mUser;
	/**
	 * Working copy that every accepted edit writes into. updateUser(mNew) redraws the rows from it
	 * after each dialog result.
	 */
	private User mNew;

	// input items
	private TextView mDisplayNameView;
	private TextView mDescriptionView;
	private TextView mWeixinView;
	private TextView mQQView;
	private TextView mWeiboView;
	private TextView mMobilePhoneView;
	private TextView mTelephoneView;
	private TextView mEmailView;
	private TextView mUrlView;

	/**
	 * One dialog is reused for all nine fields. The fragment tag passed to show() is the only
	 * record of which field is being edited, and onResult depends on it.
	 */
	private EditDialogFragment mEditDialog;

	/**
	 * Rejects ids of zero or below before any arguments are stored: for example, 0 or -1 throws
	 * IllegalStateException. onCreate reads the id back under "user_server_id".
	 */
	public static EditUserFragment newInstance(long userServerId) {
		EditUserFragment f = new EditUserFragment();

		if (userServerId <= 0) {
			throw new IllegalStateException("invalid user server id, "
					+ userServerId);
		}

		Bundle b = new Bundle();
		b.putLong("user_server_id", userServerId);
		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		long serverId = getArguments().getLong("user_server_id");
		mUser = NearbyApplication.sUserCache.get(serverId, true);
		// Edits go to this clone, while mUser keeps the values the fragment started with; save()
		// detects changes by comparing the two.
		mNew = mUser.clone();

		// The dialog reports back through onResult, because this fragment registers itself as its
		// listener here.
		mEditDialog = EditDialogFragment.newInstance();
		mEditDialog.setListener(this);

		// mContext is already set here because onAttach runs before onCreate. The matching
		// unregister is in onDestroy.
		IntentFilter filter = new IntentFilter(
				"com.qz.nearby.engine.sync.BROADCAST");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(
				mServiceReciver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs before onDetach clears mContext, because the fragment lifecycle calls onDestroy
		// first.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
				mServiceReciver);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Each row is an included layout with key, value and next children. Every block below sets
		// the key label, shows the next arrow, gives the value a click_to_create hint in the key
		// colour, and binds the value click to the matching change method.
		View v = inflater.inflate(R.layout.fragment_edit_user, null);

		{
			visibleNext(v.findViewById(R.id.mobilephone));
			TextView key = (TextView) v.findViewById(R.id.mobilephone)
					.findViewById(R.id.key);
			key.setText(mContext.getString(R.string.mobilephone));
			mMobilePhoneView = (TextView) v.findViewById(R.id.mobilephone)
					.findViewById(R.id.value);
			mMobilePhoneView.setHint(R.string.click_to_create);
			mMobilePhoneView.setHintTextColor(getResources().getColor(
					R.color.user_item_key_text_color));
			mMobilePhoneView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeMobilePhone();
				}
			});
		}
		{
			visibleNext(v.findViewById(R.id.telephone));
			TextView key = (TextView) v.findViewById(R.id.telephone)
					.findViewById(R.id.key);
			key.setText(mContext.getString(R.string.telephone));

			mTelephoneView = (TextView) v.findViewById(R.id.telephone)
					.findViewById(R.id.value);
			mTelephoneView.setHint(R.string.click_to_create);
			mTelephoneView.setHintTextColor(getResources().getColor(
					R.color.user_item_key_text_color));
			mTelephoneView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeTelephone();
				}
			});
		}

		{
			visibleNext(v.findViewById(R.id.weixin));
			TextView key = (TextView) v.findViewById(R.id.weixin).findViewById(
					R.id.key);
			key.setText(mContext.getString(R.string.weixin));
			mWeixinView = (TextView) v.findViewById(R.id.weixin).findViewById(
					R.id.value);
			mWeixinView.setHint(R.string.click_to_create);
			mWeixinView.setHintTextColor(getResources().getColor(
					R.color.user_item_key_text_color));
			mWeixinView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeWeixin();
				}
			});
		}

		{
			visibleNext(v.findViewById(R.id.weibo));
			TextView key = (TextView) v.findViewById(R.id.weibo).findViewById(
					R.id.key);
			key.setText(mContext.getString(R.string.weibo));
			mWeiboView = (TextView) v.findViewById(R.id.weibo).findViewById(
					R.id.value);
			mWeiboView.setHint(R.string.click_to_create);
			mWeiboView.setHintTextColor(getResources().getColor(
					R.color.user_item_key_text_color));
			mWeiboView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeWeibo();
				}
			});
		}

		{
			visibleNext(v.findViewById(R.id.qq));
			TextView key = (TextView) v.findViewById(R.id.qq).findViewById(
					R.id.key);
			key.setText(mContext.getString(R.string.qq));
			mQQView = (TextView) v.findViewById(R.id.qq).findViewById(R.id.value);
			mQQView.setHint(R.string.click_to_create);
			mQQView.setHintTextColor(getResources().getColor(
					R.color.user_item_key_text_color));
			mQQView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeQQ();
				}
			});
		}

		{
			visibleNext(v.findViewById(R.id.email));
			TextView key = (TextView) v.findViewById(R.id.email).findViewById(
					R.id.key);
			key.setText(mContext.getString(R.string.email));
			mEmailView = (TextView) v.findViewById(R.id.email).findViewById(
					R.id.value);
			mEmailView.setHint(R.string.click_to_create);
			mEmailView.setHintTextColor(getResources().getColor(
					R.color.user_item_key_text_color));
			mEmailView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeEmail();
				}
			});
		}

		{
			visibleNext(v.findViewById(R.id.url));
			TextView key = (TextView) v.findViewById(R.id.url).findViewById(
					R.id.key);
			key.setText(mContext.getString(R.string.url));
			mUrlView = (TextView) v.findViewById(R.id.url).findViewById(
					R.id.value);
			mUrlView.setHint(R.string.click_to_create);
			mUrlView.setHintTextColor(getResources().getColor(
					R.color.user_item_key_text_color));
			mUrlView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeUrl();
				}
			});
		}

		{
			visibleNext(v.findViewById(R.id.displayName));
			TextView key = (TextView) v.findViewById(R.id.displayName)
					.findViewById(R.id.key);
			// The label carries a not_null suffix because onResult refuses an empty display name.
			key.setText(mContext.getString(R.string.displayname) + "("
					+ mContext.getString(R.string.not_null) + ")");
			mDisplayNameView = (TextView) v.findViewById(R.id.displayName)
					.findViewById(R.id.value);
			mDisplayNameView.setHint(R.string.click_to_create);
			mDisplayNameView.setHintTextColor(getResources().getColor(
					R.color.user_item_key_text_color));
			mDisplayNameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeDisplayName();
				}
			});
		}
		{
			visibleNext(v.findViewById(R.id.description));
			TextView key = (TextView) v.findViewById(R.id.description)
					.findViewById(R.id.key);
			key.setText(mContext.getString(R.string.description));
			mDescriptionView = (TextView) v.findViewById(R.id.description)
					.findViewById(R.id.value);
			mDescriptionView.setHint(R.string.click_to_create);
			mDescriptionView.setHintTextColor(getResources().getColor(
					R.color.user_item_key_text_color));
			mDescriptionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeDescription();
				}
			});
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Fills the rows with the loaded user. This is safe here because onCreateView has already
		// assigned all the value views.
		updateUser(mUser);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mContext = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mContext = null;
	}

	/**
	 * Makes a row's arrow image visible. Every row calls it, so each row shows the arrow.
	 */
	private void visibleNext(View v) {
		ImageView next = (ImageView) v.findViewById(R.id.next);
		next.setVisibility(View.VISIBLE);
	}

	/**
	 * Only logs the sync result and changes no state or UI. Broadcasts that arrive after detach
	 * are ignored, and only the "user" key produces a success or failure log.
	 */
	private BroadcastReceiver mServiceReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mContext == null) {
				LOGD(TAG, "onReceive() : not attach");
				return;
			}

			String key = intent.getStringExtra("com.qz.nearby.engine.sync.KEY");
			if (TextUtils.isEmpty(key)) {
				// A missing or empty key is treated as a programming error and crashes, rather
				// than being ignored.
				throw new IllegalStateException("no key");
			}
			LOGD(TAG, "key=" + key);

			String status = intent.getStringExtra("com.qz.nearby.engine.sync.STATUS");
			LOGD(TAG, "onReceive() : " + status);
			if (key.equals("user")) {

				if (status.equals("service_status_ok")) {
					LOGD(TAG, "save " + mNew.id + ", successfully");
				} else {
					LOGD(TAG, "save " + mNew.id + ", failed");

				}
			} else {
				LOGW(TAG, "unknown key=" + key);
			}
		}
	};

	/**
	 * Redraws all nine rows from the given user. Each value passes through Utils.emptyIfNull
	 * before setText, and a row whose text is empty shows the click_to_create hint.
	 */
	private void updateUser(User user) {
		LOGD(TAG, "updateUser()");
		mDisplayNameView.setText(Utils.emptyIfNull(user.displayName));
		mDescriptionView.setText(Utils.emptyIfNull(user.description));
		mMobilePhoneView.setText(Utils.emptyIfNull(user.profile.mobilephone));
		mTelephoneView.setText(Utils.emptyIfNull(user.profile.telephone));
		mWeiboView.setText(Utils.emptyIfNull(user.profile.weibo));
		mWeixinView.setText(Utils.emptyIfNull(user.profile.weixin));
		mQQView.setText(Utils.emptyIfNull(user.profile.qq));
		mEmailView.setText(Utils.emptyIfNull(user.profile.email));
		mUrlView.setText(Utils.emptyIfNull(user.profile.url));
	}

	/**
	 * Writes the edited user to the database and posts it, if anything changed.
	 */
	public void save() {
		// Counts as changed if either the top-level user fields or the profile fields differ
		// between the baseline and the working copy.
		boolean changed = UserCache.userChanged(mUser, mNew)
				|| UserCache.profileChanged(mUser, mNew) ? true : false;
		LOGD(TAG, "save() : " + changed);
		if (changed) {
			// Writes the working copy to the row whose server_id equals mNew.id. It then clears
			// the shared cache, calls FakeService.postUser and closes the activity. When nothing
			// changed, a toast appears and the screen stays open.
			getActivity()
					.getContentResolver()
					.update(Columns.UserColumns.CONTENT_URI, DbUtils.toValues(mNew),
							"server_id=?",
							new String[] { String.valueOf(mNew.id) });
			NearbyApplication.sUserCache.invalidateCache();

			FakeService.postUser(getActivity(), mNew.id);
			getActivity().finish();
		} else {
			Toast.makeText(mContext,
					mContext.getString(R.string.edit_profile_no_change), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Each change method passes the field label and the working copy's current value. QQ also
	 * passes a numeric input type, the phone fields a phone type, and email an email-address type.
	 * The tag given to show() must match a branch in onResult, or onResult throws.
	 */
	private void changeWeixin() {
		LOGD(TAG, "changeWeixin()");
		mEditDialog.setValue(getString(R.string.weixin), mNew.profile.weixin);
		mEditDialog.show(getFragmentManager(), "weixin");
	}

	private void changeQQ() {
		LOGD(TAG, "changeQQ()");
		mEditDialog.setValue(getString(R.string.qq), mNew.profile.qq,
				InputType.TYPE_CLASS_NUMBER);
		mEditDialog.show(getFragmentManager(), "qq");
	}

	private void changeWeibo() {
		LOGD(TAG, "changeWeibo()");
		mEditDialog.setValue(getString(R.string.weibo), mNew.profile.weibo);
		mEditDialog.show(getFragmentManager(), "weibo");
	}

	private void changeMobilePhone() {
		LOGD(TAG, "changeMobilePhone()");
		mEditDialog.setValue(getString(R.string.mobilephone),
				mNew.profile.mobilephone, InputType.TYPE_CLASS_PHONE);
		mEditDialog.show(getFragmentManager(),
				"mobilephone");
	}

	private void changeTelephone() {
		LOGD(TAG, "changeTelephone()");
		mEditDialog.setValue(getString(R.string.telephone),
				mNew.profile.telephone, InputType.TYPE_CLASS_PHONE);
		mEditDialog.show(getFragmentManager(),
				"telephone");
	}

	private void changeEmail() {
		LOGD(TAG, "changeEmail()");
		mEditDialog.setValue(getString(R.string.email), mNew.profile.email,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mEditDialog.show(getFragmentManager(), "email");
	}

	private void changeUrl() {
		LOGD(TAG, "changeUrl()");
		mEditDialog.setValue(getString(R.string.url), mNew.profile.url);
		mEditDialog.show(getFragmentManager(), "url");
	}

	private void changeDisplayName() {
		LOGD(TAG, "changeDisplayName() : ");
		mEditDialog.setValue(getString(R.string.displayname), mNew.displayName);
		mEditDialog.show(getFragmentManager(),
				"display_name");
	}

	private void changeDescription() {
		LOGD(TAG, "changeDescription()");
		mEditDialog.setValue(getString(R.string.description), mNew.description);
		mEditDialog.show(getFragmentManager(),
				"description");

	}

	/**
	 * Dispatches on the dialog's tag. An email that is non-empty and invalid is refused with a
	 * toast, so "abc" is rejected while "" is accepted and clears the field. An empty display name
	 * is also refused. Other fields take any content. The rows are always redrawn from mNew
	 * afterwards, so a refused value is replaced by the previous working value.
	 */
	@Override
	public void onResult(String content) {
		String tag = mEditDialog.getTag();
		if (tag.equals("url")) {
			mNew.profile.url = content;
		} else if (tag.equals("email")) {
			if (!TextUtils.isEmpty(content) && !Utils.isValidEmail(content)) {
				Toast.makeText(mContext, getString(R.string.invalid_email),
						Toast.LENGTH_LONG).show();
			} else {
				mNew.profile.email = content;
			}

		} else if (tag.equals("telephone")) {
			mNew.profile.telephone = content;

		} else if (tag.equals("mobilephone")) {
			mNew.profile.mobilephone = content;

		} else if (tag.equals("weibo")) {
			mNew.profile.weibo = content;
		} else if (tag.equals("qq")) {
			mNew.profile.qq = content;
		} else if (tag.equals("weixin")) {
			mNew.profile.weixin = content;

		} else if (tag.equals("display_name")) {

			if (TextUtils.isEmpty(content)) {
				Toast.makeText(mContext,
						getString(R.string.something_cannot_set_as_emtpy,
								getString(R.string.displayname)),
						Toast.LENGTH_SHORT).show();
			} else {
				mNew.displayName = content;
			}
		} else if (tag.equals("description")) {
			mNew.description = content;
		} else {
			// Reached only if a tag is used in show() without a branch here.
			throw new IllegalStateException("unknown tag=" + tag);
		}

		updateUser(mNew);

	}

}
