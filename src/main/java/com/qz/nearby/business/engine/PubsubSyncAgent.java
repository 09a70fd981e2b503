/*
 * Keeps the local content provider and the server in step for pubsubs, comments, users, tags and
 * media, using NearbyClient for the network side and DbUtils plus the application caches for the
 * local side. Most public methods follow one pattern: check networkAvaiable(), make one client
 * call, record any NearbyException, OAuthConnectionException or IllegalStateException through
 * setError or setErrorCode, and return a failure value. Downloaded lists go through syncPubsubs,
 * syncComments or syncUser. These decide insert or update for each item, queue the work in a
 * SyncBatchOperation, execute it and then invalidate the affected caches. uploadPending runs the
 * other direction: it posts pending pubsubs, comments, user edits and media in that order and
 * stops at the first failure of the first three.
 */
package com.qz.nearby.business.engine;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;
import static com.qz.nearby.business.utils.LogUtils.LOGW;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.qz.nearby.api.NearbyClient;
import com.qz.nearby.api.exceptions.NearbyException;
import com.qz.nearby.api.types.Comments;
import com.qz.nearby.api.types.Geo;
import com.qz.nearby.api.types.Media;
import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.api.types.Tag;
import com.qz.nearby.api.types.User;
import com.qz.nearby.api.types.VersionInfo;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.data.ComposeExtra;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.DataCache;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.ImageUploadService;
import com.qz.nearby.business.utils.ImageUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.exceptions.OAuthConnectionException;

/**
 * The agent's state is inherited from BaseAgent: the context, the client and the error recorded by
 * setError or setErrorCode. Return values here only say that something failed; the cause is left
 * in that error state.
 */
public class PubsubSyncAgent extends BaseAgent {

	private static final String TAG = LogUtils.makeLogTag(PubsubSyncAgent.class);

	public PubsubSyncAgent(Context context, NearbyClient client) {
		super(context, client);
	}

	/**
	 * Reads the stored pubsub before the network check, then fills in location, tags and media
	 * paths from the application caches and posts it through the private overload. Returns -1 when
	 * offline or when the post fails, and the server id otherwise. A missing or invalid source
	 * location throws IllegalStateException, and nothing here catches it.
	 */
	public long postPubsub(Uri localDatabaseId) {
		Pubsub pb = DbUtils.getPubsub(getContext().getContentResolver(), localDatabaseId);
		long serverId = -1;
		if (!networkAvaiable()) {
			LOGD(TAG, "postPubsub() : post failed");
		} else {
			DataCache.PubsubGeo geo = NearbyApplication.sDataCache.getGeo(pb.localDatabaseId, true);
			pb.source = geo.source;
			if (pb.source == null || pb.source.isValid() == false) {
				throw new IllegalStateException("location source invalid");
			}
			pb.dest = geo.dest;
			if (pb.dest == null || pb.dest.isValid() == false) {
				LOGI(TAG, "location dest invalid, set by source");
				// dest and source become the same object, so setting range on the next line also
				// changes pb.source.range.
				pb.dest = pb.source;
				pb.dest.range = PreUtils.getLocationScope(getContext());
			}
			// Cached tags are used only when the stored record carries none.
			if (pb.tags == null || pb.tags.length <= 0) {
				pb.tags = NearbyApplication.sTagCache.getTagsAsBlock(pb.localDatabaseId);
			}
			// Holds local file paths at this point; the overload swaps them for upload keys.
			pb.mediaLinks = NearbyApplication.sDataCache.getMeidaStringArray(pb.localDatabaseId, true);
			serverId = postPubsub(pb);
		}
		return serverId;
	}

	/**
	 * Builds upload copies of the local images, replaces mediaLinks with their keys and posts the
	 * JSON. On success it marks the row as posted, writes each media row's key and starts
	 * ImageUploadService. Files are uploaded only after the server has accepted the pubsub, so the
	 * post carries keys for files that are not on the server yet.
	 */
	private long postPubsub(Pubsub pb) {
		int reWidth = getContext().getResources().getInteger(R.integer.upload_image_width);
		int reHeight = getContext().getResources().getInteger(R.integer.upload_image_height);

		// LinkedHashMap keeps insertion order, so the keys sent to the server follow the order of
		// the local images.
		Map<String, String> medias = new LinkedHashMap<String, String>();

		// prepare upload image
		if (pb.hasMedia()) {
			for (String imagePath : pb.mediaLinks) {
				// Files that no longer exist are skipped without logging. If no image yields a
				// key, mediaLinks keeps its local paths.
				if (Utils.fileExisted(imagePath)) {
					String uploadFileName = ImageUtils.createUploadImage(getContext(), imagePath,
							reWidth, reHeight);
					if (TextUtils.isEmpty(uploadFileName)) {
						LogUtils.LOGE(TAG, "postPubsub() : create " + imagePath + " failed");
					} else {
						// The key is the file name from the last "qz" onward, so
						// "/cache/up/qz_17.jpg" gives "qz_17.jpg". The upload name must contain
						// "qz": otherwise lastIndexOf returns -1 and substring throws
						// StringIndexOutOfBoundsException.
						String key = uploadFileName.substring(uploadFileName.lastIndexOf("qz"));
						medias.put(imagePath, key);
					}
				}
			}

			if (medias.size() > 0) {
				String[] temp = new String[medias.size()];
				// Values keep the order of the local images; duplicate paths collapse into one
				// key.
				String[] keys = medias.values().toArray(temp);
				pb.mediaLinks = keys;
			}
		}

		LogUtils.LOGD(TAG, "postPubsub() : [ready] -> " + pb);

		String requestString = pb.json();
		LogUtils.LOGD(TAG, "postPubsub() : json->" + requestString);

		long serverId = -1;
		// serverId stays -1 when any of the caught exceptions is thrown, so the local update below
		// is skipped.
		try {
			serverId = getClient().postPubsub(requestString);
		} catch (NearbyException e) {
			setError(e);
		} catch (OAuthConnectionException e) {
			setErrorCode(9000001);
		} catch (IllegalStateException e) {
			setErrorCode(9000004);
		}

		if (serverId <= 0) {
			LOGI(TAG, "postPubsub() : post pubsub failed, do nothing");
		} else {
			LOGD(TAG, "postPubsub() : post pubsub OK, server id=" + serverId);
			ContentResolver resolver = getContext().getContentResolver();
			ContentValues values = new ContentValues();
			// Type 0 replaces the local-only type 2 that handlePendingPubsub checks, so a later
			// uploadPending does not post this row again.
			values.put("type", 0);
			values.put("server_id", serverId);
			DbUtils.updatePubsub(resolver, values, pb.localDatabaseId, true);

			// Media rows are touched only when at least one upload key was produced.
			if (pb.hasMedia() && medias.size() > 0) {
				// need to upload media
				ContentValues mediaValues = new ContentValues();
				// prepare media
				List<Media> mediaList = DbUtils.getMedia(resolver, pb.localDatabaseId);
				for (Media m : mediaList) {
					mediaValues.clear();
					// Media rows are matched to keys by local path. A row whose file was skipped
					// above gets a null key.
					String key = medias.get(m.local);
					LOGD(TAG, "postPubsub() : media path=" + m.local + ", key=" + key);
					mediaValues.put("key", key);
					Uri mediaLocalDatabaseId = ContentUris.withAppendedId(
							Columns.MediaColumns.CONTENT_URI, m.id);
					getContext().getContentResolver().update(mediaLocalDatabaseId, mediaValues,
							null, null);
				}

				// start service
				Intent intent = new Intent(getContext(), ImageUploadService.class);
				// The service receives the pubsub's local row id and finds its media from that.
				intent.putExtra("pubsub_local_database_id", pb.localDatabaseId);
				getContext().startService(intent);
			}
		}

		return serverId;
	}

	/**
	 * Returns null when offline, on error or when the server returns no items. Returned items are
	 * synced with the hot flag set. The hot mark is then cleared from every other row, so only the
	 * latest hot list stays marked. An empty or failed response leaves the old marks in place.
	 */
	public SyncResult getHotPubsub(String requestString) {
		SyncResult result = null;
		if (networkAvaiable()) {
			List<Pubsub> array = null;
			try {
				array = getClient().hotPubsub(requestString);
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}

			if (array != null && array.size() > 0) {
				int count = syncPubsubs(array, false, true);
				ContentResolver resolver = getContext().getContentResolver();
				ArrayList<Long> tempList = new ArrayList<Long>();
				for (Pubsub p : array) {
					tempList.add(p.id);
				}
				// The selection is built from the returned server ids: ids 5 and 9 give "server_id
				// NOT IN (5, 9)".
				String exceptId = "(" + TextUtils.join(", ", tempList) + ")";
				DbUtils.clearHotPubsubMark(resolver, "server_id" + " NOT IN " + exceptId, null);
				result = SyncResult.createByPubsubArray(array, count);
			}
		}
		return result;
	}

	/**
	 * Always returns 0; the result is visible only in the tag table. All hot-tag marks are cleared
	 * just before the new tags are inserted. A failed or empty response therefore keeps the
	 * previous hot set.
	 */
	public int getHotTags(String requestString) {
		if (networkAvaiable()) {
			List<Tag> array = null;
			try {
				array = getClient().hotTags(requestString);
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}

			if (array != null && array.size() > 0) {
				ContentResolver resolver = getContext().getContentResolver();
				DbUtils.clearHotTagMark(resolver);
				Tag[] temp = new Tag[array.size()];
				Tag[] tags = array.toArray(temp);
				DbUtils.insertTags(resolver, tags, -1, true);
			}
		}
		return 0;
	}

	/**
	 * Returns the number of items received, not the number newly inserted as the
	 * SyncResult-returning methods report. max_id and since_id must be Long values when present,
	 * or the casts throw ClassCastException.
	 */
	public int getMyPubsub(Map<String, ?> options) {
		LOGD(TAG, "getMyPubsub()");
		int count = 0;
		if (networkAvaiable()) {
			long maxId = 0;
			Object obj = options.get("max_id");
			if (obj != null) {
				maxId = (Long) obj;
			}

			long sinceId = 0;
			obj = options.get("since_id");
			if (obj != null) {
				sinceId = (Long) obj;
			}

			// Paging can go older (max_id) or newer (since_id) but not both. This check runs
			// before the try block, so the exception reaches the caller.
			if (maxId > 0 && sinceId > 0) {
				throw new IllegalStateException("can not set max_id and since_id at same time");
			}

			List<Pubsub> array = null;
			try {
				array = getClient().getMyPubsub(options);
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}

			if (array != null && array.size() > 0) {
				syncPubsubs(array, false, false);
				count = array.size();
			}
		}
		return count;
	}

	/**
	 * Same paging rules as getMyPubsub, for another user's posts given by that user's server id.
	 * Returns null when offline, on error or when nothing comes back.
	 */
	public SyncResult getUserPubsub(long serverId, Map<String, ?> options) {
		LOGD(TAG, "getUserPubsub() : " + serverId);
		SyncResult result = null;
		if (networkAvaiable()) {
			long maxId = 0;
			Object obj = options.get("max_id");
			if (obj != null) {
				maxId = (Long) obj;
			}

			long sinceId = 0;
			obj = options.get("since_id");
			if (obj != null) {
				sinceId = (Long) obj;
			}

			if (maxId > 0 && sinceId > 0) {
				throw new IllegalStateException("can not set max_id and since_id at same time");
			}

			List<Pubsub> array = null;
			try {
				array =  getClient().getUserPubsub(serverId, options);
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}

			if (array != null && array.size() > 0) {
				int count = syncPubsubs(array, false, false);
				result = SyncResult.createByPubsubArray(array, count);
			}
		}
		return result;
	}

	/**
	 * Fetches one pubsub and saves it together with its publisher. The return value only tells
	 * whether the client returned an object.
	 */
	public boolean getPubsub(long serverId) {
		boolean succeed = false;
		if (networkAvaiable()) {
			Pubsub p = null;
			try {
				p = getClient().pubsub(serverId);
				DbUtils.savePubsub(getContext().getContentResolver(), p, true);
				DbUtils.saveUser(getContext().getContentResolver(), p.publisher, true);
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}

			succeed = (p != null);
		}
		return succeed;
	}

	/**
	 * A "type" option selects the tag query; without it the nearby query is used. Only nearby
	 * queries record the last update time and manage the nearby mark. Because syncPubsubs runs
	 * inside the try block, an IllegalStateException it throws is recorded as 9000004 and the
	 * method returns null.
	 */
	public SyncResult getPubsub(Map<String, ?> options, int refreshMode) {
		LOGD(TAG, "getPubsub()");
		SyncResult result = null;
		if (networkAvaiable()) {
			boolean nearby = false;
			if (!options.containsKey("type")) {
				nearby = true;
			}

			try {
				List<Pubsub> array = null;
				if (options.containsKey("type")) {
					array = getClient().pubsubByTag(options);
				} else {
					array = getClient().pubsub(options);
				}

				if (nearby) {
					// save it as last update time
					PreUtils.setNearbyLastUpdateTime(getContext(), System.currentTimeMillis());
				}

				int count = syncPubsubs(array, nearby, false);
				long sinceId = 0;
				if (options.containsKey("since_id")) {
					// since_id must be stored as a Long for this cast.
					sinceId = (Long) options.get("since_id");
				}
				// full refresh: drop the nearby mark from pubsubs not returned any more
				if (nearby && refreshMode == 1 && sinceId == 0) {
					if (array.size() > 0) {
						ContentResolver resolver = getContext().getContentResolver();
						ArrayList<Long> tempList = new ArrayList<Long>();
						for (Pubsub p : array) {
							tempList.add(p.id);
						}
						// For example, ids 12 and 30 give the selection "server_id NOT IN (12,
						// 30)".
						String exceptId = "(" + TextUtils.join(", ", tempList) + ")";
						DbUtils.clearNearbyMark(resolver, "server_id" + " NOT IN " + exceptId, null);
					} else {
						// no data returned, remove all nearby mark
						LOGI(TAG, "This area no data, clear all nearby flags");
						ContentResolver resolver = getContext().getContentResolver();
						DbUtils.clearNearbyMark(resolver, null, null);
					}
				}
				result = SyncResult.createByPubsubArray(array, count);
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return result;
	}

	/**
	 * Favorites are synced as an ordinary list, with neither the nearby nor the hot flag set.
	 * Returns null when the list is empty.
	 */
	public SyncResult getFavorites(Map<String, ?> options) {
		LOGD(TAG, "getFavorites()");
		SyncResult result = null;
		if (networkAvaiable()) {
			try {
				List<Pubsub> array = getClient().favorites(options);
				if (array != null && array.size() > 0) {
					int count = syncPubsubs(array, false, false);
					result = SyncResult.createByPubsubArray(array, count);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return result;
	}

	/**
	 * An empty but non-null list is still processed, so a full refresh with no tasks clears status
	 * 99 from all rows. The same 99 is passed to syncPubsubs, which overwrites the status of every
	 * returned item with it.
	 */
	public SyncResult getAssignedTasks(Map<String, ?> options, int refreshMode) {
		LOGD(TAG, "getAssignedTasks()");
		SyncResult result = null;
		if (networkAvaiable()) {
			try {
				List<Pubsub> array = getClient().newTasks(options);
				if (array != null) {
					clearLocalPubsubStatus(options, refreshMode, array, 99);
					int count = syncPubsubs(array, false, false, 99);
					result = SyncResult.createByPubsubArray(array, count);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return result;
	}

	/**
	 * Clears status 1 on a full refresh, but unlike getAssignedTasks it keeps each item's status
	 * as sent by the server.
	 */
	public SyncResult getUndergoingTasks(Map<String, ?> options, int refreshMode) {
		LOGD(TAG, "getUndergoingTasks()");
		SyncResult result = null;
		if (networkAvaiable()) {
			try {
				List<Pubsub> array = getClient().undergoingTasks(options);
				if (array != null) {
					clearLocalPubsubStatus(options, refreshMode, array, 1);
					int count = syncPubsubs(array, false, false);
					result = SyncResult.createByPubsubArray(array, count);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return result;
	}

	/**
	 * Same as getUndergoingTasks with status 2.
	 */
	public SyncResult getFinishTasks(Map<String, ?> options, int refreshMode) {
		LOGD(TAG, "getFinishTasks()");
		SyncResult result = null;
		if (networkAvaiable()) {
			try {
				List<Pubsub> array = getClient().finishTasks(options);
				if (array != null) {
					clearLocalPubsubStatus(options, refreshMode, array, 2);
					int count = syncPubsubs(array, false, false);
					result = SyncResult.createByPubsubArray(array, count);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return result;
	}

	/**
	 * pubsub_id must be present as a Long; a missing value throws NullPointerException on
	 * unboxing. A non-positive id throws IllegalStateException before the try block, so both reach
	 * the caller.
	 */
	public SyncResult getComments(Map<String, ?> options) {
		LOGD(TAG, "getComments()");
		SyncResult result = null;
		if (networkAvaiable()) {
			long  pubsubServerId = (Long) options.get("pubsub_id");
			if (pubsubServerId <= 0) {
				throw new IllegalStateException("invalid pubsub server id=" + pubsubServerId);
			}

			try {
				List<Comments> array = getClient().comments(options);
				if (array != null && array.size() > 0) {
					// The pubsub id is passed along so comments that arrive without one are
					// attached to this pubsub.
					int count = syncComments(array, pubsubServerId);
					result = SyncResult.createByCommentArray(array, count);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return result;
	}

	/**
	 * Returns -1 when offline, 0 when one of the caught exceptions is thrown, and otherwise
	 * whatever the client returned. Only a positive server id marks the stored comment as posted
	 * (type 0).
	 */
	public long postComments(Uri localDatabaseId) {
		long serverId = -1;
		if (networkAvaiable()) {
			Comments c = DbUtils.getComments(getContext().getContentResolver(), localDatabaseId);
			LOGD(TAG, "postComments() : " + c.json());
			// Resetting to 0 lets a caller tell a network or client failure (0) apart from being
			// offline (-1).
			serverId = 0;
			try {
				serverId = getClient().postComments(c.json());
				if (serverId <= 0) {
					LOGD(TAG, "postComments() : failed");
				} else {
					LOGD(TAG, "postComments() : ok, server id=" + serverId);
					ContentValues values = new ContentValues();
					values.put("server_id", serverId);
					values.put("type", 0);
					DbUtils.updateComments(getContext().getContentResolver(), localDatabaseId, values, true);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return serverId;
	}

	/**
	 * presence must be 0, 1 or 2. Any other value throws before the try block. The pubsub must
	 * already be stored locally, because its local id links each returned user to it through
	 * syncUser.
	 */
	public int getPubsubPeople(long serverId, int presence) {
		LOGD(TAG, "getPubsubPeople()");
		int count = 0;
		if (networkAvaiable()) {
			if (!(presence == 0 || presence == 1 || presence == 2)) {
				throw new IllegalStateException("unknown presence=" + presence);
			}

			try {
				List<User> array = getClient().pubsubPeople(serverId, presence);
				if (array != null && array.size() > 0) {
					Pubsub pb = DbUtils.getPubsubByServerId(getContext().getContentResolver(), serverId);
					syncUser(array, presence, pb.localDatabaseId);
					count = array.size();
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return count;
	}

	/**
	 * Returns the user's server id, or 0 when offline, on error or when no user comes back.
	 */
	public long getUser(Map<String, ?> options) {
		LOGD(TAG, "getUser()");
		User u = null;
		if (networkAvaiable()) {
			try {
				u = getClient().user(options);
				if (u != null) {
					DbUtils.saveUser(getContext().getContentResolver(), u, true);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return u == null ? 0 : u.id;
	}

	/**
	 * Passing null asks the client for the signed-in user. The avatar and server id are written to
	 * preferences whether or not saveToDb is set.
	 */
	public User getMe(boolean saveToDb) {
		LOGD(TAG, "getMe()");
		User u = null;
		if (networkAvaiable()) {
			try {
				u = getClient().user(null);
				if (u != null) {
					LOGI(TAG, "getMe() : set server id=" + u.id);
					PreUtils.setAvatar(getContext(), u.avatar);
					PreUtils.setMyServerId(getContext(), u.id);
					if (saveToDb) {
						DbUtils.saveUser(getContext().getContentResolver(), u, true);
					}
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return u;
	}

	/**
	 * id is a server id looked up in the user cache. Returns the client's code, 0 meaning success,
	 * or -1 when offline or on a caught exception. Only on 0 is the user row's dirty column marked
	 * done.
	 */
	public int postUserInfo(long id) {
		int errorCode;
		if (!networkAvaiable()) {
			errorCode = -1;
		} else {
			User u = NearbyApplication.sUserCache.get(id, true);
			LOGD(TAG, "postUserInfo() : " + u.json());
			errorCode = -1;
			try {
				errorCode = getClient().postUser(u.json());
				if (errorCode == 0) {
					LOGD(TAG, "postUserInfo() : OK, server id=" + id);
					Uri localdatabaseId = ContentUris.withAppendedId(
							Columns.UserColumns.CONTENT_URI, u.localDatabaseId);
					DbUtils.updateAsDone(getContext().getContentResolver(),
							"dirty", localdatabaseId);
				} else {
					LOGD(TAG, "postUserInfo() : error " + errorCode
							+ ", server id=" + id);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return errorCode;
	}

	/**
	 * favorite, unfavorite, the like methods and the task methods below share one shape: -1 when
	 * offline or on a caught exception, otherwise the client's code. A 0 calls the matching
	 * DbUtils done method for the server id.
	 */
	public int favorite(long serverId) {
		int errorCode;
		if (!networkAvaiable()) {
			errorCode = -1;
		} else {
			errorCode = -1;
			try {
				errorCode = getClient().favorite(serverId);
				if (errorCode == 0) {
					LOGD(TAG, "favorite() : OK, server id=" + serverId);
					DbUtils.pubsubDone(getContext().getContentResolver(),
							serverId);
				} else {
					LOGE(TAG, "favorite() : error " + errorCode
							+ ", server id=" + serverId);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return errorCode;
	}

	/**
	 * Same shape as favorite, using the unfavorite endpoint.
	 */
	public int unfavorite(long serverId) {
		int errorCode;
		if (!networkAvaiable()) {
			errorCode = -1;
		} else {
			errorCode = -1;
			try {
				errorCode = getClient().unfavorite(serverId);
				if (errorCode == 0) {
					LOGD(TAG, "unfavorite() : OK, server id=" + serverId);
					DbUtils.pubsubDone(getContext().getContentResolver(),
							serverId);
				} else {
					LOGE(TAG, "unfavorite() : error " + errorCode
							+ ", server id=" + serverId);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return errorCode;
	}

	/**
	 * action is passed through unchanged; handlePendingComment shows the values "add" and "del".
	 */
	public int likePubsub(long serverId, String action) {
		LOGD(TAG, "likePubsub() : server id=" + serverId + ", " + action);
		int errorCode;
		if (!networkAvaiable()) {
			errorCode = -1;
		} else {
			errorCode = -1;
			try {
				errorCode = getClient().likePubsub(serverId, action);
				if (errorCode == 0) {
					LOGD(TAG, "likePubsub() : OK, server id=" + serverId);
					DbUtils.pubsubDone(getContext().getContentResolver(),
							serverId);
				} else {
					LOGE(TAG, "likePubsub() : error " + errorCode
							+ ", server id=" + serverId);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return errorCode;
	}

	/**
	 * Same shape as likePubsub, using the unlike endpoint.
	 */
	public int unlikePubsub(long serverId, String action) {
		LOGD(TAG, "unlikePubsub() : server id=" + serverId + ", " + action);
		int errorCode;
		if (!networkAvaiable()) {
			errorCode = -1;
		} else {
			errorCode = -1;
			try {
				errorCode = getClient().unlikePubsub(serverId, action);
				if (errorCode == 0) {
					LOGD(TAG, "unlikePubsub() : OK, server id=" + serverId);
					DbUtils.pubsubDone(getContext().getContentResolver(),
							serverId);
				} else {
					LOGE(TAG, "unlikePubsub() : error " + errorCode
							+ ", server id=" + serverId);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return errorCode;
	}

	/**
	 * Calls commentDone rather than pubsubDone, because serverId is a comment's id here.
	 */
	public int likeComment(long serverId, String action) {
		LOGD(TAG, "likeComment() : server id=" + serverId + ", " + action);
		int errorCode;
		if (!networkAvaiable()) {
			errorCode = -1;
		} else {
			errorCode = -1;
			try {
				errorCode = getClient().likeComment(serverId, action);
				if (errorCode == 0) {
					LOGD(TAG, "likeComment() : OK, server id=" + serverId);
					DbUtils.commentDone(getContext().getContentResolver(),
							serverId);
				} else {
					LOGE(TAG, "likeComment() : error " + errorCode
							+ ", server id=" + serverId);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return errorCode;
	}

	/**
	 * Same shape as likeComment, using the unlike endpoint.
	 */
	public int unlikeComment(long serverId, String action) {
		LOGD(TAG, "unlikeComment() : server id=" + serverId + ", " + action);
		int errorCode;
		if (!networkAvaiable()) {
			errorCode = -1;
		} else {
			errorCode = -1;
			try {
				errorCode = getClient().unlikeComment(serverId, action);
				if (errorCode == 0) {
					LOGD(TAG, "unlikeComment() : OK, server id=" + serverId);
					DbUtils.commentDone(getContext().getContentResolver(),
							serverId);
				} else {
					LOGE(TAG, "unlikeComment() : error " + errorCode
							+ ", server id=" + serverId);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return errorCode;
	}

	/**
	 * uri is the local user row. Returns 0 with only a warning when no image bit is set, -1 when
	 * offline or on a caught exception, and otherwise the client's last code. With imageDirty 3
	 * both posts run, and the returned code is the cover's. The upload service is started only
	 * when that final code is 0.
	 */
	public int postAvatorAndCover(Uri uri) {
		int errorCode = 0;
		LOGD(TAG, "postAvatorAndCover() : " + uri);
		if (!networkAvaiable()) {
			errorCode = -1;
		} else {
			// This check runs only when online, and outside the try block, so the exception
			// reaches the caller.
			if(uri == null)
				throw new IllegalStateException("no avatar or cover");
			
                User u = DbUtils.getUser(getContext().getContentResolver(), uri); 
                if (u.imageDirty == 0) {
                	LOGW(TAG, "avatar and cover not changed, it is wired");
                } else {
                	errorCode = -1;
                	try {
                		// bit 1: avatar changed
                		if ((u.imageDirty & 1) != 0) {
                			// Sends a one-field JSON object, {"avatar":"<value>"}, built by string
                			// formatting.
                			String param = String.format("{\"avatar\":\"%s\"}", u.avatar);
                			LOGD(TAG, "post avatar : " + param);
                			errorCode = getClient().postAvator(param);
                		}

                		// bit 2: cover changed
                		if ((u.imageDirty & 2) != 0) {
                			String param = String.format("{\"cover\":\"%s\"}", u.cover);
                			LOGD(TAG, "post cover : " + param);
                			errorCode = getClient().postCover(param);
                		}
                		
                		if (errorCode == 0) {
                			// start service to upload images
                			LOGD(TAG, "start service to upload avatar or cover");
                			Intent intent = new Intent(getContext(), ImageUploadService.class);
                			// The service receives the user's local row id, parsed from the end of
                			// uri.
                			intent.putExtra("user_local_database_id", ContentUris.parseId(uri));
                			getContext().startService(intent);
                		}
                	} catch (NearbyException e) {
                		setError(e);
                	} catch (OAuthConnectionException e) {
                		setErrorCode(9000001);
                	} catch (IllegalStateException e) {
                		setErrorCode(9000004);
                	}
                }
        }

		return errorCode;
	}

	/**
	 * Uploads local changes in the order pubsubs, comments, users, media. It needs the agent's
	 * network check, the device network and a login. Each of the first three stops the whole run
	 * at its first failure, so later categories wait for the next call. Media only starts the
	 * upload service, so reaching that step returns true.
	 */
	public boolean uploadPending() {
		LOGI(TAG, "uploadPending()");
		if (!networkAvaiable()) {
			return false;
		}

		if (!Utils.isNetworkAvailable(getContext())) {
			LOGD(TAG, "uploadPending() : not network");
			return false;
		}

		if (!Utils.isLogin(getContext())) {
			LOGD(TAG, "uploadPending() : not login");
			return false;
		}

		ContentResolver resolver = getContext().getContentResolver();

		// check pubsub
		List<Pubsub> pendingPubsubs = DbUtils.getPendingPubsub(resolver);
		if (pendingPubsubs != null && pendingPubsubs.size() > 0) {
			for (Pubsub pb : pendingPubsubs) {
				// Only newly created pubsubs can fail here. For other rows handlePendingPubsub
				// returns the existing server id whatever the favorite call returned.
				long id = handlePendingPubsub(pb);
				if (id <= 0) {
					// failed, abort syncing
					return false;
				}
			}
		}

		// check comments
		List<Comments> pendingComments = DbUtils.getPendingComments(resolver);
		if (pendingComments != null && pendingComments.size() > 0) {
			for (Comments c : pendingComments) {
				long id = handlePendingComment(c);
				if (id <= 0) {
					// failed, abort syncing
					return false;
				}
			}
		}

		// check user
		List<User> pendingUsers = DbUtils.getPendingUser(resolver);
		if (pendingUsers != null && pendingUsers.size() > 0) {
			for (User u : pendingUsers) {
				// Profile fields and images are tracked separately, so one user may need both
				// posts.
				if (u.dirty != 0) {
					int errorCode = postUserInfo(u.id);
					if (errorCode != 0) {
						// failed, abort syncing
						return false;
					}
				}

				if (u.imageDirty != 0) {
					Uri uri = ContentUris.withAppendedId(Columns.UserColumns.CONTENT_URI, u.localDatabaseId);
					int errorCode = postAvatorAndCover(uri);
					if (errorCode != 0) {
						// failed, abort syncing
						return false;
					}
				}
			}
		}
		
		//check media
		List<Media> pendingMedia = DbUtils.getPendingMedia(resolver);
		if (pendingMedia != null && pendingMedia.size() > 0) {
			// All pending media ids go to the service in one intent.
			long[] ids = new long[pendingMedia.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = pendingMedia.get(i).id;
			}
			Intent intent = new Intent(getContext(), ImageUploadService.class);
			intent.putExtra("media_local_database_id", ids);
			getContext().startService(intent);
		}

		// everything done
		return true;
	}

	/**
	 * Sends the feedback text with device info and, when preferences hold a last known geo, its
	 * coordinates, address and encoding. A JSONException while building records 9000002 and
	 * returns -1 before any network call.
	 */
	public int postFeedback(String feedback) {
		int errorCode;
		if (!networkAvaiable()) {
			errorCode = -1;
		} else {
			errorCode = -1;
			JSONObject json = new JSONObject();
			try {
				json.put("feedback", feedback);
				json.put("deviceInfo", Utils.getDeviceInfo(getContext()));
				Geo geo = PreUtils.getGeo(getContext());
				if (geo != null) {
					json.put("latitude", geo.latitude);
					json.put("longitude", geo.longitude);
					json.put("address", geo.address);
					json.put("geo_encoding", geo.encoding);
				}
			} catch (JSONException e) {
				setErrorCode(9000002);
				return -1;
			}

			try {
				errorCode = getClient().postFeedback(json.toString());
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return errorCode;
	}

	/**
	 * Task operations take the pubsub's server id and follow the same result shape as favorite.
	 */
	public int takeTask(long serverId) {
		LOGD(TAG, "takeTask() : pubsub server id=" + serverId);
		int errorCode;
		if (!networkAvaiable()) {
			errorCode = -1;
		} else {
			errorCode = -1;
			try {
				errorCode = getClient().takeTask(serverId);
				if (errorCode == 0) {
					LOGD(TAG, "takeTask() : OK, server id=" + serverId);
					DbUtils.pubsubDone(getContext().getContentResolver(), serverId);
				} else {
					LOGE(TAG, "takeTask() : error " + errorCode + ", server id=" + serverId);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return errorCode;
	}

	/**
	 * Both arguments are server ids: the task's pubsub and the user it is assigned to. On success
	 * the pubsub row is marked done.
	 */
	public int assignTask(long pubsubId, long userId) {
		LOGD(TAG, "assignTask() : pubsub server id=" + pubsubId + ", user server id=" + userId);
		int errorCode;
		if (!networkAvaiable()) {
			errorCode = -1;
		} else {
			errorCode = -1;
			try {
				errorCode = getClient().assignTask(pubsubId, userId);
				if (errorCode == 0) {
					LOGD(TAG, "assignTask() : OK, server id=" + pubsubId);
					DbUtils.pubsubDone(getContext().getContentResolver(), pubsubId);
				} else {
					LOGE(TAG, "assignTask() : error " + errorCode + ", server id=" + pubsubId);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return errorCode;
	}

	/**
	 * Same shape as takeTask, using the close endpoint.
	 */
	public int closeTask(long serverId) {
		LOGD(TAG, "closeTask() : pubsub server id=" + serverId);
		int errorCode;
		if (!networkAvaiable()) {
			errorCode = -1;
		} else {
			errorCode = -1;
			try {
				errorCode = getClient().closeTask(serverId);
				if (errorCode == 0) {
					LOGD(TAG, "closeTask() : OK, server id=" + serverId);
					DbUtils.pubsubDone(getContext().getContentResolver(), serverId);
				} else {
					LOGE(TAG, "closeTask() : error " + errorCode + ", server id=" + serverId);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return errorCode;
	}

	/**
	 * Same shape as takeTask, using the cancel endpoint.
	 */
	public int cancelTask(long serverId) {
		LOGD(TAG, "cancelTask() : pubsub server id=" + serverId);
		int errorCode;
		if (!networkAvaiable()) {
			errorCode = -1;
		} else {
			errorCode = -1;
			try {
				errorCode = getClient().cancelTask(serverId);
				if (errorCode == 0) {
					LOGD(TAG, "cancelTask() : OK, server id=" + serverId);
					DbUtils.pubsubDone(getContext().getContentResolver(), serverId);
				} else {
					LOGE(TAG, "cancelTask() : error " + errorCode + ", server id=" + serverId);
				}
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return errorCode;
	}

	/**
	 * Returns null when offline or on a caught exception.
	 */
	public VersionInfo checkVersion() {
		VersionInfo info = null;
		if (networkAvaiable()) {
			try {
				info = getClient().checkVersion();
				LOGD(TAG, "checkVersion(): " + info);
			} catch (NearbyException e) {
				setError(e);
			} catch (OAuthConnectionException e) {
				setErrorCode(9000001);
			} catch (IllegalStateException e) {
				setErrorCode(9000004);
			}
		}
		return info;
	}

	/**
	 * Acts only on a full refresh (refreshMode 1 and no since_id) and only when the current user
	 * is cached. The given status is cleared from rows outside the returned set, except pubsubs
	 * owned by the current user. An empty result clears the status from every row, the user's own
	 * included, since no selection is passed.
	 */
	private void clearLocalPubsubStatus(Map<String, ?> options, int refreshMode, List<Pubsub> array, int status) {
		long sinceId = 0;
		if (options.containsKey("since_id")) {
			sinceId = (Long) options.get("since_id");
		}

		User me = NearbyApplication.sUserCache.getMe(true);
		if (me == null) {
			LOGE(TAG, "clearLocalPubsubStatus() : not found me");
		} else {
			if (refreshMode == 1 && sinceId == 0) {
				// need to update data
				if (array.size() > 0) {
					ContentResolver resolver = getContext().getContentResolver();
					ArrayList<Long> tempList = new ArrayList<Long>();
					for (Pubsub p : array) {
						tempList.add(p.id);
					}
					StringBuilder sb = new StringBuilder();
					sb.append("server_id").append(" NOT IN ");
					sb.append("(").append(TextUtils.join(", ", tempList)).append(")");
					// For returned ids 3 and 7 and user id 42 this gives "server_id NOT IN (3, 7)
					// AND user_server_id<>42".
					sb.append(" AND ").append("user_server_id<>").append(me.id);
					DbUtils.clearPubsubStatus(resolver, status, sb.toString(), null, true);
				} else {
					// no data returned, clear this status from all pubsubs
					LOGI(TAG, "This area no data, clear all " + status + " status");
					ContentResolver resolver = getContext().getContentResolver();
					DbUtils.clearPubsubStatus(resolver, status, null, null, true);
				}
			}
		}
	}

	/**
	 * For type 2 it returns the new server id, or -1 when the post fails, which stops
	 * uploadPending. Other rows return their existing server id after replaying a dirty favorite
	 * state, so a failed favorite call does not stop the run.
	 */
	private long handlePendingPubsub(Pubsub pb) {
		LOGD(TAG, "handlePendingPubsub() : " + pb);
		long id = pb.id;
		// type 2: created locally, not posted yet
		if (pb.type == 2) {
			Uri uri = ContentUris.withAppendedId(Columns.PubsubColumns.CONTENT_URI, pb.localDatabaseId);
			id = postPubsub(uri);
		} else {
			if (pb.dirty != 0) {
				// pending favourite change
				if (pb.favorite) {
					favorite(pb.id);
				} else if (pb.favorite) {
					throw new IllegalStateException("unknown favourite=" + pb.favorite
							+ ", local db id=" + pb.localDatabaseId);
				} else {
					unfavorite(pb.id);
				}
			}
		}
		return id;
	}

	/**
	 * Type 2 comments are posted, and the new server id is returned. Otherwise a dirty like state
	 * is replayed: 1 and 2 add or remove a like, 4 and 8 add or remove an unlike, 0 means no
	 * change. Any other value throws IllegalStateException, which nothing in uploadPending
	 * catches.
	 */
	private long handlePendingComment(Comments c) {
		LOGD(TAG, "handlePendingComment() : " + c);
		long id = c.id;
		// type 2: created locally, not posted yet
		if (c.type == 2) {
			Uri localdatabaseId = ContentUris.withAppendedId(Columns.CommentColumns.CONTENT_URI, c.localDatabaseId);
			id = postComments(localdatabaseId);
		} else {
			if (c.dirty != 0) {
				// pending like change
				if (c.like == 1) {
					likeComment(c.id, "add");
				} else if (c.like == 2) {
					likeComment(c.id, "del");
				} else if (c.like == 4) {
					unlikeComment(c.id, "add");
				} else if (c.like == 8) {
					unlikeComment(c.id, "del");
				} else if (c.like == 0) {
					// no change
					LOGD(TAG, "handlePendingComment() : " + c.localDatabaseId + ", like not change");
				} else {
					throw new IllegalStateException("unknown like=" + c.like
							+ ", loacal db id=" + c.localDatabaseId);
				}
			}
		}
		return id;
	}

	/**
	 * Makes no network check. Fetches sample data and stores only the two publishers; the profile
	 * is only logged.
	 */
	public void demo() {
		try {
			Pubsub pubsub = getClient().demoPubsub();
			LOGD(TAG, "demo() : [Pubsub] " + pubsub);
			DbUtils.saveUser(getContext().getContentResolver(), pubsub.publisher, true);

			Comments comments = getClient().demoComments();
			LOGD(TAG, "demo() : [Comments] " + comments);
			DbUtils.saveUser(getContext().getContentResolver(), comments.publisher, true);

			User u = getClient().demoProfile();
			LOGD(TAG, "demo() : [User] " + u);
		} catch (NearbyException e) {
			setError(e);
		} catch (OAuthConnectionException e) {
			setErrorCode(9000001);
		} catch (IllegalStateException e) {
			setErrorCode(9000004);
		}
	}

	/**
	 * Queues an insert for each comment not found by server id and an update for the others, plus
	 * one user check per publisher. Everything runs in a single batch. Returns the number of
	 * inserted comments; updates are only logged.
	 */
	public synchronized int syncComments(List<Comments> array, long pubsubServerDatabaseId) {
		int ret = 0;
		if (array != null && array.size() > 0) {
			ContentResolver resolver = getContext().getContentResolver();
			SyncBatchOperation batchOp = new SyncBatchOperation(resolver);
			List<Comments> updateComments = new ArrayList<Comments>();
			List<Comments> insertComments = new ArrayList<Comments>();
			List<User> updateUsers = new ArrayList<User>();
			for (Comments c : array) {
				Comments local = DbUtils.getComments(resolver, c.id);
				if (local == null) {
					LOGI(TAG, "syncComments() : insert comment, server id=" + c.id);
					addComments(c, pubsubServerDatabaseId, batchOp);
					insertComments.add(c);
				} else {
					if (updateComments(c, local, batchOp)) {
						LOGI(TAG, "syncComments() : update comment, server id=" + c.id);
						updateComments.add(c);
					}
				}

				// check user
				if (updateUser(c.publisher, updateUsers, batchOp)) {
					updateUsers.add(c.publisher);
				}
			}

			if (batchOp.size() > 0) {
				batchOp.execute();
			}

			// The user cache is invalidated only after the batch has run, so it is not reloaded
			// before the new rows exist.
			if (updateUsers.size() > 0) {
				NearbyApplication.sUserCache.invalidateCache();
			}

			LOGI(TAG, "syncComments() : add " + insertComments.size() + ", update "
					+ updateComments.size() + " comments, " + updateUsers.size() + " user");
			return insertComments.size();
		} else {
			LOGI(TAG, "syncComments() : no data");
			return ret;
		}
	}

	/**
	 * Comments that arrive without a pubsub id take the id of the pubsub being synced. The
	 * constructed object is discarded, so its constructor's work on batchOp is the whole effect.
	 */
	private void addComments(Comments newComment, long pubsubServerDatabaseId, SyncBatchOperation batchOp) {
		if (newComment.pubsubId <= 0) {
			newComment.pubsubId = pubsubServerDatabaseId;
		}
		new SyncCommentOperations(newComment, batchOp);
	}

	/**
	 * Reports true when updateComment returns a positive count, which syncComments uses to count
	 * the update.
	 */
	private boolean updateComments(Comments newComment, Comments oldComment, SyncBatchOperation batchOp) {
		boolean updated = false;
		SyncCommentOperations commentOp = new SyncCommentOperations(batchOp);
		int ret = commentOp.updateComment(newComment, oldComment);
		if (ret > 0) {
			updated = true;
		}
		return updated;
	}

	/**
	 * A taskStatus of 0 keeps each item's status as received.
	 */
	public synchronized int syncPubsubs(List<Pubsub> array, boolean nearby, boolean hot) {
		return syncPubsubs(array, nearby, hot, 0);
	}
	
	/**
	 * Runs in two passes on the same batch. The first queues pubsub inserts or updates and
	 * publisher checks, then executes. The second reloads each inserted pubsub to get its new
	 * local id, queues its tags and geo rows under that id, and executes again. Returns how many
	 * pubsubs were inserted. The nearby and hot flags, a positive taskStatus and the category
	 * parsed from summary overwrite each item's own values.
	 */
	public synchronized int syncPubsubs(List<Pubsub> array, boolean nearby, boolean hot, int taskStatus) {
		int ret = 0;
		
		if (array != null && array.size() > 0) {
			ContentResolver resolver = getContext().getContentResolver();
			SyncBatchOperation outerBatchOp = new SyncBatchOperation(resolver);
			List<Pubsub> addPubsubs = new ArrayList<Pubsub>();
			List<Pubsub> updatePubsubs = new ArrayList<Pubsub>();
			List<User> updateUsers = new ArrayList<User>();

			for (Pubsub pb : array) {
				Pubsub local = DbUtils.getPubsubByServerId(resolver, pb.id);
				pb.nearby = nearby;
				pb.hot = hot;
				if (taskStatus > 0) {
					pb.status = taskStatus;
				}
				ComposeExtra extra = ComposeExtra.createExtra(pb.summary);
				pb.category = extra.category;
				if (local == null) {
					// insert pubsub
					new SyncPubsubOperations(pb, outerBatchOp);
					LOGI(TAG, "syncPubsubs() : insert pubsub, server id=" + pb.id);
					addPubsubs.add(pb);
				} else {
					if (updatePubsub(pb, local, outerBatchOp)) {
						LOGI(TAG, "syncPubsubs() : update pubsub, server id=" + pb.id);
						updatePubsubs.add(pb);
					}
				}

				// check user
				if (updateUser(pb.publisher, updateUsers, outerBatchOp)) {
					updateUsers.add(pb.publisher);
				}
			}

			if (outerBatchOp.size() > 0) {
				LOGD(TAG, "syncPubsubs() : execute size=" + outerBatchOp.size());
				outerBatchOp.execute();
			}

			int pubsubNewCount = 0;
			if (addPubsubs.size() > 0) {
				pubsubNewCount = addPubsubs.size();
				for (Pubsub pb : addPubsubs) {
					Pubsub local = DbUtils.getPubsubByServerId(resolver, pb.id);
					// Every pubsub inserted in the first pass must now have a local row, because
					// tags and geo rows refer to its local id.
					if (local.localDatabaseId <= 0) {
						throw new IllegalStateException("no pubsub local database id");
					}
					SyncPubsubOperations innerBatchOp = new SyncPubsubOperations(outerBatchOp);
					// insert pubsub's tag
					if (pb.tags != null && pb.tags.length > 0) {
						for (Tag t : pb.tags) {
							innerBatchOp.addTag(t, local.localDatabaseId);
						}
					}
					// insert source and dest
					if (pb.source != null && !TextUtils.isEmpty(pb.source.address)) {
						innerBatchOp.addGeo(pb.source, local.localDatabaseId, "source");
					}
					if (pb.dest != null && !TextUtils.isEmpty(pb.dest.address)) {
						innerBatchOp.addGeo(pb.dest, local.localDatabaseId, "dest");
					}
				}
				if (outerBatchOp.size() > 0) {
					outerBatchOp.execute();
				}
				// Inserts bring new media, geo and tag rows, so both caches are invalidated. Tag
				// changes made by updates invalidate the tag cache inside updatePubsub.
				NearbyApplication.sDataCache.invalidateCache();
				NearbyApplication.sTagCache.invalidateCache();
			}
			ret = pubsubNewCount;

			// Invalidating after both batches keeps the cache from reloading user rows before they
			// are written.
			if (updateUsers.size() > 0) {
				NearbyApplication.sUserCache.invalidateCache();
			}

			LOGI(TAG, "syncPubsubs() : nearby=" + nearby + ", hot=" + hot + ", add "
					+ addPubsubs.size() + ", update " + updatePubsubs.size() + " pubsub, "
					+ updateUsers.size() + " user");
		} else {
			LOGI(TAG, "syncPubsubs() : no data");
		}
		return ret;
	}

	/**
	 * Incoming tags must be non-empty, or IllegalStateException is thrown; the callers' catch
	 * blocks turn that into error 9000004. Tags are matched by path: matched ones are updated and
	 * the rest are added. Old tags missing from the new set are left as they are. Returns true
	 * when properties changed or a tag was added. A tag-only update invalidates the tag cache but
	 * does not count as an update.
	 */
	private boolean updatePubsub(Pubsub newPubsub, Pubsub oldPubsub, SyncBatchOperation batchOp) {
		boolean updated = false;
		SyncPubsubOperations pubsubOp = new SyncPubsubOperations(batchOp);

		boolean tagUpdated = false;
		boolean tagAdded = false;
		if (newPubsub.tags == null || newPubsub.tags.length <= 0) {
			throw new IllegalStateException("new tags is null");
		}

		// resolve tags
		List<Tag> oldTags = new ArrayList<Tag>();
		// The stored record may not carry its tags, in which case they are read from the tag
		// table.
		if (oldPubsub.tags == null || oldPubsub.tags.length <= 0) {
			oldTags = DbUtils.getTags(getContext().getContentResolver(), oldPubsub.localDatabaseId);
		} else {
			for (Tag t : oldPubsub.tags) {
				oldTags.add(t);
			}
		}

		if (oldTags != null && oldTags.size() > 0) {
			List<Tag> notExistedInOld = new ArrayList<Tag>();
			for (Tag newTag : newPubsub.tags) {
				boolean existed = false;
				for (Tag oldTag : oldTags) {
					if (newTag.path.equals(oldTag.path)) {
						if (pubsubOp.updateTag(newTag, oldTag) > 0) {
							tagUpdated = true;
						}
						existed = true;
						break;
					}
				}
				if (!existed) {
					notExistedInOld.add(newTag);
				}
			}
			
			if (notExistedInOld.size() > 0) {
				for (Tag t : notExistedInOld) {
					if (pubsubOp.addTag(t, oldPubsub.localDatabaseId) > 0) {
						tagAdded = true;
					}
				}
			}
		} else {
			for (Tag t : newPubsub.tags) {
				if (pubsubOp.addTag(t, oldPubsub.localDatabaseId) > 0) {
					tagAdded = true;
				}
			}
		}
		if (tagUpdated || tagAdded) {
			NearbyApplication.sTagCache.invalidateCache();
		}
		
		// check update properties
		int count = pubsubOp.updateProperties(newPubsub, oldPubsub);
		if (count > 0 || tagAdded) {
			updated = true;
		}

		if (updated) {
			LOGD(TAG, "updatePubsub() : local database id=" + oldPubsub.localDatabaseId);
		}
		return updated;
	}

	/**
	 * Returns the number of changed user fields plus profile operations. A non-empty incoming
	 * profile is inserted when the stored one is empty and updated otherwise, which requires
	 * oldUser.profile to be non-null.
	 */
	private int updateUser(User newUser, User oldUser, SyncBatchOperation batchOp) {
		SyncUserOperations userOp = new SyncUserOperations(batchOp);
		int count = userOp.updateUser(newUser, oldUser);

		// check profile
		if (newUser.profile != null && !newUser.profile.isEmpty()) {
			if (oldUser.profile.isEmpty()) {
				count += userOp.addProfile(newUser);
			} else {
				count += userOp.updateProfile(newUser, oldUser);
			}
		}

		return count;
	}

	/**
	 * Returns false at once for a user already in updatedUsers. Otherwise it queues an insert when
	 * the cache has no local row, or an update when fields differ, and returns true in either
	 * case.
	 */
	private boolean updateUser(User user, List<User> updatedUsers, SyncBatchOperation batchOp) {
		boolean updated = false;
		if (updatedUsers.size() > 0) {
			for (User u : updatedUsers) {
				if (user.id == u.id) {
					LOGD(TAG, user.displayName + ", already in updated list, skip");
					return updated;
				}
			}
		}

		User local = NearbyApplication.sUserCache.get(user.id, true);
		if (local == null || local.localDatabaseId <= 0) {
			new SyncUserOperations(user, batchOp);
			LOGD(TAG, "insert " + user.displayName);
			updated = true;
		} else {
			int count = updateUser(user, local, batchOp);
			if (count > 0) {
				LOGD(TAG, "update " + user.displayName);
				updated = true;
			}
		}
		return updated;
	}

	/**
	 * New users are inserted together with their pubsub relationship values. Existing users get
	 * their relationship written at once with insertOrReplacePubsubUserRelationship, outside the
	 * batch and before it runs. pubsubUserValues is shared across iterations, so user_id is
	 * overwritten for each existing user. Returns the number of inserted users.
	 */
	public synchronized int syncUser(List<User> array, int pubsubUserPresence, long pubsubId) {
		int ret = 0;
		if (array != null && array.size() > 0) {
			ContentResolver resolver = getContext().getContentResolver();
			SyncBatchOperation batchOp = new SyncBatchOperation(resolver);
			List<User> updateUsers = new ArrayList<User>();
			List<User> insertUsers = new ArrayList<User>();
			ContentValues pubsubUserValues = new ContentValues();
			pubsubUserValues.put("status", pubsubUserPresence);
			pubsubUserValues.put("pubsub_id", pubsubId);
			for (User u : array) {
				User local = NearbyApplication.sUserCache.get(u.id, true);
				if (local == null || local.localDatabaseId <= 0) {
					LOGI(TAG, "syncUser() : insert user, server id=" + u.id);
					new SyncUserOperations(u, batchOp, pubsubUserValues);
					insertUsers.add(u);
				} else {
					LOGD(TAG, "local user=" + local);
					if (updateUser(u, local, batchOp) > 0) {
						LOGI(TAG, "syncUser() : update user, server id=" + u.id);
						updateUsers.add(u);
					}
					if (pubsubUserValues.size() > 0) {
						pubsubUserValues.put("user_id",
								local.localDatabaseId);
						DbUtils.insertOrReplacePubsubUserRelationship(getContext().getContentResolver(),
								pubsubUserValues);
					}
				}
			}

			if (batchOp.size() > 0) {
				batchOp.execute();
			}

			if (insertUsers.size() > 0 || updateUsers.size() > 0) {
				NearbyApplication.sUserCache.invalidateCache();
			}

			LOGI(TAG, "syncComments() : add " + insertUsers.size() + " users, update "
					+ updateUsers.size() + " user");
			return insertUsers.size();
		} else {
			LOGI(TAG, "syncUser() : no data");
			return ret;
		}
	}
}
