/*
 * Shows a pubsub header: the publisher's photo and display name, a prefixed "from" tail and the
 * creation time. Both public update methods derive the user server id, the time text and the tail,
 * from a cursor row or a Pubsub. The private update then draws them and loads the photo.
 * setPhotoLoader must be called before any update, or that update throws IllegalStateException.
 * Tapping the photo opens UserProfileActivity for the last user id set.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.api.types.User;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.UserProfileActivity;
import com.qz.nearby.business.utils.ContactPhotoLoader;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.TimeDateUtils;

public class PubsubUserHeaderWidget extends LinearLayout {

    private static final String TAG = LogUtils.makeLogTag(PubsubUserHeaderWidget.class);

    /**
     * Built once from R.string.from followed by ": ", and placed before any non-empty tail.
     */
    private final String mTailPrefix;

	private ImageView mPhotoView;
	private TextView mUserView;
	private TextView mTailView;
	private TextView mTimeView;
	
	private ContactPhotoLoader mContactPhotoLoader;
    /**
     * Publisher id set by each update; the photo click passes it to the profile screen, so before
     * any update it is 0.
     */
    private long mUserServerId;

	public PubsubUserHeaderWidget(Context context) {
		this(context, null);
	}
	
	public PubsubUserHeaderWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PubsubUserHeaderWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        mTailPrefix = context.getString(R.string.from) + ": ";

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.pubsub_item_header, this);

		init(v);
	}

	public void setPhotoLoader(ContactPhotoLoader loader) {
		mContactPhotoLoader = loader;
	}

	/**
	 * A null cursor throws. A created_at of 0 or less leaves the time empty. An empty or null tail
	 * is passed on without the prefix.
	 */
	public void update(Cursor cursor) {
		if(null == cursor) {
			throw new IllegalStateException("cursor is null");
		}

        mUserServerId = cursor.getLong(cursor.getColumnIndexOrThrow("user_server_id"));
		long serverTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));

        String timeString = "";
        if(serverTimestamp > 0) {
            timeString = TimeDateUtils.dateStringAsToday(getContext(), serverTimestamp);
        } else {
            LogUtils.LOGD(TAG, "update() : no created at");
        }

		String tailString = cursor.getString(cursor.getColumnIndexOrThrow("tail"));
		if( !TextUtils.isEmpty(tailString) ) {
			tailString = mTailPrefix + tailString;
		} else {
            LogUtils.LOGD(TAG, "update() : no tail");
        }

        update(timeString, tailString);
	}

    /**
     * Unlike the cursor path, a publisher id of 0 or less throws here, before any field is set.
     */
    public void update(Pubsub pubsub) {
        if(null == pubsub) {
            throw new IllegalStateException("pubsub is null");
        }

        if (pubsub.publisher.id <= 0) {
            throw new IllegalStateException("pubsub user server id <=0");
        }
        mUserServerId = pubsub.publisher.id;

        String tailString = pubsub.tail;
        if( !TextUtils.isEmpty(tailString) ) {
            tailString = mTailPrefix + tailString;
        } else {
            LogUtils.LOGD(TAG, "update() : no tail");
        }

        String timeString = "";
        // getLocalTimestamp falls back to 0, which leaves the time text empty.
        long serverTimestamp = TimeDateUtils.getLocalTimestamp(pubsub.createdAt, 0);
        if (serverTimestamp > 0) {
            timeString = TimeDateUtils.dateStringAsToday(getContext(), serverTimestamp);
        } else {
            LogUtils.LOGD(TAG, "update() : no created at");
        }

        update(timeString, tailString);
    }

    /**
     * The id check and the loader check come before any drawing, so a failed call leaves the views
     * untouched.
     */
    private void update(String timeString, String tailString) {
        if( mUserServerId <= 0 ){
            throw new IllegalStateException("user server id is null");
        }

        if( null == mContactPhotoLoader ) {
            throw new IllegalStateException("please set photo loader first.");
        }

        // The user comes from the application cache; when its display name is empty, the loading
        // text is shown instead.
        User user = NearbyApplication.sUserCache.get(mUserServerId, false);

        mContactPhotoLoader.loadPhoto( mPhotoView, mUserServerId );

        if (TextUtils.isEmpty(user.displayName)) {
            LogUtils.LOGD(TAG, "update() : " + mUserServerId + " no display name");
            mUserView.setText(getContext().getString(R.string.loading));
        } else {
            mUserView.setText(user.displayName);
        }

        mTailView.setText( tailString );
        mTimeView.setText( timeString );
    }

	private void init(View v) {
		mPhotoView = (ImageView) v.findViewById(R.id.photo);
        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUserProfileActivity();
            }
        });

		mUserView = (TextView) v.findViewById(R.id.user);
		mTimeView = (TextView) v.findViewById(R.id.time);
		mTailView = (TextView) v.findViewById(R.id.tail);
	}

    private void startUserProfileActivity() {
        Intent intent = new Intent();
        intent.setClass(getContext(), UserProfileActivity.class);
        intent.putExtra("user_server_id", mUserServerId);
        getContext().startActivity(intent);
    }
}
