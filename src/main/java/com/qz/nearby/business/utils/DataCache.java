package com.qz.nearby.business.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.qz.nearby.api.types.Geo;
import com.qz.nearby.api.types.Media;
import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.business.provider.Columns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class DataCache {
	private static final String TAG = LogUtils.makeLogTag(DataCache.class);

	/**
	 * Shared by every DataCache instance; guarded by its own monitor, not by the cache lock.
	 */
	private static final HashSet<DataUpdateListener> sListeners = new HashSet<DataUpdateListener>();
	private final TaskStack mTaskQueue = new TaskStack();
	/**
	 * Both maps are guarded by this object's monitor; entries themselves are guarded by their own
	 * monitors.
	 */
	private final HashMap<Long, PubsubGeo> mGeoCache = new HashMap<Long, PubsubGeo>();
	private final HashMap<Long, PubsubMedia> mMeidaCache = new HashMap<Long, PubsubMedia>();
	private Context mContext;

	public interface DataUpdateListener {
		/**
		 * Called when cached geo or media data of a pubsub has changed.
		 */
		public void onDataUpdate(Object entry, String uri);
	}

	public static void addListener(DataUpdateListener l) {
		synchronized (sListeners) {
			sListeners.add(l);
		}
	}

	public static void removeListener(DataUpdateListener l) {
		synchronized (sListeners) {
			sListeners.remove(l);
		}
	}

	public static void dumpListeners() {
		synchronized (sListeners) {
			int i = 0;
			LogUtils.LOGI(TAG, "[User] dumpListeners; size="
					+ sListeners.size());
			for (DataUpdateListener l : sListeners) {
				LogUtils.LOGI(TAG, "[" + i++ + "]" + l);
			}
		}
	}

	/**
	 * Kicks off thread(s) to load data.
	 */
	public DataCache(Context context) {
		// Each instance starts its own worker thread through TaskStack, which runs until
		// interrupted.
		mContext = context;
	}

	public void dump() {
		synchronized (this) {
			LogUtils.LOGD(TAG, "**** User cache dump ****");
			for (long key : mGeoCache.keySet()) {
				PubsubGeo entry = mGeoCache.get(key);
				LogUtils.LOGD(TAG, (key + "source ==> " + entry.source));
				LogUtils.LOGD(TAG, (key + "dest ==> " + entry.dest));
			}
			for (long key : mMeidaCache.keySet()) {
				PubsubMedia entry = mMeidaCache.get(key);
				LogUtils.LOGD(TAG, (key + " ==> " + entry));
			}
		}
	}

	/**
	 * Entries already handed out stay usable; the next get for an id creates a new stale entry and
	 * queries again.
	 */
	public void clear() {
		synchronized (this) {
			mGeoCache.clear();
			mMeidaCache.clear();
		}
	}

	/**
	 * will make all entries stale, such that the next call to get() will
	 * trigger a background refresh
	 */
	public void invalidateCache() {
		LogUtils.LOGD(TAG, "invalidateCache");
		// Only marks entries stale; nothing is reloaded until the next getGeo or getMeidas for
		// that id.
		invalidate();
	}

	public void invalidateMediaCache() {
		LogUtils.LOGD(TAG, "invalidateMediaCache");
		synchronized (this) {
			for (PubsubMedia pubsub : mMeidaCache.values()) {
				pubsub.isStale = true;
			}
		}
	}

	public void invalidateGeoCache() {
		LogUtils.LOGD(TAG, "invalidateGeoCache");
		synchronized (this) {
			for (PubsubGeo geo : mGeoCache.values()) {
				geo.isStale = true;
			}
		}
	}

	/**
	 * Returns the cached geo entry for the pubsub id, refreshing it if stale.
	 * If canBlock is true the refresh runs on the calling thread, otherwise
	 * it is queued on the worker thread.
	 * !!MUST NOT be called with a lock
	 */
	public PubsubGeo getGeo(long id, final boolean canBlock) {
		LogUtils.LOGD(TAG,
				String.format("get(pubsub id=%s, %s)", id, canBlock));

		// Ids are local database ids and must be positive; getGeoInfo and getMediaInfo enforce the
		// same rule.
		if (id <= 0) {
			throw new IllegalStateException("id is null");
		}

		// see if we have an entry for this pubsub id
		final PubsubGeo pubsub = internalGeoGet(id);
		Runnable queryRunnable = null;

		// A blocking caller waits here until a pending refresh of this entry finishes; interrupts
		// are swallowed, so it keeps waiting until queryPending is cleared.
		synchronized (pubsub) {
			// if there is a query pending for this entry and we're blocking,
			// then wait for that query to finish.
			while (canBlock && pubsub.queryPending) {
				try {
					pubsub.wait();
				} catch (InterruptedException ie) {
					/* ignore */
				}
			}

			// if stale, we need to query the database
			if (pubsub.isStale && !pubsub.queryPending) {
				pubsub.isStale = false; // optimistically set to false
				pubsub.queryPending = true;
				final PubsubGeo g = pubsub;
				queryRunnable = new Runnable() {
					@Override
					public void run() {
						updateGeo(g);
					}
				};
			}
		}

		// if we got a queryRunnable then we need to either do it now or queue
		// it up to be done later. if blocking=true call run() directly
		if (queryRunnable != null) {
			if (canBlock) {
				queryRunnable.run();
			} else {
				// A non-blocking caller gets the entry back at once, possibly with default or old
				// values; listeners are told when the worker finishes.
				pushTask(queryRunnable);
			}
		}

		// hand the requested entry back
		return pubsub;
	}

	public Media[] getMeidas(long id, final boolean canBlock) {
		LogUtils.LOGD(TAG,
				String.format("get(pubsub id=%s, %s)", id, canBlock));

		if (id <= 0) {
			throw new IllegalStateException("id is null");
		}

		// see if we have an entry for this pubsub id
		final PubsubMedia pubsub = internalMediaGet(id);
		Runnable queryRunnable = null;

		synchronized (pubsub) {
			// if there is a query pending for this entry and we're blocking,
			// then wait for that query to finish.
			while (canBlock && pubsub.queryPending) {
				try {
					pubsub.wait();
				} catch (InterruptedException ie) {
					/* ignore */
				}
			}

			// if stale, we need to query the database
			if (pubsub.isStale && !pubsub.queryPending) {
				pubsub.isStale = false; // optimistically set to false
				pubsub.queryPending = true;
				final PubsubMedia m = pubsub;
				queryRunnable = new Runnable() {
					@Override
					public void run() {
						updateMedia(m);
					}
				};
			}
		}

		// if we got a queryRunnable then we need to either do it now or queue
		// it up to be done later. if blocking=true call run() directly
		if (queryRunnable != null) {
			if (canBlock) {
				queryRunnable.run();
			} else {
				pushTask(queryRunnable);
			}
		}

		// hand the requested entry back
		return (pubsub == null || pubsub.medias == null) ? null
				: pubsub.medias;
	}

	public String[] getMeidaStringArray(long id, final boolean canBlock) {
		Media[] medias = getMeidas(id, canBlock);
		String[] medias_uri = null;
		// Both a null and an empty media array yield null, not an empty array.
		if (medias != null && medias.length > 0) {
			medias_uri = new String[medias.length];
			for (int i = 0; i < medias.length; ++i) {
				medias_uri[i] = DbUtils.getMediaKey(medias[i]);
			}
		}

		return medias_uri;
	}

	/**
	 * Pushes a runnable to the mTaskQueue
	 */
	public void pushTask(Runnable task) {
		mTaskQueue.push(task);
	}

	private PubsubMedia internalMediaGet(long id) {
		synchronized (this) {
			PubsubMedia pubsub = mMeidaCache.get(id);
			if (pubsub == null) {
				pubsub = new PubsubMedia();
				pubsub.pubsubId = id;
				mMeidaCache.put(id, pubsub);
				LogUtils.LOGD(TAG, "internalMediaGet() : add " + id);
			} else {
				LogUtils.LOGD(TAG,
						"internalMediaGet() : find " + id + ", " + pubsub);
			}
			return pubsub;
		}
	}

	private PubsubGeo internalGeoGet(long id) {
		synchronized (this) {
			PubsubGeo pubsubGeo = mGeoCache.get(id);
			if (pubsubGeo == null) {
				pubsubGeo = new PubsubGeo();
				pubsubGeo.pubsubId = id;
				mGeoCache.put(id, pubsubGeo);
				LogUtils.LOGD(TAG, "internalGeoGet() : add " + id);

			} else {
				LogUtils.LOGD(TAG, "internalGeoGet() : find " + id + ", "
						+ pubsubGeo);
			}
			return pubsubGeo;
		}
	}

	private void updateMedia(PubsubMedia m) {
		LogUtils.LOGD(TAG, "updateMedia()");
		if (m == null) {
			LogUtils.LOGE(TAG, "updateMedia() : param media is null");
			return;
		}

		// A failed query becomes an empty result, so an invalid cursor clears any cached media.
		PubsubMedia new_m = getMediaInfo(m);
		if (new_m == null) {
			new_m = new PubsubMedia();
		}

		// synchronize on the cached entry (instead of the cache map) to allow
		// reads to continue
		synchronized (m) {
			// A changed result always gets a fresh array filled by the copy below. For example,
			// 2 cached and 3 new gives a fresh 3-slot array; 3 cached and 3 different new gives a
			// fresh 3-slot array too.
			if (mediasChanged(m, new_m)) {
				boolean copy = false;
				if (m.medias == null && new_m.medias.length > 0) {
					m.medias = new Media[new_m.medias.length];
					copy = true;
				} else if (new_m.medias.length <= 0) {
					m.medias = new Media[0];
				} else {
					m.medias = new Media[new_m.medias.length];
					copy = true;
				}
				
				if (copy) {
					// new media has changes so copy.
					System.arraycopy(new_m.medias, 0, m.medias, 0,
							new_m.medias.length);
				}

				// Listeners run while this entry's lock is held. Iterating a copy lets a listener
				// add or remove listeners during its callback without breaking the iteration.
				HashSet<DataUpdateListener> listeners;
				synchronized (sListeners) {
					// copy the listeners so they are notified outside the
					// listener lock
					listeners = (HashSet<DataUpdateListener>) sListeners
							.clone();
				}
				for (DataUpdateListener listener : listeners) {
					listener.onDataUpdate(m, "media");
				}
			}
			// Must run whether or not data changed, otherwise blocking callers waiting on this
			// entry never wake.
			synchronized (m) {
				m.queryPending = false;
				m.notifyAll();
			}
		}
	}

	private void updateGeo(PubsubGeo c) {
		LogUtils.LOGD(TAG, "updateGeo()");
		if (c == null) {
			LogUtils.LOGE(TAG, "updateGeo() : param geo is null");
			return;
		}

		// Do the fetch
		PubsubGeo new_c = getGeoInfo(c);

		// synchronize on the cached entry (instead of the cache map) to allow
		// reads to continue
		synchronized (c) {
			if (geoChanged(c, new_c)) {
				new_c.cloneGeo(c);
				HashSet<DataUpdateListener> listeners;
				synchronized (sListeners) {
					// copy the listeners so they are notified outside the
					// listener lock
					listeners = (HashSet<DataUpdateListener>) sListeners
							.clone();
				}
				for (DataUpdateListener l : listeners) {
					LogUtils.LOGI(TAG, "updateGeo() : " + l);
					l.onDataUpdate(c, "vnd.nearby.cursor.item/geo");
				}
			}
			synchronized (c) {
				c.queryPending = false;
				c.notifyAll();
			}
		}
	}

	
	private PubsubMedia getMediaInfo(PubsubMedia entry) {
		if (entry.pubsubId <= 0) {
			throw new IllegalStateException(
					"pubsub local database id <=0");
		}

		Uri uri = Uri.withAppendedPath(Columns.PubsubColumns.CONTENT_URI,
				entry.pubsubId + "/media");
		Cursor cursor = mContext.getContentResolver().query(
				uri, null, null, null, null);

		if (!DbUtils.validCursor(cursor)) {
			LogUtils.LOGE(TAG, "getMediaInfo() : cursor invalid");
			return null;
		}

		PubsubMedia m = new PubsubMedia();
		// The array is sized from the row count; rows are read from the cursor's current position
		// until it is past the last row.
		m.medias = new Media[cursor.getCount()];

		try {
			for (int j = 0; !cursor.isAfterLast(); ++j) {
				m.medias[j] = DbUtils.toMedia(cursor);
				cursor.moveToNext();
			}
		} finally {
			// The cursor is closed even if reading a row throws.
			cursor.close();
		}
		LogUtils.LOGD(TAG, "getMediaInfo() : " + m);
		return m;
	}

	/**
	 * Reads the source and destination geo of the pubsub from the provider.
	 * Returns the passed entry if the cursor is invalid.
	 */
	private PubsubGeo getGeoInfo(PubsubGeo entry) {
		if (entry.pubsubId <= 0) {
			throw new IllegalStateException(
					"pubsub local database id <=0");
		}

		Uri uri = Uri.withAppendedPath(Columns.PubsubColumns.CONTENT_URI,
				entry.pubsubId + "/data");
		Cursor cursor = mContext.getContentResolver().query(
				uri, null, "mimetype='vnd.nearby.cursor.item/geo'", null, null);

		if (!DbUtils.validCursor(cursor)) {
			LogUtils.LOGE(TAG, "getGeoInfo() : cursor invalid");
			return entry;
		}

		PubsubGeo c = new PubsubGeo();
		try {
			while (!cursor.isAfterLast()) {
				int type_data2 = cursor.getColumnIndexOrThrow("data2");
				String type = cursor.getString(type_data2);

				if (type.equals("source")) {
					c.source = DbUtils.toGeo(cursor);
				} else if (type.equals("dest")) {
					c.dest = DbUtils.toGeo(cursor);
				} else {
					throw new IllegalStateException("unknown type=" + type);
				}

				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		LogUtils.LOGD(TAG, "getGeoInfo() : " + c);
		return c;
	}

	private void invalidate() {
		synchronized (this) {
			for (PubsubGeo geo : mGeoCache.values()) {
				geo.isStale = true;
			}
			for (PubsubMedia pubsub : mMeidaCache.values()) {
				pubsub.isStale = true;
			}
		}
	}

	/**
	 * Source is checked before dest, and only the first difference is logged.
	 */
	public static boolean geoChanged(PubsubGeo o, PubsubGeo n) {
		if (geoChanged(o.source, n.source)) {
			LogUtils.LOGI(TAG,
					"geoChanged() : pubsub id=" + o.pubsubId + ", source changed");
			return true;
		} else if (geoChanged(o.dest, n.dest)) {
			LogUtils.LOGI(TAG,
					"geoChanged() : pubsub id=" + o.pubsubId + ", dest changed");				
			return true;
		}else{
			return false;
		}
	}

		
	/**
	 * Numeric fields are compared first. String fields treat null as empty, so null and "" count
	 * as unchanged.
	 */
	public static boolean geoChanged(Geo o, Geo n) {
		if (o.latitude != n.latitude) {
			LogUtils.LOGD(TAG,
					String.format("latitude changed: %s -> %s", o.latitude,
							n.latitude));
			return true;
		}

		else if (o.longitude != n.longitude) {
			LogUtils.LOGD(TAG,
					String.format("longitude changed: %s -> %s", o.longitude,
							n.longitude));
			return true;
		} else if (o.encoding != n.encoding) {
			LogUtils.LOGD(TAG,
					String.format("encoding changed: %s -> %s", o.encoding,
							n.encoding));
			return true;
		} else if (o.range != n.range) {
			LogUtils.LOGD(TAG,
					String.format("range changed: %s -> %s", o.range,
							n.range));
			return true;
		} else {
			String oldString = Utils.emptyIfNull(o.address);
			String newString = Utils.emptyIfNull(n.address);
			if (!oldString.equals(newString)) {
				LogUtils.LOGD(TAG, String.format("address changed: %s -> %s",
						oldString, newString));
				return true;
			}

			oldString = Utils.emptyIfNull(o.province);
			newString = Utils.emptyIfNull(n.province);
			if (!oldString.equals(newString)) {
				LogUtils.LOGD(TAG, String.format("province changed: %s -> %s",
						oldString, newString));
				return true;
			}

			oldString = Utils.emptyIfNull(o.city);
			newString = Utils.emptyIfNull(n.city);
			if (!oldString.equals(newString)) {
				LogUtils.LOGD(TAG, String.format("city changed: %s -> %s",
						oldString, newString));
				return true;
			}

			oldString = Utils.emptyIfNull(o.district);
			newString = Utils.emptyIfNull(n.district);
			if (!oldString.equals(newString)) {
				LogUtils.LOGD(TAG, String.format("district changed: %s -> %s",
						oldString, newString));
				return true;
			}

			oldString = Utils.emptyIfNull(o.street);
			newString = Utils.emptyIfNull(n.street);
			if (!oldString.equals(newString)) {
				LogUtils.LOGD(TAG, String.format("street changed: %s -> %s",
						oldString, newString));
				return true;
			}
		}
		return false;
	}


	public static boolean isMediaChanged(Pubsub o, Pubsub n) {
		String oldString = Utils.emptyIfNull(o.getMediaLinkString());
		String newString = Utils.emptyIfNull(n.getMediaLinkString());
		if (!oldString.equals(newString)) {
			LogUtils.LOGI(TAG,
					String.format("media changed: %s -> %s", oldString,
							newString));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks summary, title, media links, tag path and privacy in that order and stops at the
	 * first difference; null strings equal empty ones.
	 */
	public static boolean pubsubChanged(Pubsub o, Pubsub n) {
		LogUtils.LOGD(TAG, "pubsubChanged()");
		LogUtils.LOGD(TAG, "old -> " + o);
		LogUtils.LOGD(TAG, "new -> " + n);

		String oldString = Utils.emptyIfNull(o.summary);
		String newString = Utils.emptyIfNull(n.summary);
		if (!oldString.equals(newString)) {
			LogUtils.LOGD(TAG, String.format("summary changed: %s -> %s",
					oldString, newString));
			return true;
		}

		oldString = Utils.emptyIfNull(o.title);
		newString = Utils.emptyIfNull(n.title);
		if (!oldString.equals(newString)) {
			LogUtils.LOGD(TAG, String.format("title changed: %s -> %s",
					oldString, newString));
			return true;
		}
		if (isMediaChanged(o, n)) {
			return true;
		}
		oldString = Utils.emptyIfNull(TagCache.getTagPathString(o.tags));
		newString = Utils.emptyIfNull(TagCache.getTagPathString(n.tags));
		if (!oldString.equals(newString)) {
			LogUtils.LOGD(TAG, String.format("tags changed: %s -> %s",
					oldString, newString));
			return true;
		}

		if (o.privacy != n.privacy) {
			LogUtils.LOGD(TAG, String.format("privacy changed: %s -> %s",
					o.privacy, n.privacy));
			return true;
		}

		return false;
	}

	public static boolean mediasChanged(PubsubMedia o, PubsubMedia n) {
		// A cached array that is non-null against a null new array falls through to the length
		// check.
		if (o.medias == null && n.medias == null) {
			return false;
		} else if (o.medias == null && n.medias != null) {
			return true;
		} else if (o.medias.length != n.medias.length) {
			return true;
		}

		for (int i = 0; i < o.medias.length; ++i) {
			String oldKey = Utils.emptyIfNull(DbUtils.getMediaKey(o.medias[i]));
			String newKey = Utils.emptyIfNull(DbUtils.getMediaKey(n.medias[i]));
			if (!oldKey.equals(newKey)) {
				return true;
			}
		}

		return false;
	}
	
	public class PubsubGeo {
		public long pubsubId;
		public Geo source = new Geo();
		public Geo dest = new Geo();
		/**
		 * Starts stale so the first get for an id always queries the provider.
		 */
		boolean isStale = true;
		boolean queryPending = false;

		public PubsubGeo cloneGeo(PubsubGeo u) {
			source.clone(u.source);
			dest.clone(u.dest);
			return u;
		}

		@Override
		public String toString() {
			return "pubsub id=" + pubsubId + ", source=\"" + source.address
					+ "\", " + source.latitude + ", " + source.longitude
					+ ", dest=\"" + dest.address + "\", " + dest.latitude
					+ ", " + dest.longitude + ", range=" + dest.range;
		}
	}
	
	public class PubsubMedia {
		public long pubsubId;
		public Media[] medias = new Media[0];
		
		boolean isStale = true;
		boolean queryPending = false;
		
		@Override
		public String toString() {
			String result;
			if (medias != null) {
				result = "pubsub id=" + pubsubId + ", ";
				for (Media media : medias) {
					result += media.toString() + ", ";
				}
			} else {
				result = "pubsub id=" + pubsubId + ", media=null";
			}
			return result;
		}
	}

	/**
	 * Helper class to sync our worker thread using a FIFO queue and provide an
	 * easy way to send requests
	 */
	private static class TaskStack {
		private final ArrayList<Runnable> mThingsToLoad = new ArrayList<Runnable>();
		Thread mWorkerThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					Runnable r = null;
					synchronized (mThingsToLoad) {
						// The size is checked again after waking, since wait can return with
						// nothing queued.
						if (mThingsToLoad.size() == 0) {
							try {
								mThingsToLoad.wait();
							} catch (InterruptedException ex) {
								// interrupted, stop the worker
								return;
							}
						}
						if (mThingsToLoad.size() > 0) {
							// Removing from the head makes tasks run in the order they were
							// pushed.
							r = mThingsToLoad.remove(0);
						}
					}
					// Tasks run outside the queue lock so push never blocks on a running task.
					if (r != null) {
						r.run();
					}
				}
			}
		}, "Nearby.DataCache.TaskStack worker thread");

		public TaskStack() {
			// Loading runs at minimum priority so it does not compete with the calling threads.
			mWorkerThread.setPriority(Thread.MIN_PRIORITY);
			mWorkerThread.start();
		}

		public void push(Runnable r) {
			synchronized (mThingsToLoad) {
				mThingsToLoad.add(r);
				mThingsToLoad.notify();
			}
		}
	}
}
