/*
 * Queues content-provider operations that store a user and the user's profile in the local
 * database, adding each one to the shared SyncBatchOperation. The constructors that take a user
 * queue the user insert first. addProfile then inserts a profile row, while updateUser and
 * updateProfile ask UserCache whether an old and a new user differ and queue an update only when
 * it reports a change. One ContentValues is cleared and refilled for each call, so calls must run
 * one at a time. A yield flag is handed to the first operation queued through the private helpers.
 */
package com.qz.nearby.business.engine;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.qz.nearby.api.types.User;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.UserCache;

/**
 * This class is not thread-safe.
 */
public class SyncUserOperations {
	
	private static final String TAG = LogUtils.makeLogTag(SyncUserOperations.class);
	
	public static int OP_DO_NOTHING = 0;
	public static int OP_UPDATE = 1;
	public static int OP_ADD = 2;
	public static int OP_DELETE = 3;
	/**
	 * Builder of the last added operation.
	 */
	private ContentProviderOperation.Builder mBuilder;
	/**
	 * Yield is requested only for the first operation added through this instance.
	 */
	private boolean mYield;
	/**
	 * Batch operation.
	 */
	private final SyncBatchOperation mBatchOperation;
	/**
	 * Reusable ContentValues.
	 */
	private final ContentValues mValues;
	
	public SyncUserOperations(SyncBatchOperation batchOperation) {
		mYield = true;
		mBatchOperation = batchOperation;
		mValues = new ContentValues();
	}
	
	public SyncUserOperations(User user, SyncBatchOperation batchOperation, ContentValues extra) {
		this(batchOperation);
		mValues.clear();
		mValues.putAll(DbUtils.toValues(user));
		// Entries from extra are put after the converted user values, so for any key both define,
		// the value from extra is the one stored.
		mValues.putAll(extra);
        // Insert
        mBuilder = DbUtils.newInsertCpo(Columns.UserColumns.CONTENT_URI, true).withValues(mValues);
        // This insert passes yield true itself and leaves mYield set, so the next operation from
        // addInsertOp or addUpdateOp yields too.
        mBatchOperation.add(mBuilder.build());
	}
	
	public SyncUserOperations(User user, SyncBatchOperation batchOperation) {
		this(batchOperation);
		mValues.clear();
		mValues.putAll(DbUtils.toValues(user));
        // Insert
        mBuilder = DbUtils.newInsertCpo(Columns.UserColumns.CONTENT_URI, true).withValues(mValues);
        mBatchOperation.add(mBuilder.build());
	}
	
	public int addProfile(User user) {
		LogUtils.LOGD(TAG, "addProfile() : " + user.displayName);
		int ret  = OP_ADD;
		// The profile row is linked through user_id to the user's local id, so the user must
		// already have one; user.profile must also be non-null, or the reads below throw
		// NullPointerException.
		if (user.localDatabaseId <= 0) {
			throw new IllegalStateException("no user local database id");
		}
		// ContentValues for add operation.
		mValues.clear();
		mValues.put("mobilephone", user.profile.mobilephone);
		mValues.put("telephone", user.profile.telephone);
		mValues.put("weixin", user.profile.weixin);
		mValues.put("weibo", user.profile.weibo);
		mValues.put("qq", user.profile.qq);
		mValues.put("email", user.profile.email);
		mValues.put("url", user.profile.url);	
		mValues.put("user_id", user.localDatabaseId);
		addInsertOp(Columns.ProfileColumns.CONTENT_URI);
		return ret;
	}

	public int updateUser(User newUser, User oldUser) {
        int ret = OP_DO_NOTHING;
        // ContentValues for update operation.
        mValues.clear();
	    // When UserCache reports a change, all five fields are written together, not just those
	    // that differ; otherwise mValues stays empty and nothing is queued.
	    if (UserCache.userChanged(newUser, oldUser)) {
	        mValues.put("avatar", newUser.avatar);
	        mValues.put("cover", newUser.cover);
	        mValues.put("verified", newUser.verified);
	        mValues.put("description", newUser.description);
	        mValues.put("display_name", newUser.displayName);
	    }
        // Update only if there is difference
        if (mValues.size() > 0) {
            LogUtils.LOGD(TAG, "updateUser() : " + oldUser.displayName);
            // The row is chosen by oldUser's local id, e.g. UserColumns.CONTENT_URI/5 for id 5.
            Uri uri = ContentUris.withAppendedId(Columns.UserColumns.CONTENT_URI, oldUser.localDatabaseId);
            addUpdateOp(uri);
            ret = OP_UPDATE;
        }
        return ret;
	}

	public int updateProfile(User newUser, User oldUser) {
        int ret = OP_DO_NOTHING;
        // A missing new profile returns OP_DO_NOTHING before mValues is cleared or UserCache is
        // consulted.
        if (newUser.profile == null) {
            LogUtils.LOGD(TAG, "no new profile");
        } else {
            // ContentValues for update operation.
            mValues.clear();
            if (UserCache.profileChanged(newUser, oldUser)) {
                mValues.put("mobilephone", newUser.profile.mobilephone);
                mValues.put("telephone", newUser.profile.telephone);
                mValues.put("weixin", newUser.profile.weixin);
                mValues.put("weibo", newUser.profile.weibo);
                mValues.put("qq", newUser.profile.qq);
                mValues.put("email", newUser.profile.email);
                mValues.put("url", newUser.profile.url);
                mValues.put("user_id", oldUser.localDatabaseId);
            }
            // Update only if there is difference
            if (mValues.size() > 0) {
                LogUtils.LOGD(TAG, "updateProfile() : " + oldUser.displayName);
                // The update goes to the profile collection URI with no id appended; the owning
                // user appears only as user_id in the values.
                addUpdateOp(Columns.ProfileColumns.CONTENT_URI);
                ret = OP_UPDATE;
            }
        }
        return ret;
	}
	
    private void addUpdateOp(Uri uri) {
        // Passes the current yield flag, then clears it, so only the first helper-built operation
        // of this instance asks to yield.
        mBuilder = DbUtils.newUpdateCpo(uri, mYield).withValues(mValues);
        mYield = false;
        mBatchOperation.add(mBuilder.build());
    }

    private void addInsertOp(Uri uri) {
        mBuilder = DbUtils.newInsertCpo(uri, mYield);
        mBuilder.withValues(mValues);
        mYield = false;
        mBatchOperation.add(mBuilder.build());
    }
}
