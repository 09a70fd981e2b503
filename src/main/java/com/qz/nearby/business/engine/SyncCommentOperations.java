/*
 * Turns comment changes into ContentProviderOperations and queues them on a shared
 * SyncBatchOperation, which applies them later. The constructor that takes a comment queues an
 * insert of the whole comment. updateComment compares a fresh copy with the stored one and queues
 * an update of only the changed count and like fields. One ContentValues object is cleared and
 * refilled for each operation.
 */
package com.qz.nearby.business.engine;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.qz.nearby.api.types.Comments;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.LogUtils;

public class SyncCommentOperations {
    private final static String TAG = LogUtils.makeLogTag(SyncCommentOperations.class);
    
    public static int OP_DO_NOTHING = 0;
    /**
     * Return codes of updateComment; only OP_DO_NOTHING and OP_UPDATE are produced in this class.
     */
    public static int OP_UPDATE = 1;
    public static int OP_ADD = 2;
    public static int OP_DELETE = 3;
    
    private final SyncBatchOperation mBatchOperation;
    private ContentProviderOperation.Builder mBuilder;
    private final ContentValues mValues;
    /**
     * Only the first update from this instance is built with the yield flag, because addUpdateOp
     * clears it afterwards.
     */
    private boolean mYield = true;
    
    public SyncCommentOperations(final Comments comment, final SyncBatchOperation batchOperation) {
        this(batchOperation);
        
        mValues.clear();
        mValues.putAll(DbUtils.toValues(comment));
        
        mBuilder = DbUtils
                .newInsertCpo(Columns.CommentColumns.CONTENT_URI, true)
                .withValues(mValues);
        mBatchOperation.add(mBuilder.build());
    }

    public SyncCommentOperations(final SyncBatchOperation batchOperation) {
        mBatchOperation = batchOperation;
        mValues = new ContentValues();
    }
    
    public int updateComment(final Comments newComment, final Comments oldComment) {
        int ret = OP_DO_NOTHING;
        
        mValues.clear();
        
        if (newComment.likeCount != oldComment.likeCount) {
            LogUtils.LOGD(TAG, "updateComment() : like count change: " + oldComment.likeCount + "->" + newComment.likeCount);
            mValues.put("like_count", Integer.valueOf(newComment.likeCount));
        }
        
        if (newComment.unlikeCount != oldComment.unlikeCount) {
            LogUtils.LOGD(TAG, "updateComment() : unlike count change: " + oldComment.unlikeCount + "->" + newComment.unlikeCount);
            mValues.put("unlike_count", Integer.valueOf(newComment.unlikeCount));
        }
        
        if (newComment.like != oldComment.like) {
            LogUtils.LOGD(TAG, "updateComment() : like change: " + oldComment.like + "->" + newComment.like);
            mValues.put("like", Integer.valueOf(newComment.like));
        }
        
        // Example: likeCount 3 stored and 4 fresh, with other fields equal, gives one value,
        // like_count=4, and one queued update; with no differences nothing is queued.
        if (mValues.size() > 0) {
            LogUtils.LOGD(TAG, "updateComment() : " + oldComment.id);
            final Uri chatContentUri = ContentUris.withAppendedId(
                    Columns.CommentColumns.CONTENT_URI, oldComment.localDatabaseId);
            addUpdateOp(chatContentUri);
            ret = OP_UPDATE;
        }
        
        return ret;
    }
    
    private void addUpdateOp(final Uri uri) {
        mBuilder = DbUtils.newUpdateCpo(uri, mYield).withValues(mValues);
        mYield = false;
        mBatchOperation.add(mBuilder.build());
    }
}
