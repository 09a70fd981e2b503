/*
 * Shows the interest, take and comment actions for one pubsub item and handles their clicks. A
 * caller fills it with setPubsubData, from either a Pubsub object or a cursor row. That call
 * records the server id, the local row id and the status, and draws the take count, interest
 * colour and comment count. Status 2 or 3, or a summary whose expiry time has passed, marks the
 * take action invalid. Interest and take clicks check login and then the server id. Interest
 * writes the favourite column to the local provider and then calls FakeService. Take runs
 * ownership, status and already-taken checks before telling the listener. Comment goes to the
 * listener or opens PubsubItemActivity.
 */
package com.qz.nearby.business.widgets;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.api.types.User;
import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.LoginActivity;
import com.qz.nearby.business.activities.PubsubItemActivity;
import com.qz.nearby.business.data.ComposeExtra;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.TimeDateUtils;
import com.qz.nearby.business.utils.Utils;

public class PubsubExtraActionPanel extends FrameLayout {

    private static final String TAG = LogUtils.makeLogTag(PubsubExtraActionPanel.class);

    private Context mContext;

    private TextView mInterestView;
    private TextView mTakeView;
    private TextView mCommentCountView;

    /**
     * Server id of the shown item; validServerId blocks interest and take while it is 0 or
     * negative.
     */
    private long mServerId = 0;
    /**
     * Local row id; it builds the provider URI for the favourite update and is passed to
     * DbUtils.isTaken.
     */
    private long mLocalDatabaseId = 0;
    /**
     * Whether the current user has taken the item; onTake sets it true after notifying the
     * listener.
     */
    private boolean mTake = false;
    private int mTakeCount;
    /**
     * Summary parsed by ComposeExtra; set only when the status is neither 2 nor 3, so otherwise it
     * keeps any earlier value.
     */
    private ComposeExtra mPubsubExtra;
    /**
     * Status 2 and 3 draw the take label as closed and cancelled; status 1 makes onTake show the
     * take-limit toast and stop.
     */
    private int mPubsubStatus;

    private OnActionClickListener mListener;
    /**
     * Becomes false once the item is closed, cancelled or expired; onTake returns at once while it
     * is false, and only updateTakeByExtra sets it back to true.
     */
    private boolean mValid = true;

    public PubsubExtraActionPanel(Context context) {
        this(context, null);
    }

    public PubsubExtraActionPanel(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public PubsubExtraActionPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this panel as the root attaches the layout's children directly to it.
        View v = inflater.inflate(R.layout.pubsub_extra_action_panel, this);

        View sub = v.findViewById(R.id.pubsub_extra_interest);
        sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInterest();
            }
        });
        mInterestView = (TextView)v.findViewById(R.id.interest);

        sub = v.findViewById(R.id.pubsub_extra_take);
        sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTake();
            }
        });
        mTakeView = (TextView)v.findViewById(R.id.take);

        sub = v.findViewById(R.id.pubsub_extra_comment);
        sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onComments();
            }
        });
        // The comment label is found inside the comment container; it shows 0 until data is set.
        mCommentCountView = (TextView)sub.findViewById(R.id.comment);
        setCommentCount(0);

        mServerId = 0;
        mLocalDatabaseId = 0;
        mTake = false;

        mValid = true;
    }

    /**
     * The ids and status are stored even for type 1, which only logs and leaves the displayed
     * values as they were.
     */
    public void setPubsubData(Pubsub pubsub) {
        mServerId = pubsub.id;
        mLocalDatabaseId = pubsub.localDatabaseId;
        mPubsubStatus = pubsub.status;
        int type = pubsub.type;
        if (type == 1) {
            LogUtils.LOGE(TAG, "setPubsubData() : draft not support");
        } else {
            // Take state and count are set first because updateTake, reached through
            // updateTakeByExtra, reads them to draw the label.
            setTake(pubsub.like > 0);
            setTakeCount(pubsub.likeCount);
            setCommentCount(pubsub.commentCount);
            setInterest(pubsub.favorite ? 1 : 0);

            if (pubsub.status == 2) {
                updateTakeAsClosed();
            } else if (pubsub.status == 3) {
            	updateTakeAsCancelled();
            } else {
                String extra = pubsub.summary;
                mPubsubExtra = ComposeExtra.createExtra(extra);
                updateTakeByExtra();
            }
        }
    }

    /**
     * Same flow as the Pubsub overload, but read from columns; getColumnIndexOrThrow throws
     * IllegalArgumentException if a column is absent.
     */
    public void setPubsubData(Cursor cursor) {
        mServerId = cursor.getLong(cursor.getColumnIndexOrThrow(
                "server_id"));
        mLocalDatabaseId = cursor.getLong(cursor.getColumnIndexOrThrow(
                "_id"));
        mPubsubStatus = cursor.getInt(cursor.getColumnIndexOrThrow(
                "task_status"));

        int type = cursor.getInt(cursor.getColumnIndexOrThrow(
                "type"));
        if (type == 1) {
            LogUtils.LOGE(TAG, "setPubsubData() : draft not support");
        } else {
            int commentCount = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "comment_count"));
            setCommentCount(commentCount);

            int like = cursor.getInt(cursor.getColumnIndexOrThrow("like"));
            setTake(like > 0);

            int likeCount = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "like_count"));
            setTakeCount(likeCount);

            int favorite = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "favourite"));
            // The raw favourite value is passed through, so any value above 0 highlights the
            // interest label.
            setInterest(favorite);

            if (mPubsubStatus == 2) {
                updateTakeAsClosed();
            } else if (mPubsubStatus == 3) {
            	updateTakeAsCancelled();
            } else {
                String extra = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
                mPubsubExtra = ComposeExtra.createExtra(extra);
                updateTakeByExtra();
            }
        }
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        mListener = listener;
    }

    public void setId(long id) {
        mLocalDatabaseId = id;
    }

    /**
     * Only the label and validity change; the stored take flag and count stay, and they come back
     * if updateTakeByExtra runs later.
     */
    public void updateTakeAsClosed() {
        mValid = false;
        mTakeView.setText(getContext().getString(R.string.task_already_closed));
        mTakeView.setTextColor(getContext().getResources().getColor(R.color.empty_text_color));
    }

    public void updateTakeAsCancelled() {
        mValid = false;
        mTakeView.setText(getContext().getString(R.string.task_already_cancelled));
        mTakeView.setTextColor(getContext().getResources().getColor(R.color.empty_text_color));
    }

    /**
     * Draws "take N" as valid first, then may override it. A null extra leaves take valid. An
     * expiry time of 0 or less skips the check. A positive time that TimeDateUtils reports as
     * passed shows the expired text and disables take.
     */
    private void updateTakeByExtra() {
        mValid = true;

        updateTake();

        if (mPubsubExtra == null) {
            LogUtils.LOGE(TAG, "updateTakeByExtra() : pubsub extra is null");
            return;
        }

        if (mPubsubExtra.expired.getTime() > 0) {
            boolean expired = TimeDateUtils.expired(mPubsubExtra.expired.getTime(), System.currentTimeMillis());
            if (expired) {
                mValid = false;
                mTakeView.setText(getContext().getString(R.string.already_expired));
                mTakeView.setTextColor(getContext().getResources().getColor(R.color.empty_text_color));
            }
        }
    }

    private void updateTake() {
        // The label is the take string, a space and the count; for example, a count of 5 gives
        // that string followed by " 5".
        mTakeView.setText(getContext().getString(R.string.take) + " " + mTakeCount);
        if (mTake) {
            mTakeView.setTextColor(getContext().getResources().getColor(R.color.pubsub_action_text_highlight));
        } else {
            mTakeView.setTextColor(getContext().getResources().getColor(R.color.pubsub_action_text_default));
        }
    }

    private void setTake(boolean take) {
        mTake = take;
    }

    /**
     * Loads the local row by server id and compares its publisher id with the cached current user;
     * it returns false when no user is cached.
     */
    private boolean isMyCreatedPubsub() {
    	boolean isMyCreatedPubsub = false;
    	
    	Pubsub pubsub = DbUtils.getPubsubByServerId(getContext().getContentResolver(), mServerId);
    	User me = NearbyApplication.sUserCache.getMe(true);
    	if (me != null
    			&& pubsub.publisher.id == me.id) {
    		isMyCreatedPubsub = true;
    	}
    	
    	return isMyCreatedPubsub;
    }

    public void setServerId(long serverId) {
        mServerId = serverId;
    }

    public void setCommentCount(int count) {
        // The count is shown through convertCount, so negatives appear as 0 and large values as
        // "...".
        mCommentCountView.setText(getContext().getString(R.string.comment_count, convertCount(count)));
    }

    public void setTakeCount(int count) {
        mTakeCount = count;
    }

    public int getTakeCount() {
        return mTakeCount;
    }

    public void setInterest(int interest) {
        if (interest > 0) {
            mInterestView.setTextColor(getContext().getResources().getColor(R.color.pubsub_action_text_highlight));
        } else {
            mInterestView.setTextColor(getContext().getResources().getColor(R.color.pubsub_action_text_default));
        }
        // The tag keeps the current state for onInterest, which casts it back to Integer, so
        // setInterest must run before any interest click.
        mInterestView.setTag(interest);
    }

    /**
     * Negative counts are logged and shown as "0". Counts up to 999999 appear as digits, while
     * 1000000 or more appears as "...".
     */
    private String convertCount(int count) {
        if (count < 0) {
            LogUtils.LOGE(TAG, "convertCount() : count=" + count + ", invalid change to 0");
            count = 0;
        }
        return count  > 999999 ? "..." : String.valueOf(count);
    }

    private void onInterest() {
        if (!Utils.isLogin(getContext())) {
            startLoginActivity();
            return;
        }

        if (!validServerId()) {
            return;
        }

        int tag = ((Integer) mInterestView.getTag()).intValue();
        LogUtils.LOGD(TAG, "onInterest() : " + tag);

        // Any positive tag becomes 0 and 0 becomes 1; for example, a tag of 3 turns into 0, which
        // un-favourites.
        int newFavorite = tag > 0 ? 0 : 1;
        // The view flips before the provider update, so it stays flipped even when the update
        // fails.
        setInterest(newFavorite);

        ContentValues values = new ContentValues();
        values.put("favourite", newFavorite);

        Uri uri = ContentUris.withAppendedId(Columns.PubsubColumns.CONTENT_URI, mLocalDatabaseId);
        int ret = getContext().getContentResolver().update(uri, values, null, null);
        // The server call is made only when exactly one local row changed; otherwise the failure
        // is only logged.
        if (ret != 1) {
            LogUtils.LOGE(TAG, "update favorite failed");
        } else {
            if (newFavorite > 0) {
                FakeService.favorite(getContext(), mServerId);
            } else {
                FakeService.unfavorite(getContext(), mServerId);
            }
        }
    }

    /**
     * Checks run in this order: validity, login, server id, own item, status 1, already taken.
     * Only then is the listener told.
     */
    private void onTake() {
        if (!mValid) {
            return;
        }

        if (!Utils.isLogin(getContext())) {
            startLoginActivity();
            return;
        }

        if (!validServerId()) {
            return;
        }

        //Don't allow take operation if the pubsub is created by current user
		
		if (isMyCreatedPubsub()){
			Toast.makeText(mContext, mContext.getString(R.string.cannot_take_own_pubsub), Toast.LENGTH_SHORT).show();
			return;
		}
		
        if (mPubsubStatus == 1) {
            Toast.makeText(getContext(), R.string.internal_error_reach_task_taken_limit, Toast.LENGTH_SHORT).show();
            return;
        }


        LogUtils.LOGD(TAG, "onTake() : server id=" + mServerId);
        // The database is asked only when the flag is false, so a take recorded locally elsewhere
        // still stops a second take.
        if (!mTake) {
            mTake = DbUtils.isTaken(mContext.getContentResolver(), mLocalDatabaseId);
        }
        if (mTake) {
            updateTake();
            Toast.makeText(mContext, mContext.getString(R.string.take_job_yet), Toast.LENGTH_SHORT).show();
            return;
        }

        if (mListener != null) {
            mListener.onTake(mServerId);
        }

        // The flag and count are updated locally right after notifying the listener, without
        // waiting for any result.
        mTake = true;
        mTakeCount++;
        updateTake();
    }

    private void onComments() {
        LogUtils.LOGD(TAG, "onComments() : " + mServerId);
        // Comments require login but not a positive server id.
        if (!Utils.isLogin(getContext())) {
            startLoginActivity();
            return;
        }

        if (mListener != null) {
            mListener.onComment(mServerId);
        } else {
            // With no listener set, the comment click opens the item screen by its server id.
            startPubsubItemActivity(mServerId);
        }
    }

    private void startPubsubItemActivity(long serverId) {
        Intent intent = new Intent(getContext(), PubsubItemActivity.class);
        intent.putExtra("pubsub_server_id", serverId);
        getContext().startActivity(intent);
    }

    private void startLoginActivity() {
        LogUtils.LOGD(TAG, "startLoginActivity()");
        Intent intent = new Intent(getContext(), LoginActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * Shows the no-server-id help toast when the id is 0 or negative.
     */
    private boolean validServerId() {
        boolean valid = false;
        if (mServerId <= 0) {
            Toast.makeText(getContext(), R.string.help_no_server_id, Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Lets the host handle take and comment clicks; both receive the item's server id.
     */
    public interface OnActionClickListener {
        void onTake(long serverId);
        void onComment(long serverId);
    }
}
