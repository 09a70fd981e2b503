/*
 * Keeps two per-instance caches, one holding a pubsub's sorted tag list and one holding each tag's
 * latest pubsub, both filled from the database through DbUtils. Callers read them with the
 * non-blocking getters: on a miss the getter returns null and posts a query to a single lazily
 * started background LoaderThread. That thread loads from the database, stores the result and then
 * calls every registered OnTagChangedListener, so a caller can read again. getTagsAsBlock instead
 * reads the database on the calling thread. invalidateCache drops the tag lists and marks the
 * latest-pubsub entries stale, while clear removes everything.
 */
package com.qz.nearby.business.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.api.types.Tag;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TagCache {

    private static final String TAG                       = LogUtils.makeLogTag(TagCache.class);

    public static final String  TAG_SPLIT                 = " ";

    /**
     * The query codes double as Message.what values, so handleMessage dispatches on them and
     * notifyChange uses them to choose which callback to fire.
     */
    private static final int    QUERY_TAGS                = 0x1;

    private static final int    QUERY_TAG_LATEST_MESSAGE = 0x2;

    /**
     * Static, so listeners are shared by every TagCache instance, and a change in any instance
     * notifies all of them.
     */
    private static final HashSet<OnTagChangedListener> sListeners = new HashSet<OnTagChangedListener>();

    private LoaderThread          mLoaderThread;

    /**
     * Key is the pubsub's local database id, value is its tags sorted by ComparatorTag; written by
     * the loader thread and by getTagsAsBlock, read from any thread.
     */
    private Map<Long, List<Tag>> mPubsubs                    = new ConcurrentHashMap<Long, List<Tag>>();

    // key is tag id, value is tag's latest message
    private Map<Long, SummaryResult> mLatestPubsub = new ConcurrentHashMap<Long, SummaryResult>();

    private Context mContext;

    public TagCache(Context context) {
        mContext = context;
    }

    public static void addListener(OnTagChangedListener l) {
        synchronized (sListeners) {
            LogUtils.LOGD(TAG, "addListener() : " + l);
            sListeners.add(l);
        }
    }

    public static void removeListener(OnTagChangedListener l) {
        synchronized (sListeners) {
            LogUtils.LOGD(TAG, "removeListener() : " + l);
            sListeners.remove(l);
        }
    }

    /**
     * Non-blocking: a hit returns a copy of the cached list as an array, while a miss or empty
     * entry returns null and schedules a background load whose completion is reported through
     * onTagChanged.
     */
    public Tag[] getTags(long pubsubLocalDatabaseId) {
        Tag[] tags = null;
        if (pubsubLocalDatabaseId <= 0) {
            LogUtils.LOGE(TAG, "invalid pbusub id");
            return tags;
        }

        List<Tag> returnedTags = mPubsubs.get(pubsubLocalDatabaseId);
        if (null != returnedTags && returnedTags.size() > 0) {
            tags = new Tag[returnedTags.size()];
            tags = returnedTags.toArray(tags);
        } else {
            query(pubsubLocalDatabaseId, QUERY_TAGS);
        }
        return tags;
    }

    /**
     * Tries the cache first and on a miss reads the database on the calling thread and caches the
     * result. A miss also triggers getTags' background query, whose handler then finds the entry
     * already present and sends no notification. Tags stored here skip the type sort done by
     * getPubsubTags.
     */
    public Tag[] getTagsAsBlock(long pubsubLocalDatabaseId) {
        LogUtils.LOGD(TAG, "getTagsAsBlock() : pubsub id=" + pubsubLocalDatabaseId);
        Tag[] tags = null;
        if (pubsubLocalDatabaseId <= 0) {
            LogUtils.LOGE(TAG, "invalid pbusub id");
        } else {
            tags = getTags(pubsubLocalDatabaseId);
            if (null != tags && tags.length > 0) {
                return tags;
            }

            LogUtils.LOGI(TAG, "getTagsAsBlock() : tags is null, get from db");
            List<Tag> returnedTags = DbUtils.getTags(mContext.getContentResolver(), pubsubLocalDatabaseId);
            if (null != returnedTags && returnedTags.size() > 0) {
                mPubsubs.put(pubsubLocalDatabaseId, returnedTags);
                tags = new Tag[returnedTags.size()];
                tags = returnedTags.toArray(tags);
            }
        }
        return tags;
    }

    /**
     * Returns null for a missing entry and also for a stale one left by invalidate, even though
     * the stale pubsub is still held; in both cases a reload is queued and
     * onTagLatestPubsubChanged fires if the database has a row.
     */
    public Pubsub getLatestPubsub(long tagId) {
        Pubsub pubsub = null;
        if (tagId <= 0) {
            LogUtils.LOGE(TAG, "getLatestPubsub() : invalid tag id");
            return pubsub;
        }
        if (tagId <= 0) {
            LogUtils.LOGE(TAG, "getLatestPubsub() : invalid tag id=" + tagId);
            return pubsub;
        }
        SummaryResult ret = mLatestPubsub.get(tagId);
        if (null == ret || !ret.valid) {
            query(tagId, QUERY_TAG_LATEST_MESSAGE);
        } else {
            LogUtils.LOGD(TAG, "getLatestPubsub() : tag id=\"" + tagId + "\"" + ret.pubsub.summary
                    + "\"");
            pubsub = ret.pubsub;
        }
        return pubsub;
    }

    /**
     * Invalidates the cache so that data is refetched from the database the
     * next time it's required.
     */
    public void invalidateCache() {
        LogUtils.LOGD(TAG, "invalidateCache()");
        invalidate();
    }

    /**
     * Latest-pubsub entries are flagged rather than removed, so both getLatestPubsub and the
     * loader treat them as misses until they are reloaded.
     */
    private void invalidate() {
        synchronized (this) {
            mPubsubs.clear();
            for (Iterator<SummaryResult> iterator = mLatestPubsub.values().iterator(); iterator
                    .hasNext();) {
                SummaryResult value = iterator.next();
                value.valid = false;
            }
        }
    }

    /**
     * Forcefully clears the cache.
     */
    public void clear() {
        LogUtils.LOGD(TAG, "clear()");
        synchronized (this) {
            mPubsubs.clear();
            mLatestPubsub.clear();
        }
    }

    /**
     * The thread is started before its first query because LoaderThread.query needs the thread's
     * Looper to build its Handler.
     */
    private void query(long tagId, int queryMode) {
        if (mLoaderThread == null) {
            mLoaderThread = new LoaderThread();
            mLoaderThread.start();
        }
        mLoaderThread.query(tagId, queryMode);
    }

    /**
     * The listener set is copied under the lock and the callbacks run outside it, so a listener
     * may add or remove listeners without blocking or disturbing the loop; callbacks run on the
     * loader thread.
     */
    private void notifyChange(int queryMode) {
        HashSet<OnTagChangedListener> expected = null;
        synchronized (sListeners) {
            expected = (HashSet<OnTagChangedListener>) sListeners.clone();
        }
        for (OnTagChangedListener l : expected) {
            if (queryMode == QUERY_TAGS && mPubsubs.size() > 0)
                l.onTagChanged();
            if (queryMode == QUERY_TAG_LATEST_MESSAGE && mLatestPubsub.size() > 0)
                l.onTagLatestPubsubChanged();
        }
    }

    private Pubsub getLatestPubsubSummary(long tagId) {
        Pubsub pb = DbUtils.getLatestPubsub(mContext.getContentResolver(), tagId);
        if (null == pb)
            LogUtils.LOGW(TAG, "getLatestPubsubSummary() : tag id=" + tagId
                    + ", no latest pubsub");
        else
            LogUtils.LOGD(TAG, "getLatestPubsubSummary() : tag id=" + tagId + ", \"" + pb.summary
                    + "\"");
        return pb;
    }

    /**
     * Sorting by type keeps equal elements in their database order because Collections.sort is
     * stable, so tags with the same type and path length keep the order DbUtils returned.
     */
    private List<Tag> getPubsubTags(long pubsubId) {
        List<Tag> tags = DbUtils.getTags(mContext.getContentResolver(), pubsubId);
        if (null != tags && tags.size() > 0)
            LogUtils.LOGD(TAG, "loadTag() : pubsub id=" + pubsubId + ", tag count=" + tags.size());
        else
            LogUtils.LOGE(TAG, "loadTag() : pubsub id=" + pubsubId + ", no tag");
        // tags sorted by type
        if (null != tags)
            Collections.sort(tags, new ComparatorTag());
        return tags;
    }

    /**
     * tag array convert to a string with splits
     */
    public static String getTagNameString(Tag[] tags) {
        String name = "";
        if (null != tags && tags.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (Tag t : tags) {
                builder.append(t.name);
                builder.append(TAG_SPLIT);
            }
            name = builder.toString();
        }
        return name;
    }

    /**
     * tag array convert to a string with splits
     */
    public static String getTagPathString(Tag[] tags) {
        String path = "";
        if (null != tags && tags.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (Tag t : tags) {
                builder.append(t.path);
                builder.append(TAG_SPLIT);
            }
            path = builder.toString();
        }
        return path;
    }

    /**
     * Orders by ascending tagType, then by ascending path length; equal type and equal length
     * compare as 0.
     */
    public class ComparatorTag implements Comparator {

        @Override
        public int compare(Object left, Object right) {
            Tag t1 = (Tag) left;
            Tag t2 = (Tag) right;
            int ret = 0;
            if (t1.tagType < t2.tagType)
                ret = -1;
            else if (t1.tagType > t2.tagType)
                ret = 1;
            else {
                // same type: shorter path first
                if (t1.path.length() < t2.path.length())
                    ret = -1;
                else if (t1.path.length() > t2.path.length())
                    ret = 1;
            }
            return ret;
        }
    }

    /**
     * valid is true only from construction until invalidate clears it; the pubsub is never null
     * because the loader stores only non-null results.
     */
    private class SummaryResult {
        public Pubsub pubsub;
        public boolean valid;
        public SummaryResult(Pubsub pubsub) {
            this.pubsub = pubsub;
            valid = true;
        }
    }

    public interface OnTagChangedListener {
        public void onTagChanged();
        public void onTagLatestPubsubChanged();
    }

    private class LoaderThread extends HandlerThread implements Handler.Callback {
        private Handler mLoaderThreadHandler;

        public LoaderThread() {
            super("LoaderThread", Process.THREAD_PRIORITY_BACKGROUND);
            LogUtils.LOGD(TAG, "LoaderThread()");
        }

        /**
         * All queries go to one Handler on this thread, so loads run one at a time in the order
         * they were posted; the id travels in the Bundle under "id".
         */
        public void query(long tagId, int query) {
            LogUtils.LOGD(TAG, "query() : " + tagId + ", mode=" + query);
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            Message msg = Message.obtain();
            msg.what = query;
            Bundle data = new Bundle();
            data.putLong("id", tagId);
            msg.setData(data);
            mLoaderThreadHandler.sendMessage(msg);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // For QUERY_TAGS the "id" value is a pubsub id, and for QUERY_TAG_LATEST_MESSAGE it is
            // a tag id.
            long tagId = msg.getData().getLong("id");
            boolean notify = false;
            switch (msg.what) {
            case QUERY_TAGS:
                // The cache is checked again because several misses for the same id can be queued
                // before the first one loads; later messages then find the entry and do not
                // notify.
                List<Tag> returnedTags = mPubsubs.get(tagId);
                if (null != returnedTags && returnedTags.size() > 0)
                    LogUtils.LOGI(TAG, "handleMessage() : pubsub id=" + tagId + ", tags existed");
                else {
                    returnedTags = getPubsubTags(tagId);
                    // only notify changed when some tags loaded
                    if (null != returnedTags && returnedTags.size() > 0) {
                        mPubsubs.put(tagId, returnedTags);
                        notify = true;
                    }
                }
                break;
            case QUERY_TAG_LATEST_MESSAGE:
                SummaryResult ret = mLatestPubsub.get(tagId);
                if (null == ret || !ret.valid) {
                    // load from db
                    Pubsub pb = getLatestPubsubSummary(tagId);
                    if (pb != null) {
                        ret = new SummaryResult(pb);
                        mLatestPubsub.put(tagId, ret);
                        notify = true;
                    }
                } else
                    LogUtils.LOGI(TAG, "handleMessage() : tag id=" + tagId
                            + ", latest pubsub existed");
                break;
            default:
                throw new IllegalStateException("unknown query=" + msg.what);
            }
            if (notify) {
                notifyChange(msg.what);
            }
            // Returning false lets the Handler go on to its own handleMessage after this callback.
            return false;
        }
    }
}
