/*
 * Static helpers that read and write the app's content provider tables through a ContentResolver.
 * The tables hold pubsubs, comments, users, profiles, tags, media, pubsub-user relationships and
 * geo data rows. Reads share one pattern: query, check the cursor with validCursor (which also
 * moves to the first row), map rows with a to* method, then close the cursor in finally. Writes
 * build ContentValues with the matching toValues overload and choose update or insert depending on
 * whether a local row id is known. Sync writes get the caller_is_syncadapter query parameter, and
 * several writes invalidate the caches on NearbyApplication that the cursor mappers read back
 * from.
 */
package com.qz.nearby.business.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.qz.nearby.api.types.Comments;
import com.qz.nearby.api.types.Geo;
import com.qz.nearby.api.types.Media;
import com.qz.nearby.api.types.Profile;
import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.api.types.Tag;
import com.qz.nearby.api.types.User;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.data.PubsubUserRelationship;
import com.qz.nearby.business.provider.Columns;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public class DbUtils {
    /**
     * Sentinel meaning "no row id". saveUser starts from it and keeps a real id only when an
     * insert happened.
     */
    public static final long INVALID_ID = -1;
    private static final String TAG = LogUtils.makeLogTag(DbUtils.class);

    /**
     * Returns true only when the cursor is non-null, has at least one row and could be moved to
     * the first row. Callers rely on that move: they read row zero, or start an isAfterLast loop,
     * straight after this check. A null or empty cursor gives false without any move.
     */
    public static boolean validCursor(Cursor cursor) {
        return (cursor != null && cursor.getCount() > 0) ? cursor.moveToFirst() : false;
    }

    /**
     * Appends caller_is_syncadapter=true to whatever URI it is given. For example, a URI ending in
     * /pubsub/5 becomes /pubsub/5?caller_is_syncadapter=true.
     */
    public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    /**
     * The three builders differ only in operation type. Each adds the sync-adapter parameter and
     * passes yield to withYieldAllowed, which lets a batch of ContentProviderOperations yield the
     * database between operations.
     */
    public static ContentProviderOperation.Builder newInsertCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri))
                .withYieldAllowed(yield);
    }

    public static ContentProviderOperation.Builder newUpdateCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri))
                .withYieldAllowed(yield);
    }

    public static ContentProviderOperation.Builder newDeleteCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri))
                .withYieldAllowed(yield);
    }

    /**
     * Uses ContentResolver.call on the provider authority with method name login and the user id
     * as the string argument. No row is queried or written by this helper itself.
     */
    public static void login(ContentResolver resolver, long userId) {
        resolver.call(Columns.NearbyColumns.AUTHORITY_URI, "login", String.valueOf(userId), null);
    }

    /**
     * Same call mechanism as login, with method name logout and no argument.
     */
    public static void logout(ContentResolver resolver) {
        resolver.call(Columns.NearbyColumns.AUTHORITY_URI, "logout", null, null);
    }

    /**
     * Turns a MediaStore image URI into the value of its _data column. A result with no first row
     * throws a RuntimeException instead of returning null. The cursor is closed quietly in
     * finally, even when that exception is thrown.
     */
    public static String readPathFromMediaStore(Context c, Uri uri) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = c.getContentResolver();
            cursor = MediaStore.Images.Media.query(resolver, uri, new String[] {
                "_data"
            });
            if (!cursor.moveToFirst()) {
                throw new RuntimeException("Invalid uri: " + uri);
            }
            return cursor.getString(cursor.getColumnIndex("_data"));
        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }

    /**
     * Sets dirty to 0 on every media row whose key equals the argument, sending the sync-adapter
     * parameter with the update. When no key matches, zero rows change and nothing is reported.
     */
    public static void updateMediaAsDone(ContentResolver resolver, String key) {
        Uri uri = addCallerIsSyncAdapterParameter(Columns.MediaColumns.CONTENT_URI);
        ContentValues cv = new ContentValues();
        cv.put("dirty", 0);

        resolver.update(uri, cv, "key=?", new String[] {
            key
        });
    }

    /**
     * The id passed here is matched against server_id, not the local _id, so callers must pass the
     * server-side id.
     */
    public static void pubsubDone(ContentResolver resolver, long id) {
        updateAsDone(resolver, Columns.PubsubColumns.CONTENT_URI, "dirty", "server_id", id);
    }

    public static void commentDone(ContentResolver resolver, long id) {
        updateAsDone(resolver, Columns.CommentColumns.CONTENT_URI, "dirty", "server_id", id);
    }

    /**
     * No selection is given, so every row the URI addresses is cleared: one row for a row URI, the
     * whole table for a table URI.
     */
    public static void updateAsDone(ContentResolver resolver, String dirtyColumn, Uri uri) {
        uri = addCallerIsSyncAdapterParameter(uri);
        LogUtils.LOGD(TAG, "updateAsDone() : " + uri);
        ContentValues cv = new ContentValues();
        cv.put(dirtyColumn, 0);

        resolver.update(uri, cv, null, null);
    }

    /**
     * Restricts the update with idColumn=? and the id as a string. For example, idColumn server_id
     * and id 42 give the selection server_id=? with argument "42".
     */
    public static void updateAsDone(ContentResolver resolver, Uri uri, String dirtyColumn,
            String idColumn, long id) {

        uri = addCallerIsSyncAdapterParameter(uri);
        LogUtils.LOGD(TAG, "updateAsDone() : " + uri);
        ContentValues cv = new ContentValues();
        cv.put(dirtyColumn, 0);

        resolver.update(uri, cv, idColumn + "=?", new String[] {
                String.valueOf(id)
        });
    }

    /**
     * Stores a new avatar and/or cover on the user row with this local id and records in
     * image_dirty which images changed. The current row is read first so bits already set are
     * kept. A null or empty string leaves that image and its bit untouched. Returns the number of
     * rows updated.
     */
    public static int updateAvatorAndCover(ContentResolver resolver, long localId, String avatar,
            String cover) {

        LogUtils.LOGD(TAG, "updateAvatorAndCover() : avatar=" + avatar + ", cover=" + cover);

        Uri uri = ContentUris.withAppendedId(Columns.UserColumns.CONTENT_URI, localId);
        User u = getUser(resolver, uri);
        if (u == null) {
            throw new IllegalStateException("user not found");
        }

        // A stored mask above 3 has bits beyond the avatar and cover bits, so the method refuses
        // it before writing anything.
        if (u.imageDirty > 3) {
            throw new IllegalStateException("invalid image dirty=" + u.imageDirty);
        }

        uri = addCallerIsSyncAdapterParameter(uri);
        int imageDirty = u.imageDirty;

        LogUtils.LOGD(TAG, "updateAvatorAndCover() : old image dirty=" + imageDirty);

        // image_dirty is a bit mask: 1 = avatar, 2 = cover
        ContentValues cv = new ContentValues();
        if (!TextUtils.isEmpty(avatar)) {
            cv.put("avatar", avatar);
            // Worked example: old image_dirty 2 with a new avatar only gives 2 | 1 = 3, so both
            // bits are set.
            imageDirty |= 1;
        }

        if (!TextUtils.isEmpty(cover)) {
            cv.put("cover", cover);
            imageDirty |= 2;
        }

        // image_dirty is written even when both strings are empty; in that case the old mask is
        // written back unchanged.
        cv.put("image_dirty", imageDirty);
        return resolver.update(uri, cv, null, null);
    }

    /**
     * Writes imageDirtyValue as given rather than clearing single bits, so the caller must pass
     * the whole remaining mask. For example, pass 0 when both images are finished, or 2 when only
     * the avatar is.
     */
    public static void updateAvatorAndCoverAsDone(ContentResolver resolver, long localId,
            int imageDirtyValue) {

        Uri uri = ContentUris.withAppendedId(Columns.UserColumns.CONTENT_URI, localId);
        uri = addCallerIsSyncAdapterParameter(uri);

        ContentValues cv = new ContentValues();
        cv.put("image_dirty", imageDirtyValue);

        int count = resolver.update(uri, cv, null, null);
        // The user cache is invalidated only when exactly one row changed, so cached users are
        // refreshed only after a real write.
        if (count == 1) {
            NearbyApplication.sUserCache.invalidateCache();
        }
    }

    /**
     * Reads rows from the tags /hot sub-path and maps each one with toTag. Returns null, not an
     * empty list, when the cursor is null or empty, so callers must check for null.
     */
    public static List<Tag> getHotTags(ContentResolver resolver) {
        LogUtils.LOGD(TAG, "getHotTags()");

        Cursor cursor = null;
        List<Tag> tags = new ArrayList<Tag>();

        Uri uri = Uri.withAppendedPath(Columns.TagsColumns.CONTENT_URI, "/hot");
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (!validCursor(cursor)) {
                LogUtils.LOGE(TAG, "getHotTags() : cursor invalid");
                return null;
            }

            // validCursor has already moved to the first row, so the loop reads before it
            // advances. Calling moveToNext first would skip the first tag.
            while (!cursor.isAfterLast()) {
                tags.add(toTag(cursor));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tags;
    }

    /**
     * Looks a tag up by its local id. Returns the first row, or null when the cursor is null or
     * empty.
     */
    public static Tag getTag(ContentResolver resolver, long tagId) {
        LogUtils.LOGD(TAG, "getTag() : tag id=" + tagId);

        Cursor cursor = null;
        Uri uri = ContentUris.withAppendedId(Columns.TagsColumns.CONTENT_URI, tagId);
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (!validCursor(cursor)) {
                LogUtils.LOGE(TAG, "getTag() : cursor invalid");
                return null;
            }

            return toTag(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Matches with LIKE, so % and _ inside path act as SQL wildcards. Only the first matching row
     * is mapped.
     */
    public static Tag getTag(ContentResolver resolver, String path) {
        LogUtils.LOGD(TAG, "getTag() : " + path);

        Cursor cursor = null;

        try {
            String selection = "path LIKE ?";
            cursor = resolver.query(Columns.TagsColumns.CONTENT_URI, null, selection,
                    new String[] {
                        path
                    }, null);
            if (!validCursor(cursor)) {
                LogUtils.LOGE(TAG, "getTag() : cursor invalid");
                return null;
            }
            return toTag(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the pubsub-tag relationship rows for this pubsub, then resolves each tag_id with its
     * own getTag query, one extra query per row. Tags that no longer resolve are skipped. With no
     * relationship rows the result is an empty list, never null.
     */
    public static List<Tag> getTags(ContentResolver resolver, long pubsubId) {
        LogUtils.LOGD(TAG, "getTags() : pubsub id=" + pubsubId);
        List<Tag> tags = new ArrayList<Tag>();
        Cursor cursor = null;
        Uri uri = ContentUris.withAppendedId(Columns.PubsubTagRelationShipColumns.CONTENT_URI,
                pubsubId);

        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (!validCursor(cursor)) {
                LogUtils.LOGE(TAG, "getTags() : pubsub id=" + pubsubId + ", no tags");
                return tags;
            }

            while (!cursor.isAfterLast()) {
                long tagId = cursor.getLong(cursor.getColumnIndexOrThrow("tag_id"));
                Tag tag = getTag(resolver, tagId);
                if (tag != null) {
                    LogUtils.LOGD(TAG, "add: " + tag.path);
                    tags.add(tag);
                }
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tags;
    }

    /**
     * Works in two queries. It first collects every pubsub_id linked to the tag through the
     * relationship table's /tag path. It then loads the pubsubs with those ids that are not type
     * 1, sorted newest created_at first, and maps only the first row. It returns null when the tag
     * has no links or every linked pubsub is type 1.
     */
    public static Pubsub getLatestPubsub(ContentResolver resolver, long tagId) {
        Cursor cursor = null;
        Cursor pubsubCursor = null;
        List<Long> pubsubIds = null;
        Pubsub pubsub = null;

        Uri uri = Uri.withAppendedPath(Columns.PubsubTagRelationShipColumns.CONTENT_URI,
                tagId + "/tag");
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (!validCursor(cursor)) {
                LogUtils.LOGE(TAG, "getLatestPubsub() : tag id=" + tagId + " no pubsub");
                return null;
            }

            pubsubIds = new ArrayList<Long>();
            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("pubsub_id"));
                pubsubIds.add(id);
                cursor.moveToNext();
            }

            if (pubsubIds.size() <= 0) {
                return null;
            }

            // The ids are joined into the selection text. For example, ids 4, 9 and 12 give _id IN
            // (4, 9, 12) AND type!=1.
            pubsubCursor = resolver.query(Columns.PubsubColumns.CONTENT_URI, null, "_id IN ("
                    + TextUtils.join(", ", pubsubIds) + ") AND type!=1",
                    null, "created_at DESC");
            if (!validCursor(pubsubCursor)) {
                LogUtils.LOGE(TAG, "getLatestPubsub() : tag id=" + tagId + " no pubsub");
                return null;
            }

            pubsub = toPubsub(pubsubCursor);
        } finally {
            // Both cursors are closed here, whichever return path was taken.
            if (cursor != null) {
                cursor.close();
            }

            if (pubsubCursor != null) {
                pubsubCursor.close();
            }
        }

        return pubsub;
    }

    /**
     * Checks each tag for a name and a path, then inserts it. A missing name or path throws
     * IllegalStateException partway through, and the tags before it stay inserted. Each tag's hot
     * flag is overwritten with the argument. pubsub_id is sent only for a positive pubsubId. A
     * null or empty array only logs.
     */
    public static void insertTags(ContentResolver resolver, Tag[] tags, long pubsubId, boolean hot) {
        if (tags != null && tags.length > 0) {

            for (Tag tag : tags) {
                if (TextUtils.isEmpty(tag.name)) {
                    throw new IllegalStateException("tag name is null");
                } else if (TextUtils.isEmpty(tag.path)) {
                    throw new IllegalStateException(tag.name + " no path");
                }
                tag.hot = hot;
                ContentValues values = toValues(tag);
                if (pubsubId > 0) {
                    values.put("pubsub_id", pubsubId);
                }

                Uri newuri = resolver.insert(Columns.TagsColumns.CONTENT_URI, values);
                // parseId reads the trailing number of the returned URI, so a URI ending in /17
                // sets localDatabaseId to 17 on the caller's Tag object.
                tag.localDatabaseId = ContentUris.parseId(newuri);
            }

            if (tags != null && tags.length > 0) {
                // Invalidates the tag cache, because toPubsub fills pubsub tags from that cache.
                NearbyApplication.sTagCache.invalidateCache();
            }
        } else {
            LogUtils.LOGD(TAG, "no tags");
        }
    }

    /**
     * Sets last_updated on tags whose path equals the argument exactly; unlike the path lookup in
     * getTag, this uses equality, not LIKE. No sync-adapter parameter is added.
     */
    public static void changeLatestTag(ContentResolver resolver, String path, long lastUpdated) {
        ContentValues values = new ContentValues();
        values.put("last_updated", lastUpdated);
        resolver.update(Columns.TagsColumns.CONTENT_URI, values, "path=?", new String[] {
                path
        });
    }

    /**
     * A non-empty local value always wins. Otherwise key is returned, and key may itself be null.
     */
    public static String getMediaKey(Media media) {
        if (!TextUtils.isEmpty(media.local)) {
            LogUtils.LOGI(TAG, "getMediaKey() : media.local is not empty, use it first, local=\""
                    + media.local
                    + "\"");
            return media.local;
        }

        return media.key;
    }

    /**
     * Reads the pubsub's /media sub-path, e.g. pubsub 12 gives .../12/media. A null or empty
     * cursor gives an empty list.
     */
    public static List<Media> getMedia(ContentResolver resolver, long pubsubId) {
        Cursor cursor = null;
        List<Media> ids = new ArrayList<Media>();
        Uri uri = Uri.withAppendedPath(Columns.PubsubColumns.CONTENT_URI, pubsubId + "/media");

        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (!validCursor(cursor)) {
                return ids;
            }

            while (!cursor.isAfterLast()) {
                ids.add(toMedia(cursor));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * ArrayUtils.toObject boxes the primitive longs so TextUtils.join can join them. For example,
     * {3, 7} gives the selection _id IN ( 3, 7). Rows come back in whatever order the provider
     * returns them.
     */
    public static List<Media> getMedia(ContentResolver resolver, long[] ids) {
        Cursor cursor = null;
        List<Media> resutls = new ArrayList<Media>();

        try {

            cursor = resolver.query(
                    Columns.MediaColumns.CONTENT_URI, null,
                    "_id IN ( " + TextUtils.join(", ", ArrayUtils.toObject(ids))
                            + ")",
                    null, null);

            if (!validCursor(cursor)) {
                return resutls;
            }

            while (!cursor.isAfterLast()) {
                resutls.add(toMedia(cursor));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return resutls;
    }

    /**
     * Counts by loading the whole /media cursor and reading getCount. Returns 0 when the cursor is
     * null or empty.
     */
    public static int getMediaCount(ContentResolver resolver, long pubsubId) {
        Cursor cursor = null;
        Uri uri = Uri.withAppendedPath(Columns.PubsubColumns.CONTENT_URI, pubsubId + "/media");

        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (!validCursor(cursor)) {
                return 0;
            }

            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Clear the hot mark of the matching pubsubs.
     */
    public static int clearHotPubsubMark(ContentResolver resolver, String selection,
            String[] selectionArgs) {
        LogUtils.LOGD(TAG, "clearHotPubsubMark()");

        // The caller's selection and arguments are passed through unchanged to the /hot sub-path.
        // The result is the number of rows the update reports.
        Uri uri = Uri.withAppendedPath(Columns.PubsubColumns.CONTENT_URI, "/hot");
        ContentValues cv = new ContentValues();
        cv.put("hot", 0);
        return resolver.update(uri, cv, selection, selectionArgs);
    }

    /**
     * Reset the task status of the matching pubsubs with the given status to -1.
     */
    public static int clearPubsubStatus(ContentResolver resolver, int status, String selection,
            String[] selectionArgs, boolean syncAdapter) {
        LogUtils.LOGD(TAG, "clearPubsubStatus()");

        // The status to match is carried in the path, so status 3 gives .../status/3, and the
        // caller's selection can narrow the rows further.
        Uri uri =
                Uri.withAppendedPath(Columns.PubsubColumns.CONTENT_URI, "/status/" + status);

        if (syncAdapter) {
            uri = addCallerIsSyncAdapterParameter(uri);
        }

        ContentValues cv = new ContentValues();
        cv.put("task_status", -1);
        return resolver.update(uri, cv, selection, selectionArgs);
    }

    public static int clearNearbyMark(ContentResolver resolver, String selection,
            String[] selectionArgs) {
        LogUtils.LOGD(TAG, "clearNearbyMark()");

        // Same shape as clearHotPubsubMark, but it resets nearby on the /nearby sub-path.
        Uri uri = Uri.withAppendedPath(Columns.PubsubColumns.CONTENT_URI, "/nearby");
        ContentValues cv = new ContentValues();
        cv.put("nearby", 0);
        return resolver.update(uri, cv, selection, selectionArgs);
    }

    /**
     * Clear all tags' hot status to false.
     */
    public static int clearHotTagMark(ContentResolver resolver) {
        // No selection is given, so every row under the tags /hot path is reset.
        Uri uri = Uri.withAppendedPath(Columns.TagsColumns.CONTENT_URI, "/hot");
        ContentValues cv = new ContentValues();
        cv.put("hot", 0);
        return resolver.update(uri, cv, null, null);
    }

    /**
     * Reset the reference count of all tags to 0.
     */
    public static int clearTagReferenceCount(ContentResolver resolver) {
        ContentValues cv = new ContentValues();
        cv.put("ref_count", 0);
        return resolver.update(Columns.TagsColumns.CONTENT_URI, cv, null, null);
    }

    /**
     * Writes only task_status; addressing the row by local id and the sync-adapter choice are left
     * to updatePubsub.
     */
    public static int updatePubsubStatus(ContentResolver resolver, int status, long pubsubId,
            boolean syncAdapter) {
        ContentValues cv = new ContentValues();
        cv.put("task_status", status);
        return updatePubsub(resolver, cv, pubsubId, syncAdapter);
    }

    /**
     * Writes only the type column for the pubsub with this local id, through updatePubsub.
     */
    public static int updatePubsubType(ContentResolver resolver, int type, long localId,
            boolean syncAdapter) {

        ContentValues cv = new ContentValues();
        cv.put("type", type);
        return updatePubsub(resolver, cv, localId, syncAdapter);
    }

    /**
     * Targets one pubsub row by local _id, and syncAdapter decides whether the sync-adapter
     * parameter is added. Returns the number of rows updated, which is 0 when no row has that id.
     */
    public static int updatePubsub(ContentResolver resolver, ContentValues cv, long pubsubId,
            boolean syncAdapter) {
        Uri uri = ContentUris.withAppendedId(Columns.PubsubColumns.CONTENT_URI, pubsubId);
        if (syncAdapter) {
            uri = addCallerIsSyncAdapterParameter(uri);
        }
        return resolver.update(uri, cv, null, null);
    }

    /**
     * Besides writing count into like_count, the same update always sets like to 1.
     */
    public static int updatePubsubTakeCount(ContentResolver resolver, int count, long pubsubId,
            boolean syncAdapter) {
        Uri uri = ContentUris.withAppendedId(Columns.PubsubColumns.CONTENT_URI, pubsubId);
        if (syncAdapter) {
            uri = addCallerIsSyncAdapterParameter(uri);
        }

        ContentValues cv = new ContentValues();
        cv.put("like_count", count);
        cv.put("like", 1);
        return resolver.update(uri, cv, null, null);
    }

    /**
     * True only when the user cache returns a current user and that user has a relationship row
     * for this pubsub with status 2 or 0. A missing user, missing row or any other status gives
     * false.
     */
    public static boolean isTaken(ContentResolver reslover, long pubsubId) {
        boolean taken = false;

        User me = NearbyApplication.sUserCache.getMe(true);
        if (me != null) {
            PubsubUserRelationship relationship =
                    DbUtils.getPubsubUserRelationship(reslover,
                            pubsubId,
                            me.localDatabaseId);
            taken = relationship != null
                    && (relationship.status == 2
                    || relationship.status == 0);
        }

        return taken;
    }

    /**
     * Lookup by local id; it builds the row URI and delegates to the URI overload.
     */
    public static Pubsub getPubsub(ContentResolver resolver, long localId) {
        LogUtils.LOGD(TAG, "getPubsub() : " + localId);
        Uri uri = ContentUris.withAppendedId(Columns.PubsubColumns.CONTENT_URI, localId);
        return getPubsub(resolver, uri);
    }

    /**
     * Lookup by server id through the /server sub-path; for example, server id 42 gives
     * .../42/server.
     */
    public static Pubsub getPubsubByServerId(ContentResolver resolver, long serverId) {
        LogUtils.LOGD(TAG, "getPubsubByServerId() : server id=" + serverId);
        Uri uri =
                Uri.withAppendedPath(Columns.PubsubColumns.CONTENT_URI, serverId + "/server");

        return getPubsub(resolver, uri);
    }

    /**
     * Saves a pubsub, deciding between update and insert, and then writes its geo rows and tags
     * against the resulting local id. On the update path it returns the row URI; on the insert
     * path it returns the URI the insert produced. fromServer adds the sync-adapter parameter on
     * both paths.
     */
    public static Uri savePubsub(ContentResolver resolver, Pubsub pb, boolean fromServer) {
        long localId = pb.localDatabaseId;
        Pubsub old = null;

        // A positive localDatabaseId decides first. The server id is tried only when no local id
        // is known, and a match supplies the localId used for the update.
        if (localId > 0) {
            old = getPubsub(resolver, localId);
        } else if (pb.id > 0) {
            old = getPubsubByServerId(resolver, pb.id);
            if (old != null) {
                localId = old.localDatabaseId;
            }
        }

        Uri uri = Columns.PubsubColumns.CONTENT_URI;
        if (localId > 0) {
            LogUtils.LOGI(TAG, "savePubsub() : update -> " + pb);
            uri = ContentUris.withAppendedId(Columns.PubsubColumns.CONTENT_URI, localId);

            if (fromServer) {
                uri = addCallerIsSyncAdapterParameter(uri);
            }

            resolver.update(uri, toValues(pb), null, null);

        } else {
            LogUtils.LOGD(TAG, "savePubsub() : insert -> " + pb);
            if (fromServer) {
                uri = addCallerIsSyncAdapterParameter(uri);
            }

            uri = resolver.insert(uri, toValues(pb));
            // The new local id is parsed from the inserted URI so the geo rows and tags below can
            // be tied to it.
            localId = ContentUris.parseId(uri);
        }

        // The cached geo for this local id shows whether source and dest rows are already stored.
        // A geo is written only when the pubsub is new, or when the cache shows no stored row with
        // a positive id.
        DataCache.PubsubGeo pubsubGeo = NearbyApplication.sDataCache.getGeo(localId, true);
        if (old == null || pubsubGeo.source.localDatabaseId <= 0) {
            // Only a source with a non-empty address is stored. A missing source is logged as an
            // error only for local saves of types other than 1.
            if (pb.source != null && !TextUtils.isEmpty(pb.source.address)) {
                long id = insertGeo(resolver, localId, pb.source, "source");
                LogUtils.LOGD(TAG, "savePubsub() : insert source -> id=" + id + ", " + pb.source);

            } else if (!fromServer && pb.type != 1) {
                LogUtils.LOGE(TAG, "savePubsub() : not from server and not draft but no source");
            }
        }

        if (old == null || pubsubGeo.dest.localDatabaseId <= 0) {
            // Same rule for dest, except that a missing dest is logged only when the data came
            // from the server.
            if (pb.dest != null && !TextUtils.isEmpty(pb.dest.address)) {
                long id = insertGeo(resolver, localId, pb.dest, "dest");
                LogUtils.LOGD(TAG, "savePubsub() : insert dest -> id=" + id + ", " + pb.dest);

            } else if (fromServer) {
                LogUtils.LOGE(TAG, "savePubsub() : from server, but no dest");
            }
        }

        // Tags are inserted with hot set to false and pubsub_id set to the local id. A null or
        // empty tags array only logs.
        insertTags(resolver, pb.tags, localId, false);
        return uri;
    }

    /**
     * Maps only the first row the URI returns. Returns null when the cursor is null or empty.
     */
    public static Pubsub getPubsub(ContentResolver resolver, Uri uri) {
        LogUtils.LOGD(TAG, "getPubsub() : " + uri);

        Cursor cursor = null;
        Pubsub pb = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (!validCursor(cursor)) {
                LogUtils.LOGE(TAG, "getPubsub() : can not found item, " + uri);
                return pb;
            }

            pb = toPubsub(cursor);
            LogUtils.LOGD(TAG, "getPubsub() : " + pb.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return pb;
    }

    /**
     * Keeps the newest persistCount pubsubs by _id. Rows are sorted by _id descending, and the _id
     * at position persistCount-1 becomes the cutoff for deleting older rows. Example: with 250
     * rows and persistCount 100, the 100th-newest _id, say 900, leads to deleting rows with _id
     * below 900 except types 1 and 2. With fewer rows than persistCount nothing is deleted.
     */
    public static void shrinkDatabase(ContentResolver resolver, int persistCount) {
        Cursor cursor = resolver.query(Columns.PubsubColumns.CONTENT_URI, null, null, null,
                "_id DESC");

        try {
            if (cursor.getCount() < persistCount) {
                LogUtils.LOGI(TAG, "shrinkDatabase() : current pubsub count=" + cursor.getCount()
                        + " < " + persistCount);
            } else if (cursor.moveToPosition(persistCount - 1)) {
                LogUtils.LOGI(TAG, "shrinkDatabase() : presever " + persistCount);
                long maxlocalId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                dropPubsubExcludedDraftAndQueue(resolver, maxlocalId);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Rows of type 1 and 2 are always kept. A positive maxlocalId adds an upper bound, so 900
     * gives (type!=1 AND type!=2) AND (_id<900). Zero or a negative value deletes every other
     * pubsub regardless of id. Returns the number of rows deleted.
     */
    public static int dropPubsubExcludedDraftAndQueue(ContentResolver resolver, long maxlocalId) {
        String where = "(type!=1 AND type!=2)";
        if (maxlocalId > 0) {
            where += " AND (_id<" + maxlocalId + ")";
        }
        LogUtils.LOGI(TAG, "drop where=" + where);
        return resolver.delete(Columns.PubsubColumns.CONTENT_URI, where, null);
    }

    public static int dropCommentsExcludedQueue(ContentResolver resolver) {
        String where = "type!=2";
        return resolver.delete(Columns.PubsubColumns.CONTENT_URI, where, null);
    }

    /**
     * Deletes one pubsub by local id without the sync-adapter parameter. Returns the number of
     * rows deleted.
     */
    public static int deletePubsub(ContentResolver resolver, long localId) {
        Uri uri = ContentUris.withAppendedId(Columns.PubsubColumns.CONTENT_URI, localId);
        return resolver.delete(uri, null, null);
    }

    /**
     * Counts pubsub rows of type 1 by loading them all. Returns 0 when the cursor is null or
     * empty.
     */
    public static int getDraftCount(ContentResolver resolver) {
        LogUtils.LOGD(TAG, "getDraftCount()");

        Cursor cursor = null;
        try {
            cursor = resolver.query(Columns.PubsubColumns.CONTENT_URI, null,
                    "type=1", null, null);
            if (!validCursor(cursor)) {
                LogUtils.LOGD(TAG, "getDraftCount() : failed");
                return 0;
            }

            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Updates whatever rows the given URI addresses. When the sync-adapter parameter is added it
     * goes on a new Uri, so the caller's uri stays as it was.
     */
    public static int updateComments(ContentResolver resolver, Uri uri, ContentValues cv,
            boolean syncAdapter) {
        LogUtils.LOGD(TAG, "updateComments() : " + uri);
        Uri newUri = uri;

        if (syncAdapter) {
            newUri = addCallerIsSyncAdapterParameter(uri);
        }
        return resolver.update(newUri, cv, null, null);
    }

    public static long getCommentsLocalDatabaseId(ContentResolver resolver, long serverId) {
        LogUtils.LOGD(TAG, "getCommentsLocalDatabaseId() : server id=" + serverId);

        Comments c = getComments(resolver, serverId);
        // Returns 0 when no local comment row carries this server id.
        return (c != null) ? c.localDatabaseId : 0L;
    }

    /**
     * Looks a comment up by server id through the /server sub-path, e.g. server id 42 gives
     * .../42/server.
     */
    public static Comments getComments(ContentResolver resolver, long serverId) {
        LogUtils.LOGD(TAG, "getComments() : server id=" + serverId);
        Uri uri =
                Uri.withAppendedPath(Columns.CommentColumns.CONTENT_URI,
                        serverId + "/server");
        Comments c = getComments(resolver, uri);

        return c;
    }

    /**
     * Saves a comment by updating or inserting it. A missing local id is looked up by server id;
     * if a row is found it is updated through its row URI, otherwise a new row is inserted. Unlike
     * savePubsub, no related rows are written.
     */
    public static Uri saveComments(ContentResolver resolver, Comments c, boolean syncAdapter) {
        long localId = c.localDatabaseId;

        if (localId <= 0 && c.id > 0) {
            localId = getCommentsLocalDatabaseId(resolver, c.id);
        }

        Uri uri = Columns.CommentColumns.CONTENT_URI;
        if (localId > 0) {
            LogUtils.LOGD(TAG, "saveComments() : update " + localId);
            uri = ContentUris.withAppendedId(Columns.CommentColumns.CONTENT_URI, localId);

            if (syncAdapter) {
                uri = addCallerIsSyncAdapterParameter(uri);
            }

            resolver.update(uri, toValues(c), null, null);

        } else {
            LogUtils.LOGD(TAG, "saveComments() : insert server id=" + c.id);
            if (syncAdapter) {
                uri = addCallerIsSyncAdapterParameter(uri);
            }

            uri = resolver.insert(uri, toValues(c));
        }
        return uri;
    }

    /**
     * Maps only the first row. toComments runs a further query for the owning pubsub while this
     * cursor is still open.
     */
    public static Comments getComments(ContentResolver resolver, Uri uri) {
        LogUtils.LOGD(TAG, "getComments() : " + uri);

        Cursor cursor = null;
        Comments c = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (!validCursor(cursor)) {
                LogUtils.LOGD(TAG, "getComments() : can not found item, " + uri);
                return c;
            }

            c = toComments(resolver, cursor);
            LogUtils.LOGD(TAG, "getComments() : " + c.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return c;

    }

    /**
     * The comment's local id goes in the path, and the owning pubsub's local id is sent as the
     * pubsub_local_database_id query parameter. For example, comment 5 of pubsub 12 gives
     * .../5?pubsub_local_database_id=12.
     */
    public static int deleteComment(ContentResolver resolver, long localId, long pubsubLocalId) {
        Uri uri = Uri.parse(Columns.CommentColumns.CONTENT_URI + "/" + localId).buildUpon()
                .appendQueryParameter("pubsub_local_database_id",
                        String.valueOf(pubsubLocalId)).build();
        LogUtils.LOGD(TAG, "deleteComment() : " + uri);

        return resolver.delete(uri, null, null);
    }

    /**
     * Reads the user row with this server id and returns true when dirty or image_dirty is above
     * zero. A missing row gives false.
     */
    public static boolean isUserDataChanged(ContentResolver resolver, long serverId) {
        LogUtils.LOGD(TAG, "isUserDataChanged() : " + serverId);

        Uri uri =
                Uri.withAppendedPath(Columns.UserColumns.CONTENT_URI, serverId + "/server");

        Cursor cursor = null;
        boolean changed = false;

        try {

            cursor = resolver.query(uri, null, null, null, null);
            if (!validCursor(cursor)) {
                LogUtils.LOGD(TAG, "getUser() : can not found item, " + uri);
                return changed;
            }

            int dirty = cursor.getInt(cursor.getColumnIndexOrThrow("dirty"));
            int imageDirty = cursor.getInt(cursor.getColumnIndexOrThrow("image_dirty"));
            LogUtils.LOGD(TAG, "isUserDataChanged() : dirty=" + dirty + ", imageDirty=" + imageDirty);

            changed = dirty > 0 || imageDirty > 0;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return changed;
    }

    /**
     * Returns an empty Profile, not null, when the query returns null or no rows; otherwise it
     * returns the first row mapped by toProfile. userId is the user's local id and is placed in
     * the /profile sub-path.
     */
    public static Profile getProfile(ContentResolver resolver, long userId) {
        LogUtils.LOGD(TAG, "getProfile() : user local id=" + userId);

        Profile profile = new Profile();
        Uri uri =
                Uri.withAppendedPath(Columns.UserColumns.CONTENT_URI, userId + "/profile");
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor == null) {
            LogUtils.LOGD(TAG, "getProfile() : is null");
            return profile;
        }

        try {

            if (cursor.moveToFirst()) {
                profile = toProfile(cursor);
            } else {
                LogUtils.LOGE(TAG, "getProfile() : cursor can not move to first");
            }

        } finally {
            cursor.close();
        }

        return profile;
    }

    /**
     * Maps the first row into a User, or returns null when the cursor is null or empty. The
     * profile is not filled in.
     */
    public static User getUser(ContentResolver resolver, Uri uri) {
        LogUtils.LOGD(TAG, "getUser() : " + uri);

        Cursor cursor = null;
        User c = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (!validCursor(cursor)) {
                LogUtils.LOGD(TAG, "getUser() : can not found item, " + uri);
                return c;
            }

            c = toUser(cursor);
            LogUtils.LOGD(TAG, "getUser() : " + c.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return c;
    }

    /**
     * Unlike the URI overload, a query that finds no row gives an empty new User rather than null.
     * Null comes back only when the cursor itself is null, so callers cannot detect a missing user
     * by checking for null alone.
     */
    public static User getUser(ContentResolver resolver, long serverId) {
        User user = null;
        Uri uri =
                Uri.withAppendedPath(Columns.UserColumns.CONTENT_URI, serverId + "/server");

        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor == null) {
            LogUtils.LOGE(TAG, "getUser() : is null");
        } else {
            user = new User();
            try {
                if (cursor.moveToFirst()) {
                    user = toUser(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * Saves a user, keyed by server id through the user cache. Insert when the cache has no user
     * or one without a positive local id. Otherwise update by server_id, but only when UserCache
     * reports a changed user or profile. Any write invalidates the cache.
     */
    public static long saveUser(ContentResolver resolver, User u, boolean syncAdapter) {
        LogUtils.LOGD(TAG, "saveUser() : " + u);

        long id = DbUtils.INVALID_ID;
        Uri uri = Columns.UserColumns.CONTENT_URI;
        if (syncAdapter) {
            uri = addCallerIsSyncAdapterParameter(uri);
        }

        boolean changed = false;
        UserCache cache = NearbyApplication.sUserCache;
        User old = cache.get(u.id, true);
        if (old == null || old.localDatabaseId <= 0) {
            LogUtils.LOGI(TAG, "saveUser() : insert " + u.id);
            Uri newuri = resolver.insert(uri, DbUtils.toValues(u));
            id = ContentUris.parseId(newuri);
            changed = true;

        } else if (UserCache.userChanged(old, u) || UserCache.profileChanged(old, u)) {
            LogUtils.LOGD(TAG, "saveUser() : update " + u.id);
            resolver.update(uri, DbUtils.toValues(u),
                    "server_id=?",
                    new String[] {
                            String.valueOf(u.id)
                    });
            changed = true;

        } else {
            LogUtils.LOGD(TAG, "saveUser() : " + u.id + " not changed");
        }

        if (changed) {
            cache.invalidateCache();
        }
        // id stays INVALID_ID unless an insert ran, so the update and unchanged paths return the
        // cached user's local id instead.
        return id > 0 ? id : old.localDatabaseId;
    }

    /**
     * Builds simple User objects straight from relationship rows, which this query returns
     * together with user columns such as avatar and display_name, ordered by status descending. A
     * null cursor gives null; no matching rows give an empty list.
     */
    public static List<User> getPubsubPeople(ContentResolver resolver, long pubsubId) {
        Uri uri = Columns.PubsubUserRelationshipColumns.CONTENT_URI;
        Cursor cursor = null;
        List<User> users = new ArrayList<User>();

        try {
            cursor =
                    resolver.query(uri,
                            null,
                            "pubsub_id=?",
                            new String[] {
                                String.valueOf(pubsubId)
                            },
                            "status DESC");
            if (cursor == null) {
                LogUtils.LOGE(TAG, "getPubsubPeople() : user is null");
                return null;
            }
            if (!DbUtils.validCursor(cursor)) {
                return users;
            }

            while (!cursor.isAfterLast()) {
                User user = new User();
                user.id = cursor.getLong(cursor.getColumnIndexOrThrow("server_id"));
                user.avatar = cursor.getString(cursor.getColumnIndexOrThrow("avatar"));
                user.cover = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
                user.verified = cursor.getInt(cursor.getColumnIndexOrThrow("verified")) > 0;
                user.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                user.displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                String temp = cursor.getString(
                        cursor.getColumnIndexOrThrow("employer"));
                // employer is always wrapped in a one-element array here, even when the column is
                // null; toUser instead skips empty values.
                user.employer = new String[] {
                                temp
                };
                user.pubsubStatus = cursor.getInt(
                        cursor.getColumnIndexOrThrow("status"));
                users.add(user);
                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return users;
    }

    /**
     * Uses pubsub_id, user_id and status from cv; each must be present, because unboxing a missing
     * value throws. With the same status nothing is written and the existing id is returned. With
     * a different status the row is updated with all of cv. With no row, cv is inserted and the
     * new id returned.
     */
    public static long insertOrReplacePubsubUserRelationship(ContentResolver resolver,
            ContentValues cv) {
        long pubsubId = cv.getAsLong("pubsub_id");
        long userId = cv.getAsLong("user_id");
        int status = cv.getAsInteger("status");
        long id = -1L;

        PubsubUserRelationship pu = getPubsubUserRelationship(resolver, pubsubId, userId);
        if (pu != null) {
            if (pu.status == status) {
                LogUtils.LOGD(TAG, "insertOrReplacePubsubUserRelationship() : id=" + pu.id
                        + ", status not changed");
                id = pu.id;
            } else {
                LogUtils.LOGD(TAG, "insertOrReplacePubsubUserRelationship() : replace id=" + pu.id
                        + ", status=" + status);
                Uri uri =
                        ContentUris
                                .withAppendedId(Columns.PubsubUserRelationshipColumns.CONTENT_URI,
                                        pu.id);
                int r = resolver.update(uri, cv, null, null);
                // Returns -1 when the update changed no row, even though a row was found just
                // before.
                id = r > 0 ? pu.id : -1;
            }
        } else {
            LogUtils.LOGD(TAG, "insertOrReplacePubsubUserRelationship() : insert, status=" + status);
            Uri uri = Columns.PubsubUserRelationshipColumns.CONTENT_URI;
            id = ContentUris.parseId(resolver.insert(uri, cv));
        }

        return id;
    }

    /**
     * Returns the first row matching both ids, or null. pubsubId and userId are copied from the
     * arguments, not read from the row.
     */
    public static PubsubUserRelationship getPubsubUserRelationship(ContentResolver resolver,
            long pubsubId,
            long userId) {

        Uri uri = Columns.PubsubUserRelationshipColumns.CONTENT_URI;
        Cursor cursor = null;
        PubsubUserRelationship pu = null;

        try {
            cursor =
                    resolver.query(uri, null, "pubsub_id=? AND user_id=?",
                            new String[] {
                                    String.valueOf(pubsubId), String.valueOf(userId)
                            }, null);

            if (cursor == null) {
                LogUtils.LOGE(TAG, "getPubsubUserRelationship() : not found");
                return pu;
            }

            if (!DbUtils.validCursor(cursor)) {
                return pu;
            }

            if (!cursor.moveToFirst()) {
                return pu;
            }

            pu = new PubsubUserRelationship();
            pu.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            pu.pubsubId = pubsubId;
            pu.userId = userId;
            pu.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return pu;
    }

    /**
     * Unlike the single lookup's caller-friendly nulls, this also returns null rather than an
     * empty list when the cursor is null or no row matches, so callers must check for null.
     */
    public static List<PubsubUserRelationship> getPubsubUserRelationships(ContentResolver resolver,
            long pubsubId,
            int status) {

        Uri uri = Columns.PubsubUserRelationshipColumns.CONTENT_URI;
        Cursor cursor = null;
        List<PubsubUserRelationship> s = null;

        try {
            cursor =
                    resolver.query(uri, null, "pubsub_id=? AND status=?",
                            new String[] {
                                    String.valueOf(pubsubId), String.valueOf(status)
                            }, null);

            if (cursor == null) {
                LogUtils.LOGE(TAG, "getPubsubUserRelationship() : not found");
                return s;
            }

            if (!DbUtils.validCursor(cursor)) {
                return s;
            }

            s = new ArrayList<PubsubUserRelationship>();
            while (!cursor.isAfterLast()) {
                PubsubUserRelationship pu = new PubsubUserRelationship();
                pu.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                pu.pubsubId = cursor.getLong(cursor.getColumnIndexOrThrow("pubsub_id"));
                pu.userId = cursor.getLong(cursor.getColumnIndexOrThrow("user_id"));
                pu.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                s.add(pu);

                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return s;
    }

    /**
     * Inserts a geo data row under the pubsub's /data sub-path, tagged with label; savePubsub
     * passes "source" or "dest". A positive new id invalidates the geo cache so later reads of
     * that cache pick it up.
     */
    public static long insertGeo(ContentResolver resolver, long pubsubId, Geo geo, String label) {
        Uri uri =
                Uri.withAppendedPath(Columns.PubsubColumns.CONTENT_URI, pubsubId + "/data");

        long id = ContentUris.parseId(resolver.insert(uri, toValues(geo, label)));
        LogUtils.LOGD(TAG, "insertGeo() : id=" + id);

        if (id > 0) {
            NearbyApplication.sDataCache.invalidateGeoCache();
        }

        return id;
    }

    /**
     * Pending means dirty is non-zero or type is 2. Returns null, not an empty list, when there
     * are none.
     */
    public static List<Pubsub> getPendingPubsub(ContentResolver resolver) {
        LogUtils.LOGD(TAG, "getPendingPubsub()");
        Cursor cursor = null;
        List<Pubsub> results = new ArrayList<Pubsub>();

        try {
            cursor = resolver.query(Columns.PubsubColumns.CONTENT_URI, null,
                    "dirty!=0 OR type=2", null, null);
            if (!validCursor(cursor)) {
                LogUtils.LOGD(TAG, "getPendingPubsub() : can not found pending item");
                return null;
            }
            while (!cursor.isAfterLast()) {
                results.add(toPubsub(cursor));
                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Uses the same pending rule as getPendingPubsub. Each row costs an extra pubsub query inside
     * toComments.
     */
    public static List<Comments> getPendingComments(ContentResolver resolver) {
        LogUtils.LOGD(TAG, "getPendingComments()");
        Cursor cursor = null;
        List<Comments> results = new ArrayList<Comments>();

        try {
            cursor = resolver.query(Columns.CommentColumns.CONTENT_URI, null,
                    "dirty!=0 OR type=2", null, null);
            if (!validCursor(cursor)) {
                LogUtils.LOGD(TAG, "getPendingComments() : can not found pending item");
                return null;
            }

            while (!cursor.isAfterLast()) {
                results.add(toComments(resolver, cursor));
                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * A user is pending when either dirty or image_dirty is non-zero. Returns null when there are
     * none.
     */
    public static List<User> getPendingUser(ContentResolver resolver) {
        LogUtils.LOGD(TAG, "getPendingUser()");
        Cursor cursor = null;
        List<User> results = new ArrayList<User>();

        try {
            cursor =
                    resolver.query(Columns.UserColumns.CONTENT_URI,
                            null,
                            "dirty!=0 OR image_dirty!=0",
                            null,
                            null);

            if (!validCursor(cursor)) {
                LogUtils.LOGD(TAG, "getPendingUser() : can not found pending item");
                return null;
            }

            while (!cursor.isAfterLast()) {
                results.add(toUser(cursor));
                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Media rows with a non-zero dirty flag; returns null when there are none.
     */
    public static List<Media> getPendingMedia(ContentResolver resolver) {
        LogUtils.LOGD(TAG, "getPendingMedia()");

        Cursor cursor = null;
        List<Media> results = new ArrayList<Media>();

        try {
            cursor =
                    resolver.query(Columns.MediaColumns.CONTENT_URI, null, "dirty!=0",
                            null,
                            null);

            if (!validCursor(cursor)) {
                LogUtils.LOGD(TAG, "getPendingMedia() : can not found pending item");
                return null;
            }

            while (!cursor.isAfterLast()) {
                results.add(toMedia(cursor));
                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Throws IllegalStateException before building anything when the publisher lacks a positive
     * server id. Booleans are stored as 1 or 0. Neither dirty nor the local _id is set here, so an
     * update leaves those columns as they are.
     */
    public static ContentValues toValues(Pubsub pubsub) {
        ContentValues values = new ContentValues();
        if (pubsub.publisher.id <= 0) {
            throw new IllegalStateException("invalid user server id");
        }

        values.put("server_id", pubsub.id);
        values.put("user_server_id", pubsub.publisher.id);
        values.put("title", pubsub.title);
        values.put("summary", pubsub.summary);
        values.put("tail", pubsub.tail);
        values.put("created_at",
                TimeDateUtils.getLocalTimestamp(pubsub.createdAt, 0l));
        values.put("link", pubsub.link);
        values.put("type", pubsub.type);
        values.put("privacy", pubsub.privacy);
        values.put("favourite", pubsub.favorite ? 1 : 0);
        values.put("hot", pubsub.hot ? 1 : 0);
        values.put("nearby", pubsub.nearby ? 1 : 0);
        values.put("comment_count", pubsub.commentCount);
        values.put("like_count", pubsub.likeCount);
        values.put("unlike_count", pubsub.unlikeCount);
        values.put("like", pubsub.like);
        values.put("mediaLinks", pubsub.getMediaLinkString());
        values.put("task_status", pubsub.status);
        values.put("category", pubsub.category);
        return values;
    }

    /**
     * Also throws when the publisher lacks a positive server id; the two checks after it only log
     * warnings. The source location is flattened into the comment row's own columns, so c.source
     * must be non-null.
     */
    public static ContentValues toValues(Comments c) {
        ContentValues values = new ContentValues();
        if (c.publisher.id <= 0) {
            throw new IllegalStateException("invalid user server id");
        }

        if (c.id == c.pubsubId) {
            LogUtils.LOGW(TAG, "comments: " + c.comment + ", has save id and pubsub id=" + c.id);
        }
        if (c.pubsubId <= 0) {
            LogUtils.LOGW(TAG, "comments: " + c.comment + ", not include pubsub local database id");

        }

        values.put("server_id", c.id);
        values.put("pubsub_id", c.pubsubId);
        values.put("user_server_id", c.publisher.id);
        values.put("like_count", c.likeCount);
        values.put("like", c.like);
        values.put("unlike_count", c.unlikeCount);
        values.put("comment", c.comment);
        values.put("created_at",
                TimeDateUtils.getLocalTimestamp(c.createdAt, 0l));
        values.put("type", c.type);
        values.put("tail", c.tail);
        values.put("privacy", c.privacy);
        values.put("address", c.source.address);
        values.put("latitude", c.source.latitude);
        values.put("longitude", c.source.longitude);
        values.put("country", c.source.country);
        values.put("province", c.source.province);
        values.put("city", c.source.city);
        values.put("district", c.source.district);
        values.put("street", c.source.street);
        values.put("encoding", c.source.encoding);
        return values;
    }

    /**
     * Profile columns are merged into the same values. user_id is included only when the user
     * already has a positive local id, so a first insert carries the profile fields without it.
     */
    public static ContentValues toValues(User u) {
        ContentValues values = new ContentValues();

        values.put("server_id", u.id);
        values.put("avatar", u.avatar);
        values.put("cover", u.cover);
        values.put("verified", u.verified ? 1 : 0);
        values.put("description", u.description);
        values.put("display_name", u.displayName);
        values.put("employer", u.getEmployerString());
        values.put("created_at",
                TimeDateUtils.getLocalTimestamp(u.createdAt, 0l));
        values.putAll(toValues(u.profile, u.localDatabaseId));

        return values;
    }

    public static ContentValues toValues(Profile profile, long userId) {
        ContentValues values = new ContentValues();

        // A null profile gives empty values, so putAll in toValues(User) adds nothing.
        if (profile == null) {
            LogUtils.LOGI(TAG, "to profile values: no profile");
        } else {
            if (userId > 0) {
                values.put("user_id", userId);
            }
            values.put("mobilephone", profile.mobilephone);
            values.put("telephone", profile.telephone);
            values.put("weibo", profile.weibo);
            values.put("weixin", profile.weixin);
            values.put("qq", profile.qq);
            values.put("email", profile.email);
            values.put("url", profile.url);
        }

        return values;

    }

    /**
     * Stores a geo in generic data columns under a fixed mimetype: data1 address, data2 label,
     * data4 and data5 latitude and longitude, data6 encoding, data7 range, data8 to data12
     * province, city, district, street and country. data3 is not set. toGeo must use the same
     * mapping.
     */
    public static ContentValues toValues(Geo geo, String label) {
        ContentValues values = new ContentValues();

        values.put("mimetype", "vnd.nearby.cursor.item/geo");
        values.put("data4", geo.latitude);
        values.put("data5", geo.longitude);
        values.put("data7", geo.range);
        values.put("data6", geo.encoding);
        values.put("data1", geo.address);
        values.put("data8", geo.province);
        values.put("data9", geo.city);
        values.put("data10", geo.district);
        values.put("data11", geo.street);
        values.put("data12", geo.country);
        values.put("data2", label);

        return values;
    }

    public static ContentValues toValues(Tag tag) {
        ContentValues values = new ContentValues();

        values.put("path", tag.path);
        values.put("name", tag.name);
        values.put("ref_count", tag.refCount);
        values.put("tag_type", tag.tagType);
        values.put("hot", tag.hot ? 1 : 0);
        return values;
    }

    /**
     * Maps the cursor's current row without moving it. The publisher, tags and media links come
     * from the application caches rather than this row. The user and tag caches are skipped when
     * null, but sDataCache must be set before this runs.
     */
    public static Pubsub toPubsub(Cursor cursor) {
        Pubsub item = new Pubsub();

        item.localDatabaseId = cursor
                .getLong(cursor.getColumnIndexOrThrow("_id"));
        item.dirty = cursor.getInt(cursor.getColumnIndexOrThrow("dirty"));
        item.id = cursor.getLong(cursor.getColumnIndexOrThrow("server_id"));
        item.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        item.summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        item.tail = cursor.getString(cursor.getColumnIndexOrThrow("tail"));

        // The publisher's server id is first written on the existing publisher object, then
        // replaced by the cached user for that id when the user cache is present.
        item.publisher.id = cursor.getLong(cursor.getColumnIndexOrThrow(
                "user_server_id"));
        if (NearbyApplication.sUserCache != null) {
            item.publisher = NearbyApplication.sUserCache.get(item.publisher.id, false);
        }

        long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
        item.createdAt = TimeDateUtils.getLocalDateString(timestamp);

        item.link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        item.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        item.privacy = cursor.getInt(cursor.getColumnIndexOrThrow("privacy"));
        item.like = cursor.getInt(cursor.getColumnIndexOrThrow("like"));
        item.commentCount = cursor
                .getInt(cursor.getColumnIndexOrThrow("comment_count"));
        item.likeCount = cursor.getInt(cursor.getColumnIndexOrThrow("like_count"));
        item.unlikeCount = cursor
                .getInt(cursor.getColumnIndexOrThrow("unlike_count"));

        int ret = cursor.getInt(cursor.getColumnIndexOrThrow("favourite"));
        // Only the value 1 counts as true for favourite, hot and nearby; any other number reads as
        // false.
        item.favorite = ret == 1 ? true : false;

        item.hot = cursor.getInt(cursor.getColumnIndexOrThrow("hot")) == 1 ? true
                : false;
        item.nearby = cursor
                .getInt(cursor.getColumnIndexOrThrow("nearby")) == 1 ? true
                : false;

        if (NearbyApplication.sTagCache != null) {
            item.tags = NearbyApplication.sTagCache.getTags(item.localDatabaseId);
        }

        item.mediaLinks = NearbyApplication.sDataCache.getMeidaStringArray(
                item.localDatabaseId, false);
        item.status = cursor.getInt(cursor.getColumnIndexOrThrow("task_status"));
        item.category = cursor.getInt(cursor.getColumnIndexOrThrow("category"));
        return item;
    }

    /**
     * data4 to data7 are read as strings and parsed, so a null or non-numeric value in any of them
     * throws. The columns mirror toValues(Geo); the label in data2 is not read back.
     */
    public static Geo toGeo(Cursor cursor) {
        Geo geo = new Geo();
        geo.localDatabaseId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

        String temp =
                cursor.getString(cursor
                        .getColumnIndexOrThrow("data4"));
        geo.latitude = Double.valueOf(temp);

        geo.longitude =
                Double.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("data5")));

        geo.encoding =
                Integer.valueOf(cursor
                        .getString(cursor.getColumnIndexOrThrow("data6")));

        geo.range =
                Integer.valueOf(cursor.getString(cursor
                        .getColumnIndexOrThrow("data7")));

        geo.address = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
        geo.province = cursor.getString(cursor.getColumnIndexOrThrow("data8"));
        geo.city = cursor.getString(cursor.getColumnIndexOrThrow("data9"));
        geo.district = cursor.getString(cursor.getColumnIndexOrThrow("data10"));
        geo.street = cursor.getString(cursor.getColumnIndexOrThrow("data11"));
        geo.country = cursor.getString(cursor.getColumnIndexOrThrow("data12"));
        return geo;
    }

    /**
     * The row's pubsub_id holds the pubsub's local id. It is resolved with getPubsub, and that
     * pubsub's server id is what ends up in item.pubsubId, so the owning pubsub must still exist
     * locally. The publisher is taken from the user cache by server id.
     */
    public static Comments toComments(ContentResolver resolver, Cursor cursor) {
        Comments item = new Comments();

        item.localDatabaseId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        item.dirty = cursor.getInt(cursor.getColumnIndexOrThrow("dirty"));
        item.id = cursor.getLong(cursor.getColumnIndexOrThrow("server_id"));

        long pubsubLocalId = cursor.getLong(cursor.getColumnIndexOrThrow("pubsub_id"));
        Pubsub pb = DbUtils.getPubsub(resolver, pubsubLocalId);
        item.pubsubId = pb.id;

        item.like = cursor.getInt(cursor.getColumnIndexOrThrow("like"));
        item.likeCount = cursor.getInt(cursor.getColumnIndexOrThrow("like_count"));
        item.unlikeCount = cursor.getInt(cursor.getColumnIndexOrThrow("unlike_count"));
        item.comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
        item.tail = cursor.getString(cursor.getColumnIndexOrThrow("tail"));

        long at = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
        item.createdAt = TimeDateUtils.getLocalDateString(at);

        item.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        item.privacy = cursor.getInt(cursor.getColumnIndexOrThrow("privacy"));
        item.publisher.id = cursor.getLong(cursor.getColumnIndexOrThrow(
                "user_server_id"));
        item.publisher = NearbyApplication.sUserCache.get(item.publisher.id, false);

        item.source.latitude = cursor
                .getDouble(cursor.getColumnIndexOrThrow("latitude"));
        item.source.longitude = cursor.getDouble(cursor
                .getColumnIndexOrThrow("longitude"));
        item.source.address = cursor
                .getString(cursor.getColumnIndexOrThrow("address"));
        item.source.country = cursor.getString(cursor
                .getColumnIndexOrThrow("country"));
        item.source.province = cursor.getString(cursor
                .getColumnIndexOrThrow("province"));
        item.source.city = cursor.getString(cursor
                .getColumnIndexOrThrow("city"));
        item.source.district = cursor.getString(cursor
                .getColumnIndexOrThrow("district"));
        item.source.street = cursor.getString(cursor
                .getColumnIndexOrThrow("street"));
        item.source.encoding = cursor.getInt(cursor
                .getColumnIndexOrThrow("encoding"));
        return item;
    }

    /**
     * Replaces the user's profile with a mapping of the cursor's current row, which must be a
     * profile row.
     */
    public static void fillProfile(Cursor cursor, User u) {
        u.profile = toProfile(cursor);
    }

    public static Profile toProfile(Cursor cursor) {
        Profile item = new Profile();
        item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        item.userId = cursor.getLong(cursor.getColumnIndexOrThrow("user_id"));
        item.mobilephone = cursor.getString(cursor.getColumnIndexOrThrow("mobilephone"));
        item.telephone = cursor.getString(cursor.getColumnIndexOrThrow("telephone"));
        item.weibo = cursor.getString(cursor.getColumnIndexOrThrow("weibo"));
        item.weixin = cursor.getString(cursor.getColumnIndexOrThrow("weixin"));
        item.qq = cursor.getString(cursor.getColumnIndexOrThrow("qq"));
        item.email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
        item.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        return item;
    }

    /**
     * Does not fill the profile. An empty employer column leaves employer at its default; a value
     * becomes a one-element array. verified is true only for 1.
     */
    public static User toUser(Cursor cursor) {
        User item = new User();
        item.localDatabaseId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        item.id = cursor.getLong(cursor.getColumnIndexOrThrow("server_id"));
        item.avatar = cursor.getString(cursor.getColumnIndexOrThrow("avatar"));
        item.cover = cursor.getString(cursor.getColumnIndexOrThrow("cover"));

        int ret = cursor.getInt(cursor.getColumnIndexOrThrow("verified"));
        item.verified = ret == 1 ? true : false;
        item.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        item.displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
        long at = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
        item.createdAt = TimeDateUtils.getLocalDateString(at);
        item.dirty = cursor.getInt(cursor.getColumnIndexOrThrow("dirty"));
        item.imageDirty = cursor.getInt(cursor.getColumnIndexOrThrow("image_dirty"));

        String temp = cursor.getString(cursor
                .getColumnIndexOrThrow("employer"));
        if (!TextUtils.isEmpty(temp)) {
            item.employer = new String[] {
                temp
            };
        }

        return item;
    }

    /**
     * Media.id holds the local _id here, not a server id. local and key are copied as stored, and
     * getMediaKey chooses between them.
     */
    public static Media toMedia(Cursor cursor) {
        Media item = new Media();

        item.dirty = cursor.getInt(cursor.getColumnIndexOrThrow("dirty"));
        item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        item.pubsubId = cursor.getLong(cursor
                .getColumnIndexOrThrow("pubsub_id"));
        item.local = cursor.getString(cursor.getColumnIndexOrThrow("local"));
        item.key = cursor.getString(cursor.getColumnIndexOrThrow("key"));

        return item;
    }

    /**
     * Maps the current tag row; hot is true only when the stored value is 1.
     */
    public static Tag toTag(Cursor cursor) {
        Tag tag = new Tag();
        tag.localDatabaseId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        tag.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        tag.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));

        int ret = cursor.getInt(cursor.getColumnIndexOrThrow("hot"));
        tag.hot = ret == 1 ? true : false;

        tag.refCount = cursor.getInt(cursor.getColumnIndexOrThrow("ref_count"));
        tag.tagType = cursor.getInt(cursor.getColumnIndexOrThrow("tag_type"));
        return tag;
    }

    /**
     * Debug helper that logs each key=value pair between two marker lines, with each value
     * rendered through getAsString.
     */
    public static void dumpValues(ContentValues values) {
        LogUtils.LOGD(TAG, "dump values >>>");
        for (String key : values.keySet()) {
            LogUtils.LOGD(TAG, key + "=" + values.getAsString(key));
        }
        LogUtils.LOGD(TAG, "<<<");

    }
}
