/*
 * Keeps one shared User object per server id, plus a byte-bounded bitmap cache of user photos, and
 * refreshes user data from the local database. get finds or creates the cached User through
 * internalGet. If that User is stale and no query is pending, get schedules updateUser, either
 * inline or on the TaskStack worker thread. updateUser reloads the row through getUserInfo and
 * compares it with userChanged and profileChanged; on a change it notifies the static listener set
 * with the cached instance. Each User's isStale and queryPending flags are handled under that
 * User's monitor, and updateUser ends by clearing queryPending and calling notifyAll so blocked
 * get callers wake.
 */
package com.qz.nearby.business.utils;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;
import static com.qz.nearby.business.utils.LogUtils.LOGW;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.qz.nearby.api.types.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Caches the User information of UserId. Care is given so the same object is returned to all callers of get, such
 * that this object can be locked for UI purposes.
 */
public class UserCache {
    private static final String TAG = makeLogTag(UserCache.class);
    /**
     * Static, so every UserCache instance shares it; all access locks on the set itself, and
     * updateUser iterates over a copy.
     */
    private static final HashSet<UpdateListener> sListeners = new HashSet<>();

    /**
     * Single low-priority worker that runs the updateUser tasks get queues when canBlock is false.
     */
    private final TaskStack mTaskQueue = new TaskStack();
    /**
     * Maps server id to the one User instance handed out for it, guarded by this UserCache's
     * monitor. internalGet inserts only when no entry exists, so until clear or remove drops an
     * entry every get for that id returns the same object.
     */
    private final HashMap<Long, User> mUserHash = new HashMap<>();

    private PhotoCache mPhotoCache;

    private final Context mContext;

    public interface UpdateListener {
        public void onUpdate(User user);
    }

    public static void addListener(UpdateListener l) {
        synchronized (sListeners) {
            sListeners.add(l);
        }
    }

    public static void removeListener(UpdateListener l) {
        synchronized (sListeners) {
            sListeners.remove(l);
        }
    }

    public static void dumpListeners(){
        synchronized (sListeners) {
            LOGI(TAG, "[User] dumpListeners; size=" + sListeners.size());
            int i = 0;
            for (UpdateListener l : sListeners){
                LOGI(TAG, "[" + i++ + "]" + l);
            }
        }
    }

    public void dump(){
        synchronized (this){
            LOGD(TAG, "**** User cache dump ****");
            for (long key : mUserHash.keySet()){
                User u = mUserHash.get(key);
                LOGD(TAG, key + " ==> " + u);
            }
        }
    }

    /**
     * Sizes the photo cache from the per-app memory class: a memory class of 64 gives memBytes 64
     * * 1024 * 1024 = 67108864, so the cache is capped at 33554432 bytes.
     */
    public UserCache(Context context) {
        mContext = context;

        // Compute memory usage. Allocate a RAM cache with 50% of the available app memory.
        final ActivityManager am = (ActivityManager)(context.getSystemService(Context.ACTIVITY_SERVICE));
        final int memClass = am.getMemoryClass();
        final int memBytes = memClass * 1024 * 1024;
        LOGD(TAG, "memory bytes=" + memBytes);
        mPhotoCache = new PhotoCache(memBytes / 2);
    }

    /**
     * PhotoCache is an LRU cache of user photos.
     */
    public static class PhotoCache extends LruCache<Long,Bitmap> {
        /**
         * The limit is in bytes because sizeOf below reports each bitmap's byte count instead of
         * the default of one per entry.
         */
        public PhotoCache(int sizeInBytes) {
            super(sizeInBytes);
        }

        /**
         * Weighs a bitmap as row stride times height: a bitmap 100 pixels high with 400 bytes per
         * row counts as 40000 bytes against the limit.
         */
        @Override
        protected int sizeOf(Long key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    }

    /**
     * Levels at or above TRIM_MEMORY_MODERATE drop every photo. Levels from TRIM_MEMORY_BACKGROUND
     * up to just below MODERATE shrink the cache to half its current byte size, e.g. from 20000000
     * to 10000000 bytes, dropping least recently used entries first. Lower levels do nothing, and
     * cached User objects are never touched here.
     */
    public void onTrimMemory (int level) {
        LOGI(TAG, "onTrimMemory()");
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            LOGI(TAG, "evicting entire thumbnail cache");
            mPhotoCache.evictAll();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            LOGI(TAG, "evicting oldest half of thumbnail cache");
            mPhotoCache.trimToSize(mPhotoCache.size() / 2);
        }
    }

    /**
     * Returns null when the photo was never put or has been evicted; LruCache does its own
     * locking, so no monitor of this class is taken.
     */
    public Bitmap getPhoto(long userServerId) {
        return mPhotoCache.get(userServerId);
    }

    public void putPhoto(long userServerId, Bitmap bitmap) {
        mPhotoCache.put(userServerId, bitmap);
    }

    /**
     * Callers still holding an old instance keep it, but the next get for that id creates a fresh
     * object, so the same-object guarantee does not reach across a clear.
     */
    public void clear() {
        synchronized (this) {
            mUserHash.clear();
        }
    }

    /**
     * Only marks entries stale; nothing is reloaded until a later get for each id starts its
     * update.
     */
    public void invalidateCache() {
        LOGD(TAG, "invalidateCache");
        invalidate();
    }

    /**
     * Lets other code run work on the same worker thread, after any tasks already queued.
     */
    public void pushTask(Runnable task) {
        mTaskQueue.push(task);
    }
    
    /**
     * Get user informations of myself from cache.
     */
    public User getMe(boolean canBlock) {
        // The id comes from stored preferences; if it is zero or negative, get returns null.
        long id = PreUtils.getMyServerId(mContext);
        return get(id, canBlock);
    }

    /**
     * Get user informations from cache. May optionally block if the cache does not have it yet.
     */
    public User get(long userServerId, boolean canBlock) {
        // Returns null for ids of zero or below; otherwise it returns the shared cached object,
        // which may be a freshly created User with only its id set.
        LOGD(TAG, String.format("get(%s, %s)", userServerId, canBlock));

        if (userServerId <= 0) {
            LOGW(TAG, "get() : server id is null");
            return null;
        }

        final User c = internalGet(userServerId);
        Runnable updateTask = null;
        // The flags are checked and changed under the User's own monitor, the same lock updateUser
        // takes when it clears queryPending and calls notifyAll.
        synchronized (c) {
            // A blocking caller waits out an update already started by another thread. An
            // interrupt is swallowed and the loop waits again, so it leaves only once queryPending
            // is false. Non-blocking callers skip the wait.
            while (canBlock && c.queryPending) {
                try {
                    c.wait();
                } catch (InterruptedException e) { }
            }

            // Clearing isStale and setting queryPending in one locked block means only one caller
            // schedules the reload; later callers see queryPending and either wait or return the
            // current contents.
            if (c.isStale && !c.queryPending) {
                c.isStale = false;
                LOGD(TAG, "async update for " + c.toString() + " canBlock: " + canBlock + " isStale: " + c.isStale);

                updateTask = new Runnable() {
                    @Override
                    public void run() {
                        updateUser(c);
                    }
                };
                c.queryPending = true;
            }
        }
        // The update runs outside the User lock. With canBlock it runs on the calling thread, so
        // the refresh has finished when get returns; otherwise it is queued and the caller gets
        // the current contents at once.
        if (updateTask != null) {
            if (canBlock) {
                updateTask.run();
            } else {
                pushTask(updateTask);
            }
        }
        return c;
    }

    /**
     * Check if @newUserData is changed compare to @orig
     */
    public static boolean userChanged(User orig, User newUserData) {
        // Returns true at the first field that differs, in the order avatar, cover, verified,
        // displayName, description, employer string. Each text field goes through
        // Utils.emptyIfNull before equals, and only that first difference is logged.
        String old = Utils.emptyIfNull(orig.avatar);
        String now = Utils.emptyIfNull(newUserData.avatar);
        if (!old.equals(now)) {
            LOGD(TAG, String.format("avatar changed: %s -> %s", old, now));
            return true;
        }

        old = Utils.emptyIfNull(orig.cover);
        now = Utils.emptyIfNull(newUserData.cover);
        if (!old.equals(now)) {
            LOGD(TAG, String.format("cover changed: %s -> %s", old, now));
            return true;
        }

        boolean oldVerified = orig.verified;
        boolean newVerified = newUserData.verified;
        if(oldVerified != newVerified){
            LOGD(TAG, String.format("verified changed: %s -> %s", oldVerified, newVerified));
            return true;
        }

        old = Utils.emptyIfNull(orig.displayName);
        now = Utils.emptyIfNull(newUserData.displayName);
        if (!old.equals(now)) {
            LOGD(TAG, String.format("displayName changed: %s -> %s", old, now));
            return true;
        }

        old = Utils.emptyIfNull(orig.description);
        now = Utils.emptyIfNull(newUserData.description);
        if (!old.equals(now)) {
            LOGD(TAG, String.format("description changed: %s -> %s", old, now));
            return true;
        }

        old = Utils.emptyIfNull(orig.getEmployerString());
        now = Utils.emptyIfNull(newUserData.getEmployerString());
        if(!old.equals(now)){
            LOGD(TAG, String.format("employer changed: %s -> %s", old, now));
            return true;
        }

        return false;
    }

    /**
     * Check if the profile of @newUserData is changed compare to @orig
     */
    public static boolean profileChanged(User orig, User newUserData) {
        // Same first-difference pattern over mobilephone, telephone, weixin, qq, weibo, email and
        // url. Both users must carry a profile object, because it is dereferenced directly.
        String old = Utils.emptyIfNull(orig.profile.mobilephone);
        String now = Utils.emptyIfNull(newUserData.profile.mobilephone);
        if (!old.equals(now)) {
            LOGD(TAG, String.format("mobilephone changed: %s -> %s", old, now));
            return true;
        }
        old = Utils.emptyIfNull(orig.profile.telephone);
        now = Utils.emptyIfNull(newUserData.profile.telephone);
        if (!old.equals(now)) {
            LOGD(TAG, String.format("telephone changed: %s -> %s", old, now));
            return true;
        }
        old = Utils.emptyIfNull(orig.profile.weixin);
        now = Utils.emptyIfNull(newUserData.profile.weixin);
        if (!old.equals(now)) {
            LOGD(TAG, String.format("weixin changed: %s -> %s", old, now));
            return true;
        }
        old = Utils.emptyIfNull(orig.profile.qq);
        now = Utils.emptyIfNull(newUserData.profile.qq);
        if (!old.equals(now)) {
            LOGD(TAG, String.format("qq changed: %s -> %s", old, now));
            return true;
        }
        old = Utils.emptyIfNull(orig.profile.weibo);
        now = Utils.emptyIfNull(newUserData.profile.weibo);
        if (!old.equals(now)) {
            LOGD(TAG, String.format("weibo changed: %s -> %s", old, now));
            return true;
        }
        old = Utils.emptyIfNull(orig.profile.email);
        now = Utils.emptyIfNull(newUserData.profile.email);
        if (!old.equals(now)) {
            LOGD(TAG, String.format("email changed: %s -> %s", old, now));
            return true;
        }
        old = Utils.emptyIfNull(orig.profile.url);
		now = Utils.emptyIfNull(newUserData.profile.url);
        if (!old.equals(now)) {
			LOGD(TAG, String.format("url changed: %s -> %s", old, now));
            return true;
        }
        return false;
    }

    /**
     * Reload the user from the local database and notify listeners if it changed.
     */
    private void updateUser(User c) {
        if (c == null) {
            LOGE(TAG, "updateUser() : param user is null");
            return;
        }

        // The database read happens before c's lock is taken, so non-blocking get callers are not
        // held up by the query. When getUserInfo finds no row it returns c itself, so both checks
        // compare c with itself and report no change; no listener runs, but queryPending is still
        // cleared below.
        User entry = getUserInfo(c);
        synchronized (c) {
            // Is user whether updated or not.
            if (userChanged(c, entry) || profileChanged(c, entry)) {
                LOGD(TAG, "updateUser(): user server id=" + entry.id + ", changed");
                entry.clone(c);

                HashSet<UpdateListener> listeners;
                synchronized (sListeners) {
                    // The copy is taken under the set's lock and iterated outside it, so a
                    // listener calling addListener or removeListener does not change the set being
                    // walked.
                    listeners = (HashSet<UpdateListener>) sListeners.clone();
                }
                for (UpdateListener l : listeners) {
                    LOGD(TAG, "updating " + l);
                    l.onUpdate(c);
                }
            }
            // reset queryPending and wake up callers waiting for this user
            synchronized (c) {
                c.queryPending = false;
                c.notifyAll();
            }
        }
    }
    
    /**
     * Get user info from local database.
     */
    private User getUserInfo(User entry) {
        // A non-positive id yields an empty User, which updateUser then compares against c.
        if (entry.id <= 0) {
            LOGE(TAG, "getUserInfo() : user server id=" + entry.id + ", invalid");
            return new User();
        }

        LOGD(TAG, "getUserInfo() : user server id=" + entry.id);
        // The row is looked up by server id, and its profile by the row's local database id; a row
        // with localDatabaseId of zero or less is treated as missing.
        User newUser = DbUtils.getUser(mContext.getContentResolver(), entry.id);
        
        // get user from local database
        if (newUser != null && newUser.localDatabaseId > 0) {
            newUser.profile = DbUtils.getProfile(mContext.getContentResolver(), newUser.localDatabaseId);
        } else {
        	LOGI(TAG, "getUserInfo() : server id=" + entry.id + ", not found in local database");
        	newUser = entry;
        }
        // return user information.
        return newUser;
    }

    /**
     * Get the user object of @userServerId from cache, if not found, add a cached one.
     */
    private User internalGet(long userServerId) {
        // Lookup and insert share one lock, so two threads asking for a new id at once get the
        // same object.
        synchronized (this) {
            User c = mUserHash.get(userServerId);
            if (c == null) {
                c = new User();
                c.id = userServerId;
                mUserHash.put(userServerId, c);

                LOGI(TAG, "internalGet() : [add] " + userServerId);
            } else {
                LOGD(TAG, "internalGet() : [find] " + userServerId + ", " + c);
            }
            return c;
        }
    }

    /**
     * Mark all cached users as stale.
     */
    private void invalidate() {
        // Only sets flags; each user is reloaded on its next get.
        synchronized (this) {
            for (User c : mUserHash.values()) {
                c.isStale = true;
            }
        }
    }

    /**
     * Remove the user from the cache.
     */
    private void remove(User c) {
        synchronized (this) {
            User old = mUserHash.get(c.id);
            if (old != null) {
                mUserHash.remove(c.id);
            }
        }
    }

    private static class TaskStack {
        /**
         * Pending tasks; also the monitor the worker waits on and push notifies.
         */
        private final ArrayList<Runnable> mThingsToLoad = new ArrayList<Runnable>();
        Thread mWorkerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Tasks are taken from index 0, so they run in the order pushed. Each task runs
                // outside the lock, so push is never held up by a running update. An interrupt
                // during wait ends the thread.
                while (true) {
                    Runnable r = null;
                    synchronized (mThingsToLoad) {
                        if (mThingsToLoad.size() == 0) {
                            try {
                                mThingsToLoad.wait();
                            } catch (InterruptedException ex) {
                                return;
                            }
                        }
                        // The size is checked again after waking, so a wake-up with an empty list
                        // just loops back to wait.
                        if (mThingsToLoad.size() > 0) {
                            r = mThingsToLoad.remove(0);
                        }
                    }
                    if (r != null) {
                        r.run();
                    }
                }
            }
        }, "Nearby.UserCache.TaskStack worker thread");

        /**
         * Each TaskStack, and so each UserCache, starts its own worker thread here.
         */
        public TaskStack() {
            mWorkerThread.setPriority(Thread.MIN_PRIORITY);
            mWorkerThread.start();
        }

        /**
         * notify is enough because the single worker is the only thread waiting on this list.
         */
        public void push(Runnable r) {
            synchronized (mThingsToLoad) {
                mThingsToLoad.add(r);
                mThingsToLoad.notify();
            }
        }
    }
}
