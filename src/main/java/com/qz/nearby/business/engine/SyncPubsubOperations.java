/*
 * Queues content-provider operations that mirror a pubsub and its geos, tags and counters into the
 * local database, adding each one to the shared SyncBatchOperation instead of applying it. The
 * two-argument constructor queues the pubsub insert itself. Later calls either add child rows or
 * compare an old and a new copy, queuing an update only for fields that changed. Every method
 * first clears the single reused ContentValues, fills it, then hands it to addInsertOp or
 * addUpdateOp, so calls on one instance must run one at a time. The add methods report OP_ADD, and
 * the update methods report OP_UPDATE or OP_DO_NOTHING depending on whether anything was queued.
 */
package com.qz.nearby.business.engine;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.qz.nearby.api.types.Geo;
import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.api.types.Tag;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.LogUtils;

// This class is not thread-safe
public class SyncPubsubOperations {
	
	private static final String TAG = LogUtils.makeLogTag(SyncPubsubOperations.class);
	
	/**
	 * Result codes handed back by the methods below, so callers can tell whether an insert, an
	 * update or nothing was queued.
	 */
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
	
	public SyncPubsubOperations(SyncBatchOperation batchOperation) {
		// Starts true so the first operation queued through addInsertOp or addUpdateOp asks to
		// yield; each of those helpers then sets it false.
		mYield = true;
		mBatchOperation = batchOperation;
		mValues = new ContentValues();
	}
	
	public SyncPubsubOperations(Pubsub pubsub, SyncBatchOperation batchOperation) {
		this(batchOperation);
		mValues.clear();
		mValues.putAll(DbUtils.toValues(pubsub));
        // Insert
        mBuilder = DbUtils.newInsertCpo(Columns.PubsubColumns.CONTENT_URI, true).withValues(mValues);
        // This insert passes yield true itself and leaves mYield unchanged, so the next operation
        // queued through the helpers also requests yield.
        mBatchOperation.add(mBuilder.build());
	}
	
	public int addGeo(Geo geo, long pubsubLocalDatabaseId, String type) {
		LogUtils.LOGD(TAG, "addGeo() : " + type + ", " + geo + ", pubsub id=" + pubsubLocalDatabaseId);
		int ret  = OP_ADD;
		// Geos hang off an existing pubsub row, so a zero or negative id fails at once instead of
		// queuing an insert under a bad path.
		if (pubsubLocalDatabaseId <= 0) {
			throw new IllegalStateException("no pubsub local database id");
		}
		// ContentValues for add operation.
		mValues.clear();
		mValues.putAll(DbUtils.toValues(geo, type));
        // Insert the geo under the data path of the pubsub.
		Uri uri = Uri.withAppendedPath(Columns.PubsubColumns.CONTENT_URI, pubsubLocalDatabaseId + "/data");
		// With pubsub id 42 the insert goes to CONTENT_URI plus "/42/data", carrying the geo
		// values and type built by DbUtils.toValues.
		addInsertOp(uri);
		return ret;
	}
	
	public  int addTag(Tag tag, long pubsubLocalDatabaseId) {
		LogUtils.LOGD(TAG, "addTag() : path=" + tag.path + ", pubsub local database id=" + pubsubLocalDatabaseId);
		int ret  = OP_ADD;
		if (pubsubLocalDatabaseId <= 0) {
			throw new IllegalStateException("no pubsub local database id");
		}
		// ContentValues for add operation.
		mValues.clear();
		mValues.putAll(DbUtils.toValues(tag));		
		// Unlike geos, tags go to the tags URI with the owning pubsub id as a column; it is put
		// after putAll, so it replaces any pubsub_id entry the converted tag values might hold.
		mValues.put("pubsub_id", pubsubLocalDatabaseId);
		addInsertOp(Columns.TagsColumns.CONTENT_URI);
		return ret;
	}
	
	public int updateTag(Tag newTag, Tag oldTag) {
        int ret = OP_DO_NOTHING;
        // Only ref_count is compared, so a tag whose count is unchanged queues nothing and returns
        // OP_DO_NOTHING whatever else differs.
        if (oldTag.localDatabaseId <= 0) {
    		throw new IllegalStateException("no tag local database id");
        }
        // ContentValues for update operation.
        mValues.clear();
    	// reference count
        if (newTag.refCount != oldTag.refCount) {
            LogUtils.LOGD(TAG, "updateTag() : " + oldTag.path + ", reference count change: from " + oldTag.refCount + " to " + newTag.refCount);
            mValues.put("ref_count", newTag.refCount);
        }
        // Only update if there is difference
        if (mValues.size() > 0) {
        	// The update targets the single tag row by its local id, e.g.
        	// TagsColumns.CONTENT_URI/7 for id 7.
        	Uri uri = ContentUris.withAppendedId(Columns.TagsColumns.CONTENT_URI, oldTag.localDatabaseId);
            addUpdateOp(uri);
            ret = OP_UPDATE;
        }
        return ret;
	}
	
	public int updateProperties(Pubsub newPubsub, Pubsub oldPubsub) {
        int ret = OP_DO_NOTHING;
        if (oldPubsub.localDatabaseId <= 0) {
    		throw new IllegalStateException("no pubsub local database id");
        }
        // ContentValues for update operation.
        mValues.clear();
	    // like count
	    if (newPubsub.likeCount != oldPubsub.likeCount) {
	        LogUtils.LOGD(TAG, "updateProperties() : like count change: " + oldPubsub.likeCount + "->" + newPubsub.likeCount);
	        mValues.put("like_count", newPubsub.likeCount);
	    }
	    // unlike count
	    if (newPubsub.unlikeCount != oldPubsub.unlikeCount) {
	        LogUtils.LOGD(TAG, "updateProperties() : unlike count change: " + oldPubsub.unlikeCount + "->" + newPubsub.unlikeCount);
	        mValues.put("unlike_count", newPubsub.unlikeCount);
	    }
	    // comment count
	    if (newPubsub.commentCount != oldPubsub.commentCount) {
	        LogUtils.LOGD(TAG, "updateProperties() : comment count change: " + oldPubsub.commentCount + "->" + newPubsub.commentCount);
	        mValues.put("comment_count", newPubsub.commentCount);
	    }
	    // like state: only set when it becomes 1 or 4 and was neither before
	    if ((newPubsub.like == 1 || newPubsub.like == 4) 
	    	&& (oldPubsub.like != 1 && oldPubsub.like != 4)){
	        // Example: old 0 to new 1 writes 1; old 1 to new 4, or old 4 to new 0, writes nothing,
	        // so this method never moves a stored like of 1 or 4 to another value.
	        LogUtils.LOGD(TAG, "updateProperties() : like change: " + oldPubsub.like + "->" + newPubsub.like);
	        mValues.put("like", newPubsub.like);
	    }
	    // favorite state
	    if (newPubsub.favorite != oldPubsub.favorite) {
	        LogUtils.LOGD(TAG, "updateProperties() : favorite change: " + oldPubsub.favorite + "->" + newPubsub.favorite);
	        // The boolean is stored as 1 or 0 in the column spelled favourite; changes in both
	        // directions are written.
	        mValues.put("favourite", newPubsub.favorite ? 1 : 0);
	    }
	    // nearby state
	    if (newPubsub.nearby && !oldPubsub.nearby) {
	        LogUtils.LOGD(TAG, "updateProperties() : nearby set as " + newPubsub.nearby);
	        // nearby and hot only go from off to on here: a new value of false never clears a
	        // stored 1.
	        mValues.put("nearby", 1);
	    }
	    // hot state
	    if (newPubsub.hot && !oldPubsub.hot) {
	        LogUtils.LOGD(TAG, "updateProperties() : hot set as " + newPubsub.hot);
	        mValues.put("hot", 1);
	    }
	    // task_status state
	    if (newPubsub.status != oldPubsub.status) {
	        LogUtils.LOGD(TAG, "updateProperties() : status set as " + newPubsub.status);
	        mValues.put("task_status", newPubsub.status);
	    }
	       
	    // Update only if there is difference
        if (mValues.size() > 0) {
        	// Any subset of the columns above may be in mValues; all go into one update of the
        	// pubsub row, and nothing is queued if no field differed.
        	Uri uri = ContentUris.withAppendedId(Columns.PubsubColumns.CONTENT_URI, oldPubsub.localDatabaseId);
            addUpdateOp(uri);
            ret = OP_UPDATE;
        }
        
        return ret;
	}
	
    private void addUpdateOp(Uri uri) {
        // newUpdateCpo receives the current yield flag, which is then cleared, so only the first
        // helper-built operation of this instance yields.
        mBuilder = DbUtils.newUpdateCpo(uri, mYield).withValues(mValues);
        mYield = false;
        mBatchOperation.add(mBuilder.build());
    }

    private void addInsertOp(Uri uri) {
        // Same yield handling as addUpdateOp; every caller has already cleared and refilled
        // mValues, so it holds exactly this row's values.
        mBuilder = DbUtils.newInsertCpo(uri, mYield);
        mBuilder.withValues(mValues);
        mYield = false;
        mBatchOperation.add(mBuilder.build());
    }
}
