/*
 * Lists the people linked to one pubsub, each row showing an avatar, a name and a status label.
 * The label's text, colours and click action depend on three things: whether the current user
 * published the pubsub, the row's status (0, 1 or 2), and whether the pubsub is still valid. The
 * current user, the pubsub and its parsed extras are read once in the constructor. Clicks go to
 * OnStatusClickListener: assignTask for the publisher on status-0 rows, and takeTask for the
 * assigned user's own status-1 row.
 */
package com.qz.nearby.business.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.api.types.User;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.data.ComposeExtra;
import com.qz.nearby.business.utils.ContactPhotoLoader;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.TimeDateUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class PubsubPeopleCursorAdapter extends CursorAdapter {

	private static final String TAG = LogUtils
			.makeLogTag(PubsubPeopleCursorAdapter.class);
	private ContactPhotoLoader mContactPhotoLoader;
	/**
	 * Fetched once when the adapter is built; each bind compares row ids against it.
	 */
	private User mMe;
	private Pubsub mPubsub;
	private ComposeExtra mExtra;
	private OnStatusClickListener mListener;
	
	/**
	 * assignTask receives the row user's server id; takeTask receives the pubsub's own id.
	 */
	public interface OnStatusClickListener {
		public void assignTask(long toUserId);
		public void takeTask(long pubProviderId);
	}

	public PubsubPeopleCursorAdapter(Context context,
			ContactPhotoLoader loader, Pubsub pubsub, OnStatusClickListener listener) {
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		mContactPhotoLoader = loader;
		mMe = NearbyApplication.sUserCache.getMe(true);
		mPubsub = pubsub;
		mExtra = ComposeExtra.createExtra(pubsub.summary);
		mListener = listener;
	}

	static class ViewHolder {
		CircleImageView mAvatar;
		TextView mName;
		TextView mStatus;

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		String displayName = cursor.getString(cursor
				.getColumnIndexOrThrow("display_name"));
		final long userServerId = cursor.getLong(cursor
				.getColumnIndexOrThrow("server_id"));
		final int status = cursor.getInt(cursor
				.getColumnIndexOrThrow("status"));

		holder.mName.setText(displayName);
		mContactPhotoLoader.loadPhoto(holder.mAvatar, userServerId);
		// Colours, background and border are reset on every bind because rows are recycled and the
		// branches below change only some of them.
		holder.mAvatar.setBorderColor(mContext.getResources().getColor(android.R.color.white));
		holder.mStatus.setTextColor(mContext.getResources().getColor(R.color.empty_text_color));
		holder.mStatus.setBackgroundResource(android.R.color.transparent);
		
		String strStatus = "";
		// The pubsub counts as valid only when its status is not 1, 2 or 3. An expiry time above 0
		// that has passed then makes it invalid, while an expiry of 0 or less skips the time
		// check.
		boolean valid = (mPubsub.status != 2 && mPubsub.status != 3)
				&& (mPubsub.status != 1);
		if (valid && mExtra.expired.getTime() > 0) {
			valid = !TimeDateUtils.expired(mExtra.expired.getTime(),
					System.currentTimeMillis()) ? true : false;
		}
		
		// True when the pubsub's publisher id equals the current user's id.
		final boolean myCreated = mPubsub.publisher.id == mMe.id ? true : false;
		if (myCreated) {
			// In the publisher's view, status 0 asks for confirmation and is highlighted as
			// clickable only while valid. Status 2 is confirmed and gets a both-sides avatar
			// border, status 1 is assigned, and any other status throws.
			if (status == 0) {
				strStatus = mContext.getString(R.string.please_confirm_from);
				if (valid) {
					holder.mStatus.setTextColor(mContext.getResources().getColor(android.R.color.white));
					holder.mStatus.setBackgroundResource(R.drawable.pubsub_user_status_text_clickable_background);
				}
			} else if (status == 2) {
				strStatus = mContext.getString(R.string.already_confirm);
				holder.mAvatar.setBorderColor(mContext.getResources().getColor(R.color.pubsub_user_both));
				
			} else if (status == 1) {
				strStatus = mContext.getString(R.string.already_assign);
			} else {
				throw new IllegalStateException("my created: unknown status=" + status);
			}
		} else {
			if (status == 0) {
				strStatus = mContext.getString(R.string.want_to_take);
				
			} else if (status == 2) {
				strStatus = mContext.getString(R.string.already_confirm);
				holder.mAvatar.setBorderColor(mContext.getResources().getColor(R.color.pubsub_user_both));

			} else if (status == 1) {
				// In a non-publisher's view of a status-1 row, only the current user's own row
				// shows the confirm prompt, and only while valid; when invalid, that row's label
				// stays empty.
				if (userServerId == mMe.id) {
					if (valid) {
						strStatus = mContext.getString(R.string.please_confirm_to);
						holder.mStatus.setTextColor(mContext.getResources().getColor(android.R.color.white));
						holder.mStatus.setBackgroundResource(R.drawable.pubsub_user_status_text_clickable_background);
					}
				} else {
					strStatus = mContext.getString(R.string.already_assign);
				}
			} else {
				throw new IllegalStateException("unknown status=" + status);
			}
		}
		
		if (valid) {
			// The click handler rechecks the same cases that produced a clickable label, so other
			// valid rows only log when tapped.
			holder.mStatus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						if (myCreated && status == 0){
							mListener.assignTask(userServerId);
						}else if (!myCreated && status == 1 && userServerId == mMe.id){
							mListener.takeTask(mPubsub.id);
						}else{
							LogUtils.LOGD(TAG, "status=" + status + ", not setup listener");
						}
							
					}
				}
			});
		} else {
			// A recycled row must not keep the previous row's action.
			holder.mStatus.setOnClickListener(null);
		}
		
		holder.mStatus.setText(strStatus);
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates the row layout and caches the avatar, name and status views in the tag for
		// bindView.
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_pubsub_people, null);
		ViewHolder holder = new ViewHolder();
		holder.mAvatar = (CircleImageView) view
				.findViewById(R.id.pubsub_people_avatar);
		holder.mName = (TextView) view.findViewById(R.id.pubsub_people_name);
		holder.mStatus = (TextView) view.findViewById(R.id.pubsub_people_status);
		view.setTag(holder);
		return view;
	}

}
