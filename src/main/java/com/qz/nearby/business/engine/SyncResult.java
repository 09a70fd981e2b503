/*
 * Summarizes one sync page as the id range it covered and the number of items it held or updated,
 * and copies those numbers into an Intent as extras. The factory methods build it from a pubsub or
 * comment list whose ids must run from highest to lowest.
 */
package com.qz.nearby.business.engine;

import android.content.Intent;

import com.qz.nearby.api.types.Comments;
import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.business.utils.LogUtils;

import java.util.List;

public class SyncResult {
	
	private static final String TAG = LogUtils.makeLogTag(SyncResult.class);
	
	// Since id
	public long sinceId;
	// Max id
	public long maxId;
	// All count, including updated
	public int allCount;
	// Updated count
	public int updatedCount;
	
    @Override
    public String toString() {
        return "since id=" + sinceId + ", max id=" + maxId + ", all count=" + allCount + ", updated count=" + updatedCount;
    }
    
    /**
     * updatedCount is not checked, so a result holding only an updated count still counts as
     * empty.
     */
    public boolean isEmpty() {
    	return maxId == 0 && sinceId == 0 && allCount == 0;
    }
    
    public void appendIntent(Intent intent) {
        // Key names differ from field names: allCount goes under "count" and updatedCount under
        // "update_count".
        intent.putExtra("count", allCount);
        intent.putExtra("since_id", sinceId);
        intent.putExtra("max_id", maxId);
        intent.putExtra("update_count", updatedCount);
    }
    
    public static SyncResult createByPubsubArray(List<Pubsub> pubsubs, int updatedCount) {
    	SyncResult ret = null;
    	// A null or empty list returns null rather than an empty SyncResult, so callers must check
    	// for null.
    	if (pubsubs != null && pubsubs.size() > 0) {
    		ret = new SyncResult();
    		ret.updatedCount = updatedCount;
    		ret.allCount = pubsubs.size();
    		// First item gives sinceId, last item gives maxId
    		if (pubsubs.size() > 0) {
    			ret.sinceId = pubsubs.get(0).id;
    			ret.maxId = pubsubs.get(ret.allCount - 1).id;
    		}
            // The list must be in descending id order: ids 30, 20, 10 give sinceId 30 and maxId
            // 10, while 10, 20 throws; a single item gives equal ids and passes.
            if (ret.sinceId < ret.maxId) {
                throw new IllegalStateException("since id < max id");
            }
    		LogUtils.LOGD(TAG, "createByPubsubArray() : " + ret);
    	}
    	return ret;
    }
    
    public static SyncResult createByCommentArray(List<Comments> comments, int updatedCount) {
    	SyncResult ret = null;
    	if (comments != null && comments.size() > 0) {
    		ret = new SyncResult();
    		ret.updatedCount = updatedCount;
    		ret.allCount = comments.size();
    		// First item gives sinceId, last item gives maxId
			ret.sinceId = comments.get(0).id;
			ret.maxId = comments.get(ret.allCount - 1).id;
            if (ret.sinceId < ret.maxId) {
                throw new IllegalStateException("since id < max id");
            }
    		LogUtils.LOGD(TAG, "createByCommentArray() : " + ret);
    	}
    	return ret;
    }
}
