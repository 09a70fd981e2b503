/*
 * Serves the app's local content store. URI_MATCHER maps each content URI to an integer code, and
 * the insert, update, delete and query entry points switch on that code and hand off to private
 * helpers for pubsubs, media, comments, users, profiles, tags, pubsub/user and pubsub/tag
 * relationships, and mimetype-keyed data rows. Writes set a dirty flag of 0 when the URI carries
 * caller_is_syncadapter and 1 otherwise, so local edits can be told apart from synced ones. Each
 * account gets its own database file, chosen at startup and by the login and logout calls, and
 * switching files also rebuilds the data row handlers. Many helpers share the scratch fields
 * mValues and mSelectionArgs1, so each helper must finish with them before calling another helper
 * that clears them.
 */
package com.qz.nearby.business.provider;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;
import static com.qz.nearby.business.utils.LogUtils.LOGW;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.qz.nearby.business.provider.text.NameNormalizer;
import com.qz.nearby.business.utils.ImageUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NearbyProvider extends AbstractNearbyProvider {
    private static final String TAG = makeLogTag(NearbyProvider.class);

    /**
     * Database name used when no account is usable; createAccountDatabase appends ".db", so the
     * file is temp.db.
     */
    private static final String TEMP_DATABASE = "temp";

    /**
     * Match codes for the URI patterns registered below. The insert, update, delete and query
     * switches each handle only some of them. A code an operation does not handle reaches its
     * default branch, which logs and returns null or 0.
     */
    public static final int DATA = 80001;
    private static final int PUBSUB_DATA = 10017;

    private static final int PUBSUB = 10001;
    private static final int PUBSUB_ID = 10002;
    private static final int PUBSUB_TAG = 10003;
    private static final int PUBSUB_COMMENT = 10004;
    private static final int MEDIA = 10010;
    private static final int MEDIA_ID = 10011;

    private static final int PUBSUB_MEDIA_ID = 10015;
    private static final int PUBSUB_SERVER_ID = 10016;

    private static final int PUBSUB_HOT = 10018;
    private static final int PUBSUB_NEARBY = 10019;
    private static final int PUBSUB_STATUS = 10020;

    private static final int COMMENTS = 20001;
    private static final int COMMENTS_ID = 20002;
    private static final int COMMENTS_SERVER_ID = 20003;

    private static final int USER = 30001;
    private static final int USER_ID = 30002;
    private static final int USER_LOOKUP = 30003;
    private static final int USER_PROFILE = 30004;
    private static final int USER_SERVER_ID = 30005;

    private static final int PROFILE = 40001;
    private static final int PROFILE_ID = 40002;

    private static final int TAGS = 50001;
    private static final int TAGS_ID = 50002;
    private static final int TAGS_LOOKUP = 50003;
    private static final int TAGS_HOT = 50004;
    private static final int TAGS_OPENED = 50005;
    private static final int TAGS_TYPE = 50006;

    private static final int GEO = 70001;
    private static final int GEO_ID = 70002;

    private static final int PUBSUB_TAG_RELATIONSHIP = 90001;
    private static final int TAG_PUBSUB_RELATIONSHIP = 90002;

    private static final int PUBSUB_USER_RELATIONSHIP = 110001;
    private static final int PUBSUB_USER_RELATIONSHIP_ID = 110002;

    // bound arguments: tag name, tag path prefix
    private static final String PUBSUB_TAG_QUERY_CLAUSE = "_id IN ( SELECT pubsub_id FROM pubsub_tag_relationship"
            + " WHERE tag_id IN ( SELECT _id FROM tags WHERE name=? AND path LIKE ? || '%'))";

    /**
     * In these patterns "#" matches only a numeric segment and "*" matches any single segment.
     * Literal segments such as hot, nearby, opened and tags therefore never collide with the
     * numeric id patterns registered beside them.
     */
    private static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub", PUBSUB);
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub/#", PUBSUB_ID);
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub/tags/*", PUBSUB_TAG);
        // Both the list form and the single-comment form share PUBSUB_COMMENT. Insert reads only
        // segment 1, while update accepts only the four-segment form with a comment id.
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub/#/comments", PUBSUB_COMMENT);
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub/#/comments/#", PUBSUB_COMMENT);
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub/#/media", PUBSUB_MEDIA_ID);
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub/#/server", PUBSUB_SERVER_ID);
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub/#/data", PUBSUB_DATA);
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub/hot", PUBSUB_HOT);
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub/nearby", PUBSUB_NEARBY);
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub/status/#", PUBSUB_STATUS);
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub_tag_relationship/#", PUBSUB_TAG_RELATIONSHIP);
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub_tag_relationship/#/tag", TAG_PUBSUB_RELATIONSHIP);
        URI_MATCHER.addURI("com.qz.nearby.business", "media", MEDIA);
        URI_MATCHER.addURI("com.qz.nearby.business", "media/#", MEDIA_ID);
        URI_MATCHER.addURI("com.qz.nearby.business", "comments", COMMENTS);
        URI_MATCHER.addURI("com.qz.nearby.business", "comments/#", COMMENTS_ID);
        URI_MATCHER.addURI("com.qz.nearby.business", "comments/#/server", COMMENTS_SERVER_ID);
        URI_MATCHER.addURI("com.qz.nearby.business", "user", USER);
        URI_MATCHER.addURI("com.qz.nearby.business", "user/#", USER_ID);
        URI_MATCHER.addURI("com.qz.nearby.business", "user/#/server", USER_SERVER_ID);
        // USER_LOOKUP is matched with or without a trailing filter segment; query joins the lookup
        // table only when the segment is present.
        URI_MATCHER.addURI("com.qz.nearby.business", "user_lookup", USER_LOOKUP);
        URI_MATCHER.addURI("com.qz.nearby.business", "user_lookup/*", USER_LOOKUP);
        URI_MATCHER.addURI("com.qz.nearby.business", "user/#/profile", USER_PROFILE);
        URI_MATCHER.addURI("com.qz.nearby.business", "profile", PROFILE);
        URI_MATCHER.addURI("com.qz.nearby.business", "profile/#", PROFILE_ID);
        URI_MATCHER.addURI("com.qz.nearby.business", "tags", TAGS);
        URI_MATCHER.addURI("com.qz.nearby.business", "tags/#", TAGS_ID);
        // TAGS_LOOKUP likewise matches with or without a filter segment; query takes the filter
        // only when there are exactly two segments.
        URI_MATCHER.addURI("com.qz.nearby.business", "tags_lookup", TAGS_LOOKUP);
        URI_MATCHER.addURI("com.qz.nearby.business", "tags_lookup/*", TAGS_LOOKUP);
        URI_MATCHER.addURI("com.qz.nearby.business", "tags/hot", TAGS_HOT);
        URI_MATCHER.addURI("com.qz.nearby.business", "tags/opened", TAGS_OPENED);
        URI_MATCHER.addURI("com.qz.nearby.business", "tags/type/#", TAGS_TYPE);
        URI_MATCHER.addURI("com.qz.nearby.business", "data/geo", GEO);
        URI_MATCHER.addURI("com.qz.nearby.business", "data/geo/#", GEO_ID);
        URI_MATCHER.addURI("com.qz.nearby.business", "data", DATA);
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub_user_relationship", PUBSUB_USER_RELATIONSHIP);
        URI_MATCHER.addURI("com.qz.nearby.business", "pubsub_user_relationship/#", PUBSUB_USER_RELATIONSHIP_ID);
    }

    /**
     * Helper for the currently open account database. createAccountDatabase replaces it, so no
     * reference to it should be cached across a login or logout.
     */
    private NearbyDatabaseHelper mHelper;
    /**
     * Maps a mimetype string to the handler that inserts, updates and deletes rows of that type in
     * the data tables. It is cleared and refilled whenever mHelper changes.
     */
    private HashMap<String, DataRowHandler> mDataRowHandlers;
    /**
     * Scratch values reused by many insert and update helpers. Each helper clears it first, so
     * anything stored here does not survive a call into another helper that uses it.
     */
    private final ContentValues mValues = new ContentValues();
    /**
     * Reusable one-element argument array for the many "_id=?" updates. It is filled immediately
     * before each db.update call.
     */
    private final String[] mSelectionArgs1 = new String[1];

    @Override
    public boolean onCreate() {
        LOGD(TAG, "NearbyProvider.onCreate() : start");
        // The superclass is set up first, then initialize opens the database; a RuntimeException
        // from either step is logged and reported as a failed start by returning false.
        super.onCreate();
        try {
            return initialize();
        } catch (RuntimeException e) {
            LOGE(TAG, "Cannot start provider", e);
            return false;
        } finally {
            LOGD(TAG, "QZProvider.onCreate() : end");
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI; every call returns null.
        return null;
    }

    @Override
    protected NearbyDatabaseHelper getDatabaseHelper(Context context, String databaseName) {
        LOGD(TAG, "getDatabaseHelper() : " + databaseName);
        // One helper instance is kept per database name. It is handed to the base class and also
        // returned, so createAccountDatabase can store it in mHelper.
        NearbyDatabaseHelper helper = NearbyDatabaseHelper.getInstance(context, databaseName);
        setDatabaseHelper(helper);
        return helper;
    }

    @Override
    public Bundle call (String method, String arg, Bundle extras) {
        LOGI(TAG, "call() : " + method + ", " + arg);
        // login switches to the database named by arg and logout falls back to the temp database.
        // Any other method name throws, and the return value is always null.
        if (method.equals("login")) {
            createAccountDatabase(arg);
        } else if (method.equals("logout")) {
            createAccountDatabase(TEMP_DATABASE);
        } else {
            throw new IllegalStateException("unknown method=" + method);
        }
        return null;
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The sync flag comes from the URI's query string, for example
        // "?caller_is_syncadapter=true". Its absence means a UI write, which marks rows dirty.
        final boolean callerIsSyncAdapter = readBooleanQueryParameter(uri,
                "caller_is_syncadapter", false);
        final int match = URI_MATCHER.match(uri);
        long id = -1;

        // Row ids are always assigned by SQLite, so callers may never pass _id in the values.
        if (values.containsKey("_id")) {
            throw new IllegalStateException("Contain _id is not allowed");
        }

        switch (match) {
            case PUBSUB:
                LOGD(TAG, "insertInTransaction() : [PUBSUB]");
                id = insertPubsub(db, values , callerIsSyncAdapter);
                break;
            case PUBSUB_COMMENT:
                LOGD(TAG, "insertInTransaction() : [PUBSUB_COMMENT]");
                // For "pubsub/7/comments", segment 1 is "7", the local pubsub id the new comment
                // is attached to.
                long pubsubId = Long.parseLong(uri.getPathSegments().get(1));
                id = insertComments(db, pubsubId, values, callerIsSyncAdapter);
                break;
            case MEDIA:
                LOGD(TAG, "insertInTransaction() : [MEDIA]");
                id = insertMedia(db, values, callerIsSyncAdapter);
                break;
            case COMMENTS:
                LOGD(TAG, "insertInTransaction() : [COMMENTS]");
                id = insertComments(db, values, callerIsSyncAdapter);
                break;
            case USER:
                LOGD(TAG, "insertInTransaction() : [USER]");
                id = insertUser(db, values, callerIsSyncAdapter);
                break;
            case PROFILE:
                LOGD(TAG, "insertInTransaction() : [PROFILE]");
                id = insertProfile(db, values);
                break;
            case PUBSUB_USER_RELATIONSHIP:
                LOGD(TAG, "insertInTransaction() : [PUBSUB_USER_RELATIONSHIP]");
                id = insertPubsubUserRelationship(db, values);
                break;
            case TAGS:
                LOGD(TAG, "insertInTransaction() : [TAGS]");
                id = insertTag(db, values);
                break;
            case DATA:
                LOGD(TAG, "insertInTransaction() : [DATA]");
                id = insertData(db, values);
                break;
            case PUBSUB_DATA: {
                // The pubsub id taken from the path is written into the caller's own values as
                // parent_id before the data row is inserted, so the caller's ContentValues is
                // modified.
                String parentId = uri.getPathSegments().get(1);
                LOGD(TAG, "insertTranscation() : [PUBSUB_DATA] pubsub id=" + parentId);
                values.put("parent_id", Long.valueOf(parentId));
                id = insertData(db, values);
                break;
            }
            default:
                LOGE(TAG, "insertInTransaction() : unknown match=" + match);
                return null;
        }
        // A negative id means the helper refused the row or the insert failed; the caller then
        // receives null instead of a URI.
        if (id < 0) {
            return null;
        }
        // For example, inserting at ".../pubsub" with new id 42 returns ".../pubsub/42".
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        LOGD(TAG, "updateInTransaction() : " + uri);
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        // id stays 0 for the list URIs and is parsed from the last segment for the single-row
        // URIs.
        long id = 0;
        int result = 0;
        final boolean callerIsSyncAdapter = readBooleanQueryParameter(uri,
                "caller_is_syncadapter", false);
        final int match = URI_MATCHER.match(uri);

        switch (match) {
            case PUBSUB:
                LOGD(TAG, "updateInTransaction() : [PUBSUB]");
                result = updatePubsub(db, values, selection, selectionArgs, callerIsSyncAdapter);
                break;
            case PUBSUB_ID:
                LOGD(TAG, "updateInTransaction() : [PUBSUB_ID]");
                id = ContentUris.parseId(uri);
                result = updatePubsub(db, id, values, callerIsSyncAdapter);
                break;
            case PUBSUB_HOT: {
                LOGD(TAG, "updateInTransaction() : [PUBSUB_HOT]");
                // The caller's selection is ANDed onto the fixed filter. For example, a selection
                // of "type=2" becomes "(hot=1) AND type=2" with the caller's arguments unchanged.
                String newSelection = "(hot=1)";
                if (!TextUtils.isEmpty(selection)) {
                    newSelection += " AND " + selection;
                }
                // The four-argument updatePubsub writes the values directly with no dirty flag or
                // media handling, unlike the per-id path used for PUBSUB and PUBSUB_ID.
                result = updatePubsub(db, values, newSelection, selectionArgs);
                break;
            }
            case PUBSUB_NEARBY: {
                LOGD(TAG, "updateInTransaction() : [PUBSUB_NEARBY]");
                String newSelection = "(nearby=1)";
                if (!TextUtils.isEmpty(selection)) {
                    newSelection += " AND " + selection;
                }
                result = updatePubsub(db, values, newSelection, selectionArgs);
                break;
            }
            case PUBSUB_STATUS: {
                // The numeric last segment becomes part of the SQL text. For example,
                // ".../pubsub/status/3" restricts the update to task_status=3.
                long type = ContentUris.parseId(uri);
                if (type < 0) {
                    throw new IllegalStateException("unknown status=" + type);
                }
                LOGD(TAG, "updateInTransaction() : [PUBSUB_STATUS] " + type);
                String newSelection = "(task_status=" + type + ")";
                if (!TextUtils.isEmpty(selection)) {
                    newSelection += " AND " + selection;
                }
                result = updatePubsub(db, values, newSelection, selectionArgs);
                break;
            }
            case PUBSUB_COMMENT: {
                LOGD(TAG, "updateInTransaction() : [PUBSUB_COMMENT]");
                List<String> segments = uri.getPathSegments();
                // Only "pubsub/#/comments/#" is accepted here. With that form, segment 1 is the
                // pubsub id and segment 3 is the comment id.
                if (segments.size() != 4) {
                    throw new IllegalArgumentException(
                            "operation for url=" + uri + " was not supported");
                }
                long pubsubId = Long.parseLong(segments.get(1));
                long commentId = Long.parseLong(segments.get(3));
                // The pubsub id from the path is placed into the caller's values, and
                // updateComments then resolves it through getPubsubId before writing.
                values.put("pubsub_id", Long.valueOf(pubsubId));
                result = updateComments(db, commentId, values, callerIsSyncAdapter);
                break;
            }
            case PUBSUB_DATA: {
                String parentId = uri.getPathSegments().get(1);
                LOGD(TAG, "updateInTransaction() : [PUBSUB_DATA] pubsub id=" + parentId);
                // For parent 7 with selection "a=1", this builds "parent_id=7  AND a=1". With no
                // selection it is just "parent_id=7 ".
                String newSelection = "parent_id=" + parentId
                        + " " + (selection == null ? "" : (" AND " + selection));
                // updateData queries through this provider's own query method with the same URI,
                // so the PUBSUB_DATA branch there also limits rows to this parent.
                result = updateData(db, uri, values, newSelection, selectionArgs);
                break;
            }
            case MEDIA:
                LOGD(TAG, "updateInTransaction() : [MEDIA]");
                result = updateMedia(db, values, selection, selectionArgs, callerIsSyncAdapter);
                break;
            case MEDIA_ID:
                LOGD(TAG, "updateInTransaction() : [MEDIA_ID]");
                id = ContentUris.parseId(uri);
                result = updateMedia(db, id, values, callerIsSyncAdapter);
                break;
            case TAGS:
                LOGD(TAG, "updateInTransaction() : [TAGS]");
                result = updateTag(db, values, selection, selectionArgs);
                break;
            case TAGS_ID:
                LOGD(TAG, "updateInTransaction() : [TAGS_ID]");
                id = ContentUris.parseId(uri);
                // A pubsub id of 0 means updateTag never adds a pubsub/tag relationship on this
                // path.
                result = updateTag(db, id, 0, values);
                break;
            case TAGS_HOT:
                LOGD(TAG, "updateInTransaction() : [TAGS_HOT]");
                // This updates every tag currently flagged hot. It is the way to clear hot flags,
                // because updateTag drops hot=0.
                result = updateHotTag(db, values);
                break;
            case PUBSUB_USER_RELATIONSHIP_ID:
                LOGD(TAG, "updateInTransaction() : [PUBSUB_USER_RELATIONSHIP_ID]");
                id = ContentUris.parseId(uri);
                result = updatePubsubUserRelationship(db, id, values);
                break;
            case COMMENTS:
                LOGD(TAG, "updateInTransaction() : [COMMENTS]");
                result = updateComments(db, values, selection, selectionArgs, callerIsSyncAdapter);
                break;
            case COMMENTS_ID:
                LOGD(TAG, "updateInTransaction() : [COMMENTS_ID]");
                id = ContentUris.parseId(uri);
                result = updateComments(db, id, values, callerIsSyncAdapter);
                break;
            case DATA:
                LOGD(TAG, "updateInTransaction() : [DATA]");
                result = updateData(db, uri, values, selection, selectionArgs);
                break;
            case GEO_ID:
                LOGD(TAG, "updateInTransaction() : [XXX_ID]");
                // For GEO_ID, the query inside updateData applies the geo mimetype and the URI's
                // _id, so only that one data row is updated.
                result = updateData(db, uri, values, selection, selectionArgs);
                break;
            case USER:
                LOGD(TAG, "updateInTransaction() : [USER]");
                result = updateUser(db, values, selection, selectionArgs, callerIsSyncAdapter);
                break;
            case USER_ID:
                LOGD(TAG, "updateInTransaction() : [USER_ID]");
                id = ContentUris.parseId(uri);
                result = updateUser(db, id, values, callerIsSyncAdapter);
                break;
            case PROFILE:
                LOGD(TAG, "updateInTransaction() : [PROFILE]");
                result = updateProfile(db, values, selection, selectionArgs);
                break;
            default:
                LOGE(TAG, "updateInTransaction() : unknown match=" + match);
                break;
        }
        // Unmatched URIs fall through with result still 0.
        return result;
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        LOGD(TAG, "deleteInTransaction: " + uri);
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        final int match = URI_MATCHER.match(uri);
        int count = 0;
        long id = 0;
        switch (match) {
            case PUBSUB: {
                LOGD(TAG, "deleteInTransaction() : [PUBSUB]");
                count = deletePubsub(db, selection, selectionArgs);
                break;
            }
            case PUBSUB_ID: {
                id = ContentUris.parseId(uri);
                LOGD(TAG, "deleteInTransaction() : [PUBSUB_ID] id=" + id);
                // The numeric id is concatenated into the selection, and any selection passed by
                // the caller is ignored for this URI.
                count = deletePubsub(db, "_id=" + id, null);
                break;
            }
            case MEDIA: {
                LOGD(TAG, "deleteInTransaction() : [MEDIA]");
                count = deleteMedia(db, selection, selectionArgs);
                break;
            }
            case MEDIA_ID: {
                id = ContentUris.parseId(uri);
                LOGD(TAG, "deleteInTransaction() : [MEDIA_ID] id=" + id);
                String selectClause = "_id=" + id;
                count = deleteMedia(db, selectClause, selectionArgs);
                break;
            }
            case COMMENTS: {
                // The local pubsub id must be given as the query parameter
                // pubsub_local_database_id. Long.parseLong throws if it is missing or not numeric,
                // and a value of 0 or less is rejected. The id is needed to decrement that
                // pubsub's comment count.
                String param = uri
                        .getQueryParameter("pubsub_local_database_id");
                long pubsubId = Long.parseLong(param);
                if (pubsubId <= 0) {
                    throw new IllegalStateException("pubsubId<=0");
                }
                LOGD(TAG, "deleteInTransaction() : [COMMENTS] pubsub id=" + pubsubId);
                count = deleteComments(db, selection, selectionArgs, pubsubId);
                break;
            }
            case COMMENTS_ID: {
                id = ContentUris.parseId(uri);
                String param = uri
                        .getQueryParameter("pubsub_local_database_id");
                long pubsubId = Long.parseLong(param);
                if (pubsubId <= 0) {
                    throw new IllegalStateException("pubsubId<=0");
                }
                LOGD(TAG, "deleteInTransaction() : [COMMENTS_ID] id=" + id + ", pubsub id=" + pubsubId);
                String selectClause = "_id=" + id;
                // Only the comment id from the path selects the row; the caller's selection and
                // arguments are not used.
                count = deleteComments(db, selectClause, null, pubsubId);
                break;
            }
            case GEO_ID: {
                long dataId = ContentUris.parseId(uri);
                LOGD(TAG, "deleteInTransaction() : [XXX_ID] data id=" + dataId);
                String selectClause = "_id=" + dataId;
                // deleteData looks up the row's mimetype and lets the matching handler delete it.
                count = deleteData(db, selectClause, null);
                break;
            }
            case USER: {
                LOGD(TAG, "deleteInTransaction() : [USER]");
                count = deleteUser(db, selection, selectionArgs);
                break;
            }
            case USER_ID: {
                id = ContentUris.parseId(uri);
                LOGD(TAG, "deleteInTransaction() : [USER_ID] id=" + id);
                String selectClause = "_id=" + id;
                count = deleteUser(db, selectClause, null);
                break;
            }
            case TAGS: {
                LOGD(TAG, "deleteInTransaction() : [TAGS]");
                count = deleteTags(db, selection, selectionArgs);
                break;
            }
            case TAGS_ID: {
                id = ContentUris.parseId(uri);
                LOGD(TAG, "deleteInTransaction() : [TAGS_ID] id=" + id);
                String selectClause = "_id=" + id;
                count = deleteTags(db, selectClause, null);
                break;
            }
            case DATA: {
                LOGD(TAG, "deleteInTransaction() : [DATA]");
                count = deleteData(db, selection, selectionArgs);
                break;
            }
            default:
                LOGE(TAG, "deleteInTransaction() : unknown match=" + match);
                break;
        }
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        LOGD(TAG, "query() : " + uri);
        final SQLiteDatabase db = mHelper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = URI_MATCHER.match(uri);
        // An empty groupBy means no grouping; only TAGS_LOOKUP sets one.
        String groupBy = "";
        switch (match) {
            case PUBSUB:
            case PUBSUB_ID:
            case PUBSUB_HOT: {
                if (match == PUBSUB) {
                    LOGD(TAG, "query() : [PUBSUB]");
                } else if (match == PUBSUB_ID) {
                    long id = ContentUris.parseId(uri);
                    LOGD(TAG, "query() : [PUBSUB_ID] id=" + id);
                    // The id argument is put in front of the caller's arguments because
                    // SQLiteQueryBuilder places the appended where clause before the caller's
                    // selection in the final SQL, so its "?" comes first.
                    selectionArgs = insertSelectionArg(selectionArgs, String.valueOf(id));
                    qb.appendWhere("_id=?");
                } else if (match == PUBSUB_HOT) {
                    LOGD(TAG, "query() : [PUBSUB_HOT]");
                    // PUBSUB_HOT reads only rows that are both hot and category 1, which is
                    // stricter than the hot-only filter used by update.
                    qb.appendWhere("hot=1 AND category=1");
                }
                setTablesAndProjectionForPubsub(qb);
                break;
            }
            case PUBSUB_TAG: {
                String name = "";
                // For "pubsub/tags/food", segment 2 is the tag name.
                if (uri.getPathSegments().size() > 2) {
                    name = uri.getLastPathSegment();
                }
                String path = uri.getQueryParameter("path");
                // Both the name and the path query parameter are required, and they may not be
                // equal.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(path)) {
                    throw new IllegalStateException("name or path is empty");
                } else if (name.equals(path)) {
                    throw new IllegalStateException("name equals path");
                }
                // '#' in the path parameter stands for '/', so "#a#b" becomes "/a/b".
                path = path.replace("#", "/");
                LOGD(TAG, "query() : [PUBSUB_TAG] " + name + ", " + path);
                setTablesAndProjectionForPubsub(qb);
                // Each insert prepends its argument, so path is added first and name second. The
                // result is {name, path, ...caller args}, which matches "name=? AND path LIKE ?"
                // in PUBSUB_TAG_QUERY_CLAUSE.
                selectionArgs = insertSelectionArg(selectionArgs, path);
                selectionArgs = insertSelectionArg(selectionArgs, name);
                qb.appendWhere(PUBSUB_TAG_QUERY_CLAUSE);
                break;
            }
            case PUBSUB_DATA: {
                long id = Long.parseLong(uri.getPathSegments().get(1));
                LOGD(TAG, "query() : [PUBSUB_DATA] pubsub id=" + id);
                setTablesAndProjectionMapForData(qb);
                // The data helper has already appended " 1 ", so this clause can begin with " AND
                // ".
                qb.appendWhere(" AND parent_id=" + id);
                break;
            }
            case PUBSUB_COMMENT: {
                long pubsubId = Long.parseLong(uri.getPathSegments().get(1));
                LOGD(TAG, "query() : [PUBSUB_COMMENT] pubsubId=" + pubsubId);
                setTablesAndProjectionForComments(qb);
                selectionArgs = insertSelectionArg(selectionArgs, String.valueOf(pubsubId));
                qb.appendWhere("pubsub_id=?");
                break;
            }
            case MEDIA: {
                LOGD(TAG, "query() : [MEDIA]");
                setTablesAndProjectionForPubsubMedia(qb);
                break;
            }
            case PUBSUB_MEDIA_ID: {
                long id = Long.parseLong(uri.getPathSegments().get(1));
                LOGD(TAG, "query() : [PUBSUB_MEDIA_ID] pubsub id=" + id);
                setTablesAndProjectionForPubsubMedia(qb);
                selectionArgs = insertSelectionArg(selectionArgs, String.valueOf(id));
                qb.appendWhere("pubsub_id=?");
                break;
            }
            case MEDIA_ID: {
                long id = ContentUris.parseId(uri);
                LOGD(TAG, "query() : [MEDIA_ID] id=" + id);
                setTablesAndProjectionForPubsubMedia(qb);
                selectionArgs = insertSelectionArg(selectionArgs, String.valueOf(id));
                qb.appendWhere("_id=?");
                break;
            }
            case PUBSUB_SERVER_ID: {
                long id = Long.parseLong(uri.getPathSegments().get(1));
                LOGD(TAG, "query() : [PUBSUB_SERVER_ID] pubsub server id=" + id);
                setTablesAndProjectionForPubsub(qb);
                selectionArgs = insertSelectionArg(selectionArgs, String.valueOf(id));
                qb.appendWhere("server_id=?");
                break;
            }
            case TAGS: {
                LOGD(TAG, "query() : [TAGS]");
                setTablesAndProjectionForTags(qb);
                break;
            }
            case TAGS_ID: {
                long id = ContentUris.parseId(uri);
                LOGD(TAG, "query() : [TAGS_ID] id=" + id);
                setTablesAndProjectionForTags(qb);
                selectionArgs = insertSelectionArg(selectionArgs, String.valueOf(id));
                // The leading " AND " relies on the " 1 " that setTablesAndProjectionForTags
                // always appends.
                qb.appendWhere(" AND _id=?");
                break;
            }
            case TAGS_LOOKUP: {
                String filterParam = "";
                // Only "tags_lookup/<filter>" has two segments; the bare "tags_lookup" form leaves
                // the filter empty.
                if (uri.getPathSegments().size() == 2) {
                    filterParam = uri.getLastPathSegment();
                }
                LOGD(TAG, "query() : [TAGS_LOOKUP] " + filterParam);
                int type = -1;
                String typeString = uri
                        .getQueryParameter("tag_type");
                if (!TextUtils.isEmpty(typeString)) {
                    // A non-numeric tag_type throws NumberFormatException; an absent or empty one
                    // leaves type at -1, meaning any type.
                    type = Integer.valueOf(typeString);
                }
                LOGD(TAG, "query() : [TAGS_LOOKUP] tag type=" + type);
                setTablesAndProjectionForTags(qb, filterParam);
                // With a type, results are limited to that type and grouped by name. Without one,
                // they are grouped by path and limited to paths with at least three '/'
                // characters, so "/a/b/c" matches and "/a/b" does not.
                if (type != -1) {
                    qb.appendWhere(" AND tag_type="
                            + type);
                    groupBy = "name";
                } else {
                    groupBy = "path";
                    qb.appendWhere(" AND path LIKE '/%/%/%'");
                }
                break;
            }
            case TAGS_HOT: {
                LOGD(TAG, "query() : [TAGS_HOT]");
                setTablesAndProjectionForTags(qb);
                // The unbalanced parentheses depend on the builder wrapping the where clause in
                // parentheses. With no caller selection, the result reads "( 1  AND hot=1) GROUP
                // BY (name)".
                qb.appendWhere(" AND hot=1)"
                        + " GROUP BY (name");
                qb.setDistinct(true);
                break;
            }
            case TAGS_OPENED: {
                LOGD(TAG, "query() : [TAGS_OPENED]");
                setTablesAndProjectionForTags(qb);
                qb.appendWhere(" AND last_updated>0");
                break;
            }
            case TAGS_TYPE: {
                long id = ContentUris.parseId(uri);
                LOGD(TAG, "query() : [TAGS_TYPE] : " + id);
                setTablesAndProjectionForTags(qb);
                qb.appendWhere(" AND tag_type=" + id);
                // Type 0 is additionally limited to paths at least three levels deep, using the
                // same LIKE pattern as TAGS_LOOKUP.
                if (id == 0) {
                    qb.appendWhere(" AND path LIKE '/%/%/%'");
                }
                break;
            }
            case PUBSUB_TAG_RELATIONSHIP: {
                long id = Long.parseLong(uri.getPathSegments().get(1));
                LOGD(TAG, "query() : [PUBSUB_TAG_RELATIONSHIP] pubsub id=" + id);
                setTablesAndProjectionForPubsubTagRelationship(qb);
                selectionArgs = insertSelectionArg(selectionArgs, String.valueOf(id));
                qb.appendWhere("pubsub_id=?");
                break;
            }
            case TAG_PUBSUB_RELATIONSHIP: {
                long id = Long.parseLong(uri.getPathSegments().get(1));
                LOGD(TAG, "query() : [TAG_PUBSUB_RELATIONSHIP] tag id=" + id);
                setTablesAndProjectionForPubsubTagRelationship(qb);
                selectionArgs = insertSelectionArg(selectionArgs, String.valueOf(id));
                qb.appendWhere("tag_id=?");
                break;
            }
            case COMMENTS: {
                LOGD(TAG, "query() : [COMMENTS]");
                setTablesAndProjectionForComments(qb);
                break;
            }
            case COMMENTS_ID: {
                long id = ContentUris.parseId(uri);
                LOGD(TAG, "query() : [COMMENTS_ID] id=" + id);
                setTablesAndProjectionForComments(qb);
                selectionArgs = insertSelectionArg(selectionArgs, String.valueOf(id));
                qb.appendWhere("_id=?");
                break;
            }
            case COMMENTS_SERVER_ID: {
                long id = Long.parseLong(uri.getPathSegments().get(1));
                LOGD(TAG, "query() : [COMMENTS_SERVER_ID] comments server id=" + id);
                setTablesAndProjectionForComments(qb);
                selectionArgs = insertSelectionArg(selectionArgs, String.valueOf(id));
                qb.appendWhere("server_id=?");
                break;
            }
            case USER: {
                LOGD(TAG, "query() : [USER]");
                setTablesAndProjectionForUser(qb, null);
                break;
            }
            case USER_ID: {
                long id = ContentUris.parseId(uri);
                LOGD(TAG, "query() : [USER_ID] id=" + id);
                setTablesAndProjectionForUser(qb, null);
                selectionArgs = insertSelectionArg(selectionArgs, String.valueOf(id));
                qb.appendWhere("_id=?");
                break;
            }
            case USER_SERVER_ID: {
                long id = Long.parseLong(uri.getPathSegments().get(1));
                LOGD(TAG, "query() : [USER_SERVER_ID] server id=" + id);
                setTablesAndProjectionForUser(qb, null);
                selectionArgs = insertSelectionArg(selectionArgs, String.valueOf(id));
                qb.appendWhere("server_id=?");
                break;
            }
            case USER_LOOKUP: {
                LOGD(TAG, "query() : [USER_LOOKUP]");
                String filterParam = "";
                if (uri.getPathSegments().size() >= 2) {
                    filterParam = uri.getLastPathSegment();
                }
                setTablesAndProjectionForUser(qb, filterParam);
                break;
            }
            case USER_PROFILE: {
                LOGD(TAG, "query() : [USER_PROFILE]");
                long id = Long.parseLong(uri.getPathSegments().get(1));
                setTablesAndProjectionForProfile(qb);
                // The caller's selection and arguments are replaced rather than combined. For
                // "user/5/profile", the query is always profile rows with user_id=5.
                selection = "user_id=?";
                selectionArgs = new String[1];
                selectionArgs[0] = String.valueOf(id);
                break;
            }
            case PROFILE: {
                LOGD(TAG, "query() : [PROFILE]");
                setTablesAndProjectionForProfile(qb);
                break;
            }
            case GEO: {
                LOGD(TAG, "query() : [GEO]");
                setTablesAndProjectionMapForData(qb);
                // Only data rows of the geo mimetype are returned.
                qb.appendWhere(" AND mimetype = 'vnd.nearby.cursor.item/geo'");
                break;
            }
            case GEO_ID: {
                LOGD(TAG, "query() : [GEO_ID] " + uri.getLastPathSegment());
                setTablesAndProjectionMapForData(qb);
                qb.appendWhere(" AND mimetype = 'vnd.nearby.cursor.item/geo'");
                // The raw last segment is bound as the _id argument, after the mimetype filter
                // added just above.
                selectionArgs = insertSelectionArg(selectionArgs, uri.getLastPathSegment());
                qb.appendWhere(" AND _id=?");
                break;
            }
            case PUBSUB_USER_RELATIONSHIP: {
                LOGD(TAG, "query() : [PUBSUB_USER_RELATIONSHIP]");
                setTablesAndProjectionMapForPubsubUserRelationship(qb);
                break;
            }
            case PUBSUB_USER_RELATIONSHIP_ID: {
                long id = Long.parseLong(uri.getPathSegments().get(1));
                LOGD(TAG, "query() : [PUBSUB_USER_RELATIONSHIP_ID] " + id);
                setTablesAndProjectionMapForPubsubUserRelationship(qb);
                selectionArgs = insertSelectionArg(selectionArgs, String.valueOf(id));
                qb.appendWhere("_id=?");
                break;
            }
            default:
                LOGE(TAG, "query() : wrong match=" + match);
                // Unmatched URIs return no cursor rather than throwing.
                return null;
        }
        // Perform the query
        return query(db, qb, projection, selection, selectionArgs, sortOrder, groupBy);
    }

    @Override
    protected void notifyChange() {
        // Every write notifies the provider's authority URI, the same URI every returned cursor
        // registers on, so any change reaches all open cursors.
        getContext().getContentResolver().notifyChange(Columns.NearbyColumns.AUTHORITY_URI, null, false);
    }

    public SQLiteOpenHelper getOpenHelperForTest() {
        // This returns whichever helper is current, and it changes after login or logout.
        return mHelper;
    }

    private boolean initialize() {
        LOGD(TAG, "initialize()");
        // no token or no server id: use the 'temp' database, otherwise the account's own one
        String token = PreUtils.getAccessToken(getContext());
        if (TextUtils.isEmpty(token)) {
            createAccountDatabase(TEMP_DATABASE);
        } else {
            long myServerId = PreUtils.getMyServerId(getContext());
            if (myServerId <= 0) {
                if (!TextUtils.isEmpty(token)) {
                    LOGE(TAG, "initialize() : has token but user server id <=0");
                }
                // A token with no valid server id still falls back to the temp database; it is
                // only logged as an error.
                createAccountDatabase(TEMP_DATABASE);
            } else {
                createAccountDatabase(String.valueOf(myServerId));
            }
        }
        return true;
    }

    private void initDataRowHandlers(HashMap<String, DataRowHandler> hanlderMap,
            NearbyDatabaseHelper dbHelper) {
        // Only the geo mimetype has a handler, so insertData, updateData and deleteData can only
        // work on rows of that type.
        hanlderMap.put("vnd.nearby.cursor.item/geo",
                new DataRowHandlerForGeo(dbHelper));
    }

    private Cursor query(SQLiteDatabase db, SQLiteQueryBuilder qb, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, String groupBy) {
        // A projection of exactly {"_count"} switches to the count projection map, so the column
        // can be resolved instead of being looked up in the table's own map.
        if (projection != null && projection.length == 1
                && "_count".equals(projection[0])) {
            qb.setProjectionMap(NearbyProjection.sCountProjectionMap);
        }
        // The having clause is always null. groupBy is passed through as set by the public query,
        // where an empty string means no grouping.
        Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
        if (c != null) {
            // The cursor is registered on the authority URI that notifyChange signals, so it is
            // told about any later write.
            c.setNotificationUri(getContext().getContentResolver(), Columns.NearbyColumns.AUTHORITY_URI);
        }
        return c;
    }

    /**
     * Each setTablesAndProjection helper points the builder at one table and installs the
     * projection map that decides which column names callers may request.
     */
    private void setTablesAndProjectionForPubsub(SQLiteQueryBuilder qb) {
        LOGD(TAG, "setTablesAndProjectionForPubsub()");
        qb.setTables("pubsub");
        qb.setProjectionMap(NearbyProjection.sPubsubMap);
    }

    private void setTablesAndProjectionForPubsubTagRelationship(SQLiteQueryBuilder qb) {
        LOGD(TAG, "setTablesAndProjectionForPubsubTagRelationship()");
        qb.setTables("pubsub_tag_relationship");
        qb.setProjectionMap(NearbyProjection.sPubsubTagRelationsMap);
    }

    private void setTablesAndProjectionForPubsubMedia(SQLiteQueryBuilder qb) {
        LOGD(TAG, "setTablesAndProjectionForPubsubMedia()");
        qb.setTables("media");
        qb.setProjectionMap(NearbyProjection.sPubsubMediaMap);
    }

    private void setTablesAndProjectionForComments(SQLiteQueryBuilder qb) {
        LOGD(TAG, "setTablesAndProjectionForComments()");
        qb.setTables("comments");
        qb.setProjectionMap(NearbyProjection.sCommentMap);
    }

    /**
     * With a non-empty filter, users are inner-joined to user_lookup. Only users with a lookup
     * name containing the normalized filter are returned, and the filter is trimmed before
     * normalizing.
     */
    private void setTablesAndProjectionForUser(SQLiteQueryBuilder qb, String filterParam) {
        LOGD(TAG, "setTablesAndProjectionForUser()");
        StringBuilder tables = new StringBuilder();
        tables.append("user");
        if (!TextUtils.isEmpty(filterParam)) {
            String filter = filterParam.trim();
            tables.append(" JOIN ");
            tables.append("user_lookup");
            tables.append(" ON ");
            tables.append("user._id");
            tables.append("=user_lookup.user_id");
            tables.append(" AND user_lookup.normalized_name GLOB ");
            // sqlEscapeString quotes the pattern and doubles any single quotes in it. The "*"
            // wildcards make GLOB match the normalized filter anywhere in normalized_name.
            tables.append(DatabaseUtils.sqlEscapeString("*" + NameNormalizer.normalize(filter) + "*"));
            tables.append(" ");
        }
        qb.setTables(tables.toString());
        qb.setProjectionMap(NearbyProjection.sUserMap);
    }

    private void setTablesAndProjectionForProfile(SQLiteQueryBuilder qb) {
        LOGD(TAG, "setTablesAndProjectionForProfile()");
        qb.setTables("profile");
        qb.setProjectionMap(NearbyProjection.sProfileMap);
    }

    private void setTablesAndProjectionMapForData(SQLiteQueryBuilder qb) {

        final StringBuilder tables = new StringBuilder();

        tables.append("data_all");
        qb.setTables(tables.toString());
        qb.setProjectionMap(NearbyProjection.sDataProjectionMap);

        // " 1 " is an always-true seed, so later appendWhere calls can start with " AND ".
        qb.appendWhere(" 1 ");
    }

    private void setTablesAndProjectionMapForPubsubUserRelationship(SQLiteQueryBuilder qb) {
        final StringBuilder tables = new StringBuilder();
        tables.append("pubsub_user");
        qb.setTables(tables.toString());
        qb.setProjectionMap(NearbyProjection.sPubsubUserRelationshipMap);

        // The same always-true seed as for data rows, although no caller here appends an " AND "
        // clause after it.
        qb.appendWhere(" 1 ");
    }

    /**
     * Moves the seven contact fields out of the user values and into a new profile value set. The
     * caller's values lose these keys, so the remainder can be written to the user table. It
     * returns an empty set when none are present.
     */
    private ContentValues extractProfileValues(ContentValues userValues) {
        ContentValues profileValues = new ContentValues();
        if (userValues.containsKey("mobilephone")) {
            profileValues.put("mobilephone",
                    userValues.getAsString("mobilephone"));
            userValues.remove("mobilephone");
        }
        if (userValues.containsKey("telephone")) {
            profileValues.put("telephone",
                    userValues.getAsString("telephone"));
            userValues.remove("telephone");
        }
        if (userValues.containsKey("weibo")) {
            profileValues.put("weibo",
                    userValues.getAsString("weibo"));
            userValues.remove("weibo");
        }
        if (userValues.containsKey("weixin")) {
            profileValues.put("weixin",
                    userValues.getAsString("weixin"));
            userValues.remove("weixin");
        }
        if (userValues.containsKey("qq")) {
            profileValues.put("qq",
                    userValues.getAsString("qq"));
            userValues.remove("qq");
        }
        if (userValues.containsKey("email")) {
            profileValues.put("email",
                    userValues.getAsString("email"));
            userValues.remove("email");
        }
        if (userValues.containsKey("url")) {
            profileValues.put("url",
                    userValues.getAsString("url"));
            userValues.remove("url");
        }
        return profileValues;
    }

    /**
     * Unfiltered variant used by every tag URI except TAGS_LOOKUP.
     */
    private void setTablesAndProjectionForTags(SQLiteQueryBuilder qb) {
        setTablesAndProjectionForTags(qb, null);
    }

    private void setTablesAndProjectionForTags(SQLiteQueryBuilder qb, String name) {
        LOGD(TAG, "setTablesAndProjectionForTags(): query filterParam=" + name);

        StringBuilder tables = new StringBuilder();
        tables.append("tags");
        String filter = TextUtils.isEmpty(name) ? "" : name.trim();
        // An all-digit filter skips the lookup join and matches on the raw tag name instead. Any
        // other non-empty filter joins tags_lookup on its normalized name.
        boolean isDigitsOnly = NearbyDatabaseHelper.isDigitsOnly(filter);
        boolean withFilter = !TextUtils.isEmpty(name) && !isDigitsOnly;
        if (withFilter) {
            tables.append(" JOIN ");
            tables.append("tags_lookup");
            tables.append(" ON ");
            tables.append("tags._id");
            tables.append("=tags_lookup.tag_id");
            tables.append(" AND tags_lookup.normalized_name GLOB ");
            // As with users, the pattern is escaped and wrapped in "*" so GLOB matches the
            // normalized filter anywhere in the name.
            tables.append(DatabaseUtils.sqlEscapeString("*" + NameNormalizer.normalize(filter) + "*"));
            tables.append(" ");
        }
        qb.setTables(tables.toString());
        qb.setProjectionMap(NearbyProjection.sTagsMap);

        // The always-true seed lets every tag query, and the callers in query, append " AND "
        // clauses.
        qb.appendWhere(" 1 ");
        if (isDigitsOnly) {
            // The filter is known to be digits only here, so it is placed directly in the quotes.
            // For "12", this adds " AND name GLOB '*12*' ".
            qb.appendWhere(" AND name GLOB '" + "*" + filter + "*' ");
        }
    }

    /**
     * Returns a new array with arg at index 0, followed by the given arguments. For example, {"a"}
     * with "5" gives {"5","a"}, and null with "5" gives {"5"}.
     */
    private String[] insertSelectionArg(String[] selectionArgs, String arg) {
        String[] newSelectionArgs;
        if (selectionArgs == null) {
            newSelectionArgs = new String[] {
                arg
            };
        } else {
            int newLength = selectionArgs.length + 1;
            newSelectionArgs = new String[newLength];
            newSelectionArgs[0] = arg;
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
        }
        return newSelectionArgs;
    }

    /**
     * Switching to a database that is already open does nothing. Otherwise the old helper is
     * released, the new one is fetched, and the data row handlers are rebuilt, because each
     * handler is built around a specific helper.
     */
    private void createAccountDatabase(String database) {
        if (mHelper != null) {
            String oldPath = mHelper.getWritableDatabase().getPath();
            // The open file is recognized by its path suffix. For example, ".../12345.db" matches
            // the database name "12345".
            if (oldPath.endsWith("/" + database + ".db")) {
                LOGD(TAG, "createAccountDatabase() : " + oldPath + " already open");
                return;
            }
            // The old path is read before release, so it can still be logged afterwards.
            mHelper.release();
            LOGD(TAG, "createAccountDatabase() : release " + oldPath);
        }
        LOGD(TAG, "createAccountDatabase() : create \"" + database + "\"");
        mHelper = getDatabaseHelper(getContext(), database + ".db");
        // The map object is kept and refilled rather than recreated.
        if (mDataRowHandlers != null) {
            mDataRowHandlers.clear();
        } else {
            mDataRowHandlers = new HashMap<String, DataRowHandler>();
        }
        initDataRowHandlers(mDataRowHandlers, mHelper);
    }

    /**
     * Returns the default when there is no query or the parameter name is absent. Otherwise it
     * returns false only when the name is followed by "=0" or "=false", in any letter case, up to
     * '&' or the end. For example, "caller_is_syncadapter=true" and "caller_is_syncadapter=1" are
     * both true.
     */
    public static boolean readBooleanQueryParameter(Uri uri, String parameter,
            boolean defaultValue) {
        String query = uri.getEncodedQuery();
        LOGD(TAG, "readBooleanQueryParameter() : query=\"" + query + "\"");
        if (query == null) {
            return defaultValue;
        }

        // The name is found by plain substring search on the encoded query, taking the first
        // occurrence.
        int index = query.indexOf(parameter);
        if (index == -1) {
            return defaultValue;
        }

        // index now points just past the name, where "=value" is expected.
        index += parameter.length();

        return matchQueryParameter(query, index, "=0", false)
                || matchQueryParameter(query, index, "=false", true) ? false : true;
    }

    /**
     * Matches value at index and requires it to end the query or be followed by '&'. This makes
     * "=0" match "x=0&y=1" but not "x=01".
     */
    private static boolean matchQueryParameter(String query, int index, String value,
            boolean ignoreCase) {
        int length = value.length();
        return query.regionMatches(ignoreCase, index, value, 0, length)
                && (query.length() == index + length || query.charAt(index + length) == '&');
    }

    private long insertPubsub(SQLiteDatabase db, ContentValues values,
            boolean callerIsSyncAdapter) {
        long id = -1;
        mValues.clear();
        mValues.putAll(values);
        // Rows from the sync adapter start clean and must carry a server_id, or nothing is
        // inserted and -1 is returned. UI rows start dirty.
        if (callerIsSyncAdapter) {
            mValues.put("dirty", 0);
            if (!values.containsKey("server_id")) {
                LOGW(TAG, "insertPubsub() : not found pubsub server id");
                return id;
            }
        } else {
            mValues.put("dirty", 1);
        }

        // mediaLinks is a space-separated list of media keys. It is removed before the pubsub
        // insert and becomes separate media rows linked by the new pubsub id.
        String mediaKeys = mValues.getAsString("mediaLinks");
        mValues.remove("mediaLinks");

        // "summary" is the null-column hack, so an otherwise empty row can still be inserted.
        id = db.insert("pubsub", "summary", mValues);

        // Media rows are inserted only after the pubsub row exists, because they need its id.
        insertMedia(db, mediaKeys, id, callerIsSyncAdapter);

        return id;
    }

    private void insertMedia(SQLiteDatabase db , String mediaKeysStr, long pubsubId,
            boolean callerIsSyncAdapter) {
        // A null or empty result from parsing means there is no media and nothing is inserted.
        String[] mediaKeys = Utils.parseString(" ", mediaKeysStr);
        if (null == mediaKeys || mediaKeys.length == 0) {
            LOGD(TAG, "insertMedia(): not media keys");
            return;
        }
        ContentValues mediaValue = new ContentValues();
        // once a URL is found, the remaining media are inserted as not dirty as well
        boolean isForDownload = callerIsSyncAdapter;
        for (String key : mediaKeys) {
            mediaValue.clear();
            // Upload keys are stored in the key column; anything else is treated as a local
            // reference and stored in local.
            if (ImageUtils.isUploadKey(key)) {
                mediaValue.put("key", key);
            } else {
                LOGI(TAG, "save \"" + key + "\" to local");
                mediaValue.put("local", key);
                // For a UI insert of keys k1 k2 k3 where only k2 is a URL, k1 gets dirty 1 while
                // k2 and k3 get dirty 0.
                if (Utils.isURL(key)) {
                    LOGD(TAG, "find media is url, " + key);
                    isForDownload = true;
                }
            }
            mediaValue.put("pubsub_id", pubsubId);
            insertMedia(db, mediaValue, isForDownload);
        }
    }

    private long insertMedia(SQLiteDatabase db, ContentValues values,
            boolean callerIsSyncAdapter) {
        long id = -1;
        // A dirty value supplied by the UI is logged but then overwritten, so the sync flag alone
        // decides it.
        if (!callerIsSyncAdapter) {
            if (values.containsKey("dirty")) {
                LOGE(TAG, "should not contain dirty directly");
            }
        }
        if (callerIsSyncAdapter) {
            values.put("dirty", 0);
        } else {
            values.put("dirty", 1);
        }
        // pubsub_id is the null-column hack for this table.
        id = db.insert("media", "pubsub_id", values);
        return id;
    }

    private long insertComments(SQLiteDatabase db, ContentValues values,
            boolean callerIsSyncAdapter) {
        if (!values.containsKey("pubsub_id")) {
            throw new IllegalStateException("no pubsub id");
        }
        // Here pubsub_id in the values is a server id; it must map to an existing local pubsub, or
        // the insert throws. getAsLong returns null when the key is absent, but the containsKey
        // check above rules that out.
        long pubsubServerId = values.getAsLong("pubsub_id");
        long pubsubId = mHelper.getPubsubId(pubsubServerId);
        if (pubsubId <= 0) {
            throw new IllegalStateException("not found local pubsub id, server id=" + pubsubServerId);
        }
        mValues.put("pubsub_id", pubsubId);
        // The resolved local id is passed on, and the inner insert writes it over the server id in
        // the copied values.
        return insertComments(db, pubsubId, values, callerIsSyncAdapter);
    }

    private long insertComments(SQLiteDatabase db, long pubsubId, ContentValues values,
            boolean callerIsSyncAdapter) {
        long id = -1;
        mValues.clear();
        mValues.putAll(values);
        // The values are copied before validation, so a throw leaves mValues holding the rejected
        // values.
        if (pubsubId <= 0) {
            throw new IllegalStateException("invalid pubsub id, " + pubsubId);
        }
        // Sync-adapter comments need both server_id and pubsub_id in the values, or -1 is returned
        // without inserting.
        if (callerIsSyncAdapter) {
            mValues.put("dirty", 0);
            if (!mValues.containsKey("server_id")) {
                LOGW(TAG, "insertComments(): not found server id");
                return id;
            }
            if (!mValues.containsKey("pubsub_id")) {
                LOGW(TAG, "insertComments(): not found comment pubsub_id");
                return id;
            }
        } else {
            mValues.put("dirty", 1);
            // UI-created comments bump the pubsub's comment count before the insert.
            // deleteComments undoes this with one decrement per deleted row.
            mHelper.increaseCommentCount(pubsubId);
        }
        // The local pubsub id always overwrites whatever pubsub_id the caller supplied.
        mValues.put("pubsub_id", pubsubId);
        id = db.insert("comments", null, mValues);
        return id;
    }

    private long insertUser(SQLiteDatabase db, ContentValues values, boolean callerIsSyncAdapter) {
        // user_id is not a user column, so it is dropped from the caller's values.
        if (values.containsKey("user_id")) {
            LOGI(TAG, "remove ProfileColumns.USER_ID");
            values.remove("user_id");
        }

        long id = -1;
        if (callerIsSyncAdapter) {
            values.put("dirty", 0);
        } else {
            values.put("dirty", 1);
        }

        // pubsub_id and status are relationship inputs, not user columns. They are taken out of
        // the values and used after the user row exists.
        long pubsubId = -1;
        if (values.containsKey("pubsub_id")) {
            pubsubId = values.getAsLong("pubsub_id");
            values.remove("pubsub_id");
        }
        // -1: no relationship given; 0 (from) is a real status.
        int status = -1;
        if (values.containsKey("status")) {
            status = values.getAsInteger("status");
            values.remove("status");
        }

        // server_id is required. Without it, getAsLong returns null and unboxing throws.
        long serverId = values.getAsLong("server_id");
        id = mHelper.getUserId(serverId);
        // A user already stored for this server id is updated in place instead of duplicated. That
        // path writes only the user fields updateUser copies, plus any profile fields.
        if (id > 0) {
            updateUser(db, id, values, callerIsSyncAdapter);
        } else {
            // The profile fields are split off first, so the user insert sees only user columns. A
            // profile row is created only if at least one contact field was given.
            ContentValues profileValues = extractProfileValues(values);
            id = db.insert("user", "server_id", values);
            if (profileValues.size() > 0) {
                LOGD(TAG, "insertUser() : insert profile");
                profileValues.put("user_id", id);
                db.insert("profile", "user_id", profileValues);
            } else {
                LOGD(TAG, "insertUser() : not found profile");
            }
        }
        // check pubsub_user relationship
        LOGD(TAG, "insertUser() : pubsubId=" + pubsubId + ", status=" + status);
        // A relationship is recorded only when both a status of 0 or more and a positive pubsub id
        // were supplied. -1 marks either one as absent.
        if (status >= 0 && pubsubId > 0) {
            insertOrReplacePubsubUserRelationship(db, pubsubId, id, status);
        }
        return id;
    }

    private void insertOrReplacePubsubUserRelationship(SQLiteDatabase db, long pubsubId, long userId, int status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        // A negative result means there is no row for this pair. Then the code inserts, updates
        // only if the status differs, and otherwise leaves the row unchanged.
        long existedStatus = mHelper.getPubsubUserStatus(pubsubId, userId);
        if (existedStatus < 0) {
            LOGD(TAG, "insertOrReplacePubsubUserRelationship() : insert " + status);
            cv.put("pubsub_id", pubsubId);
            cv.put("user_id", userId);
            db.insert("pubsub_user_relationship", "pubsub_id", cv);
        } else if (existedStatus != status) {
            LOGD(TAG, "insertOrReplacePubsubUserRelationship() : replace " + status);
            db.update("pubsub_user_relationship",
                    cv, "pubsub_id=? AND "
                    + "user_id=?",
                    new String[]  {
                        String.valueOf(pubsubId),
                        String.valueOf(userId)
                    });
        } else {
            LOGD(TAG, "insertOrReplacePubsubUserRelationship() : not changed");
        }
    }

    private long insertProfile(SQLiteDatabase db, ContentValues values) {
        long id = -1;
        mValues.clear();
        mValues.putAll(values);
        // The values are inserted as given, with no field checks or dirty flag.
        id = db.insert("profile", "user_id", mValues);
        return id;
    }

    private long insertData(SQLiteDatabase db, ContentValues values) {
        LOGD(TAG, "insertData()");
        mValues.clear();
        mValues.putAll(values);

        // mimetype is required. It is stored as mimetype_id, looked up through the helper, and is
        // also used to choose the row handler.
        final String mimeType = mValues.getAsString("mimetype");
        if (TextUtils.isEmpty(mimeType)) {
            throw new IllegalArgumentException("mimetype" + " is required");
        }
        mValues.remove("mimetype");
        mValues.put("mimetype_id", mHelper.getMimetypeId(mimeType));

        DataRowHandler rowHandler = getDataRowHandler(mimeType);
        // Only mimetypes registered in initDataRowHandlers have a handler. For any other type,
        // getDataRowHandler returns null and this call throws.
        return rowHandler.insert(db, mValues);
    }

    private long insertPubsubUserRelationship(SQLiteDatabase db, ContentValues values) {
        long id = -1;
        // Both pubsub_id and user_id must be present, or -1 is returned without inserting.
        if (!values.containsKey("pubsub_id")) {
            LOGE(TAG, "insertPubsubUserRelationship(): not found pubsub id");
            return id;
        }
        if (!values.containsKey("user_id")) {
            LOGE(TAG, "insertPubsubUserRelationship(): not found user id");
            return id;
        }
        mValues.clear();
        mValues.putAll(values);
        id = db.insert("pubsub_user_relationship", "pubsub_id", mValues);
        return id;
    }

    private void insertTagRelationship(SQLiteDatabase db, long tagId, long pubsubId) {
        LOGD(TAG, "insertTagRelationship() : tag id=" + tagId + ", pubsub id=" + pubsubId);
        ContentValues cv = new ContentValues();
        cv.put("tag_id", tagId);
        cv.put("pubsub_id", pubsubId);
        // This inserts unconditionally; callers check for an existing pair first.
        db.insert("pubsub_tag_relationship", null, cv);
    }

    private long insertTag(SQLiteDatabase db, ContentValues values) {
        // path identifies a tag, so it is required. An existing tag with the same path turns this
        // insert into an update.
        String tagPath = values.getAsString("path");
        if (TextUtils.isEmpty(tagPath)) {
            throw new IllegalStateException("no path");
        }
        LOGD(TAG, "insertTag() : " + tagPath);

        // 0 means the tag is not being attached to any pubsub.
        long pubsubId = 0;
        if (values.containsKey("pubsub_id")) {
            pubsubId = values.getAsLong("pubsub_id");
            values.remove("pubsub_id");
        }

        long tagId = mHelper.getTagId(tagPath);
        if (tagId > 0) {
            LOGI(TAG, "insertTag() : existed tag id=" + tagId + ", change to update tag.");
            // Updating the existing tag also adds the pubsub/tag relationship if it is missing,
            // and the existing id is returned.
            updateTag(db, tagId, pubsubId, values);
            return tagId;
        }

        // A new tag created for a pubsub must start with a ref_count of at least 1. A missing,
        // zero or negative count is set to 1.
        if (pubsubId > 0) {
            if (values.containsKey("ref_count")) {
                int count = values.getAsInteger("ref_count");
                if (count <= 0) {
                    LOGI(TAG, "insertTag() : REF_COUNT is zero, set to 1");
                    values.put("ref_count", 1);
                } else {
                    LOGD(TAG, "insertTag() : existed REF_COUNT " + count);
                }
            } else {
                LOGI(TAG, "insertTag() : no REF_COUNT, set to 1");
                values.put("ref_count", 1);
            }
        }
        tagId = db.insert("tags", "path", values);
        LOGD(TAG, "insertTag() : create path=" + tagPath + ", id=" + tagId);
        String name = values.getAsString("name");
        // Every new tag gets a lookup entry from its name, which the TAGS_LOOKUP filter join
        // searches.
        mHelper.insertTagLookup(tagId, name);
        // A brand-new tag cannot already be linked. Finding a relationship for the new id is
        // treated as an inconsistent database and throws.
        if (pubsubId > 0) {
            long existedId = mHelper.getRelationshipId(tagId, pubsubId);
            if (existedId > 0) {
                throw new IllegalStateException(
                        "tag first created, but relationship already existed, pubsub id=" + pubsubId + ", tag id="
                                + tagId);
            }
        }
        // add relationship
        if (pubsubId > 0) {
            insertTagRelationship(db, tagId, pubsubId);
        }
        return tagId;
    }

    /**
     * Lists every pubsub linked to the tag. The list is empty when there are none.
     */
    private List<Long> queryPubsubIds(SQLiteDatabase db, long tagId) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.query("pubsub_tag_relationship", new String[] {
                "pubsub_id"
        }, "tag_id=" + tagId, null, null, null, null);
        if (c != null) {
            try {
                // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop body
                // never runs.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    long id = c.getLong(0);
                    ids.add(Long.valueOf(id));
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
        }
        LOGI(TAG, "Found pubsub ids: {" + TextUtils.join(", ", ids) + "}");

        return ids;
    }

    private int updatePubsub(SQLiteDatabase db, ContentValues values, String selection,
            String[] selectionArgs) {
        LOGD(TAG, "updatePubsub()");
        // Empty values would make db.update fail, so 0 is returned instead.
        if (values.size() == 0) {
            LOGE(TAG, "updatePubsub() : values's size = 0");
            return 0;
        }
        return db.update("pubsub", values, selection, selectionArgs);
    }

    private int updatePubsub(SQLiteDatabase db, ContentValues values, String selection,
            String[] selectionArgs, boolean callerIsSyncAdapter) {
        LOGD(TAG, "updatePubsub() : new type=" + values.getAsLong("type"));
        long pubsubId = 0;
        int count = 0;

        // Each matching row goes through the per-id update, so dirty, media and hot handling apply
        // row by row.
        Cursor c = db.query("pubsub", new String[] {
                "_id"
        }, selection, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                pubsubId = c.getLong(0);
                updatePubsub(db, pubsubId, values, callerIsSyncAdapter);
                // The count is the number of rows visited, not the number db.update reported as
                // changed.
                count++;
            }
        } finally {
            c.close();
        }

        return count;
    }

    private int updatePubsub(SQLiteDatabase db, long id, ContentValues values,
            boolean callerIsSyncAdapter) {
        LOGD(TAG, "updatePubsub(): id=" + id);
        int count = 0;
        ContentValues cv = new ContentValues();
        // The sync adapter may change only this whitelist of server-side fields, and the row is
        // marked clean.
        if (callerIsSyncAdapter) {
            cv.put("dirty", 0);
            copyLongValue(cv, "server_id", values,
                    "server_id");
            copyLongValue(cv, "comment_count", values,
                    "comment_count");
            copyLongValue(cv, "like_count", values,
                    "like_count");
            copyLongValue(cv, "unlike_count", values,
                    "unlike_count");
            copyLongValue(cv, "like", values, "like");
            copyLongValue(cv, "favourite", values,
                    "favourite");
            copyLongValue(cv, "hot", values,
                    "hot");
            copyLongValue(cv, "type", values, "type");
            copyLongValue(cv, "category", values, "category");
            // task_status is copied only when it is positive, so a sync value of 0 leaves the
            // stored status unchanged.
            if (values.containsKey("task_status")) {
                int type = values.getAsInteger("task_status");
                if (type > 0) {
                    copyLongValue(cv, "task_status", values,
                            "task_status");
                }
            }
        } else {
            // A UI update writes every given value and marks the row dirty.
            cv.putAll(values);
            cv.put("dirty", 1);

            String mediaKeys = cv.getAsString("mediaLinks");
            // Any mediaLinks key, even an empty one, deletes the pubsub's current media rows. A
            // non-empty list then recreates them, so an empty string clears all media.
            if (cv.containsKey("mediaLinks")) {
                cv.remove("mediaLinks");
                mHelper.deleteMediaByPubsubId(id);
            }
            if (!TextUtils.isEmpty(mediaKeys)) {
                insertMedia(db, mediaKeys, id, callerIsSyncAdapter);
            }
        }
        mSelectionArgs1[0] = String.valueOf(id);
        // hot=0 is dropped here; hot pubsubs are cleared through ./pubsub/hot
        if (values.containsKey("hot")) {
            // For example, a sync update carrying hot=0 still sets dirty and the other fields, but
            // leaves hot unchanged.
            int hot = values.getAsInteger("hot");
            if (hot == 0) {
                LOGD(TAG, "updatePubsub(): only support set hot as true, if want to clear hot pubsub, using uri:"
                        + "./pubsub/hot");
                cv.remove("hot");
            }
        }
        // nearby can only be set to 1 here. Any other value is removed from what is written, so
        // the stored flag is left as it was.
        if (values.containsKey("nearby")) {
            int nearby = values.getAsInteger("nearby");
            if (nearby == 1) {
                if (!cv.containsKey("nearby")) {
                    cv.put("nearby", nearby);
                }
            } else {
                if (cv.containsKey("nearby")) {
                    cv.remove("nearby");
                }
            }
        }
        // Writes the prepared values to the single row whose local id is id.
        count = db.update("pubsub", cv, "_id=?", mSelectionArgs1);
        return count;
    }

    private int updateMedia(SQLiteDatabase db, ContentValues values, String selection,
            String[] selectionArgs, boolean callerIsSyncAdapter) {
        int count = 0;
        Cursor c = db.query("media", new String[] {
                "_id"
        }, selection, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                updateMedia(db, id, values, callerIsSyncAdapter);
                count++;
            }
        } finally {
            c.close();
        }
        return count;
    }

    private int updateMedia(SQLiteDatabase db, long id, ContentValues values,
            boolean callerIsSyncAdapter) {
        LOGD(TAG, "updateMedia(): id=" + id);
        int count = 0;
        // The UI may not set dirty on media; only the sync adapter may.
        if (!callerIsSyncAdapter && values.containsKey("dirty")) {
            throw new IllegalStateException("UI try to update dirty directly");
        }
        mValues.clear();
        // Only dirty, local and key are copied. With none of them present, nothing is written and
        // 0 is returned.
        copyLongValue(mValues, "dirty", values,
                "dirty");
        copyStringValue(mValues, "local", values,
                "local");
        copyStringValue(mValues, "key", values,
                "key");
        if (mValues.size() == 0) {
            return 0;
        }
        mSelectionArgs1[0] = String.valueOf(id);
        count = db.update("media", mValues, "_id=?",
                mSelectionArgs1);
        return count;
    }

    private int updateComments(SQLiteDatabase db, ContentValues values, String selection,
            String[] selectionArgs, boolean callerIsSyncAdapter) {
        int count = 0;
        Cursor c = db.query("comments", new String[] {
                "_id"
        }, selection, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                updateComments(db, id, values, callerIsSyncAdapter);
                count++;
            }
        } finally {
            c.close();
        }
        return count;
    }

    private int updateComments(SQLiteDatabase db, long id, ContentValues values,
            boolean callerIsSyncAdapter) {
        LOGD(TAG, "updateComments(): id=" + id + ",callerIsSyncAdapter=" + callerIsSyncAdapter);
        int count = 0;
        mValues.clear();
        // The sync adapter may change only server_id and type, and the row is marked clean.
        if (callerIsSyncAdapter) {
            mValues.put("dirty", 0);
            copyLongValue(mValues, "server_id", values, "server_id");
            copyLongValue(mValues, "type", values, "type");
        } else {
            // update from UI
            mValues.putAll(values);
            mValues.put("dirty", 1);
            // UI updates must name the comment's pubsub, or nothing is written.
            if (!mValues.containsKey("pubsub_id")) {
                LOGW(TAG, "updateComments(): not found pubsub id");
                return 0;
            }
        }
        // The pubsub_id given is treated as a server id and replaced with the local id; an unknown
        // id throws.
        if (mValues.containsKey("pubsub_id")) {
            long pubsubServerId = mValues.getAsLong("pubsub_id");
            long pubsubId = mHelper.getPubsubId(pubsubServerId);
            if (pubsubId == -1) {
                throw new IllegalStateException("not found local pubsub id, server id=" + pubsubServerId);
            }
            mValues.put("pubsub_id", pubsubId);
        }
        mSelectionArgs1[0] = String.valueOf(id);
        count = db.update("comments", mValues, "_id=?", mSelectionArgs1);
        return count;
    }

    private int updatePubsubUserRelationship(SQLiteDatabase db, long id,
            ContentValues values) {
        LOGD(TAG, "updatePubsubUserRelationship(): id=" + id);
        int count = 0;
        mValues.clear();
        mValues.putAll(values);
        // pubsub_id, user_id and status are all required, and all given values are written to the
        // row with that _id.
        if (!mValues.containsKey("pubsub_id")) {
            LOGW(TAG, "updatePubsubUserRelationship(): not found pubsub id");
            return 0;
        }
        if (!mValues.containsKey("user_id")) {
            LOGW(TAG, "updatePubsubUserRelationship(): not found user id");
            return 0;
        }
        if (!mValues.containsKey("status")) {
            LOGW(TAG, "updatePubsubUserRelationship(): not found status");
            return 0;
        }
        mSelectionArgs1[0] = String.valueOf(id);
        count = db.update("pubsub_user_relationship", mValues, "_id=?",
                mSelectionArgs1);
        return count;
    }

    private int updateUser(SQLiteDatabase db, ContentValues values, String selection,
            String[] selectionArgs, boolean callerIsSyncAdapter) {
        int count = 0;
        Cursor c = db.query("user", new String[] {
                "_id"
        }, selection, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                updateUser(db, id, values, callerIsSyncAdapter);
                count++;
            }
        } finally {
            c.close();
        }
        return count;
    }

    /**
     * Only the whitelisted user fields are copied. A sync update always writes and sets dirty to
     * 0. A UI update writes, and sets dirty to 1, only if at least one user field was given.
     */
    private int updateUser(SQLiteDatabase db, long id, ContentValues values,
            boolean callerIsSyncAdapter) {
        LOGD(TAG, "updateUser(): id=" + id + ", " + callerIsSyncAdapter);
        int count = 0;
        mValues.clear();

        copyStringValue(mValues, "avatar", values, "avatar");
        copyStringValue(mValues, "cover", values, "cover");
        copyLongValue(mValues, "verified", values, "verified");
        copyLongValue(mValues, "image_dirty", values, "image_dirty");
        copyStringValue(mValues, "description", values, "description");
        copyStringValue(mValues, "display_name", values,
                "display_name");
        copyStringValue(mValues, "employer", values, "employer");

        // For example, a UI update carrying only "email" copies no user field, so neither the user
        // nor the profile row is written, and 0 is returned.
        if (callerIsSyncAdapter || mValues.size() != 0) {
            if (callerIsSyncAdapter) {
                mValues.put("dirty", 0);
            } else {
                mValues.put("dirty", 1);
            }
            mSelectionArgs1[0] = String.valueOf(id);
            count = db.update("user",
                    mValues,
                    "_id=?",
                    mSelectionArgs1);
            // The profile fields are taken out of the caller's values and written to the profile
            // row whose user_id equals this user's id.
            ContentValues profileValues = extractProfileValues(values);
            if (profileValues.size() > 0) {
                int ret = db.update("profile",
                        profileValues,
                        "user_id=?",
                        mSelectionArgs1);
                LOGD(TAG, "updateUser() : update profile, ret=" + ret);
            }
        }

        return count;
    }

    private int updateProfile(SQLiteDatabase db, ContentValues values, String selection,
            String[] selectionArgs) {
        long id = -1;
        // The first lookup is used only when the selection mentions user_id and matches exactly
        // one profile row.
        if (selection != null && selection.contains("user_id")) {
            Cursor cursor = db.query("profile",
                    new String[] { "_id" },
                    selection, selectionArgs, null, null, null);
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                id = cursor.getLong(0);
            } else {
                LOGD(TAG, "updateProfile(): can not find the specific profile");
            }
            cursor.close();

        }
        // The fallback looks up the profile by the user_id in the values, again accepting only a
        // single match.
        if (id == -1 && values.containsKey("user_id")) {
            long userId = values.getAsLong("user_id");
            LOGD(TAG, "updateProfile(): userId=" + userId);
            mSelectionArgs1[0] = String.valueOf(userId);
            Cursor cursor = db
                    .query("profile",
                            new String[] {
                                "_id"
                            }, "user_id=?", mSelectionArgs1, null, null, null);
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }

        // Without exactly one matching profile, nothing is updated.
        if (id == -1) {
            LOGE(TAG, "update profile failed");
            return 0;
        }

        mValues.clear();
        // Only the seven contact fields are written; any other keys in the values are ignored.
        copyStringValue(mValues, "mobilephone", values,
                "mobilephone");
        copyStringValue(mValues, "telephone", values,
                "telephone");
        copyStringValue(mValues, "weibo", values,
                "weibo");
        copyStringValue(mValues, "weixin", values,
                "weixin");
        copyStringValue(mValues, "qq", values,
                "qq");
        copyStringValue(mValues, "email", values,
                "email");
        copyStringValue(mValues, "url", values,
                "url");

        if (mValues.size() == 0) {
            return 0;
        }

        mSelectionArgs1[0] = String.valueOf(id);
        return db.update("profile", mValues, "_id=?",
                mSelectionArgs1);
    }

    private int updateData(SQLiteDatabase db, Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        LOGD(TAG, "updateData() : uri=\"" + uri + "\"");
        mValues.clear();
        mValues.putAll(values);
        // The row identity and type columns are removed from what is written, so an update cannot
        // move a row to another parent or mimetype.
        mValues.remove("_id");
        mValues.remove("parent_id");
        mValues.remove("mimetype");

        int count = 0;
        // Rows are found through this provider's own query method, so the URI's match adds its own
        // restrictions, for example the geo mimetype and _id for GEO_ID.
        final Cursor c = query(uri, DataRowHandler.DataUpdateQuery.COLUMNS, selection, selectionArgs, null);
        try {
            if (c == null || c.getCount() <= 0) {
                LOGE(TAG, "updateData() : uri=\"" + uri + "\" query nothing");
                return 0;
            }
            while (c.moveToNext()) {
                count += updateData(db, mValues, c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }

    /**
     * Returns 1 when the row's handler reports a change and 0 otherwise, so the caller's sum
     * counts changed rows.
     */
    private int updateData(SQLiteDatabase db, ContentValues values, Cursor c) {
        LOGD(TAG, "updateData()");
        if (values.size() == 0) {
            LOGE(TAG, "updateData() : values's size = 0");
            return 0;
        } else {
            // column 2 of DataUpdateQuery.COLUMNS is the mimetype
            final String mimeType = c.getString(2);
            final DataRowHandler rowHandler = getDataRowHandler(mimeType);
            // The handler is chosen by the mimetype read from column 2 of the row.
            if (rowHandler.update(db, values, c)) {
                return 1;
            }
        }

        return 0;
    }

    private int updateHotTag(SQLiteDatabase db, ContentValues values) {
        LOGD(TAG, "updateHotTag()");
        if (values.size() == 0) {
            LOGE(TAG, "updateHotTag() : values's size = 0");
            return 0;
        }
        // The same values are applied to every hot tag, and the number of updated rows is
        // returned.
        int rows = db.update("tags", values, "(hot=1)", null);
        return rows;
    }

    private int updateTag(SQLiteDatabase db, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = 0;
        long id = 0;
        Cursor cursor = db.query("tags", new String[] { "_id" },
                selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                id = cursor.getLong(0);
                // Tags updated through a selection are never linked to a pubsub, because the
                // pubsub id is 0.
                updateTag(db, id, 0, values);
                count++;
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    /**
     * The path must be non-empty and must not belong to a different tag. For example, giving tag 5
     * a path already held by tag 9 throws.
     */
    private void checkPathId(String path, long id) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalStateException("path is null");
        }
        long existedId = mHelper.getTagId(path);
        if (existedId > 0 && existedId != id) {
            throw new IllegalStateException("path=" + path + " has two ids, one=" + id + ", two=" + existedId);
        }
    }

    private int updateTag(SQLiteDatabase db, long id, long pubsubId, ContentValues values) {
        LOGD(TAG, "updateTag(): id=" + id);
        if (values.size() == 0) {
            LOGW(TAG, "updateTag(): no values need to update");
            return 0;
        }
        // hot=0 is dropped here; hot tags are cleared through ./tags/hot
        if (values.containsKey("hot")) {
            // hot=0 is removed from the caller's own values, so the caller's ContentValues is
            // modified.
            int hot = values.getAsInteger("hot");
            if (hot == 0) {
                LOGD(TAG, "updateTag(): only support set hot as true, if want to clear hot tag, using uri:"
                        + "./tags/hot");
                values.remove("hot");
            }
        }
        // When present, the path must still belong to this tag.
        String tagPath = values.getAsString("path");
        if (!TextUtils.isEmpty(tagPath)) {
            checkPathId(tagPath, id);
        } else {
            LOGW(TAG, "updateTag() : no tag path");
        }

        // When a pubsub id is given, the pubsub/tag relationship is added only if the tag is not
        // already linked to that pubsub.
        if (pubsubId > 0) {
            List<Long> pubsubIds = queryPubsubIds(db, id);
            if (!pubsubIds.contains(pubsubId)) {
                LOGI(TAG, "updateTag() : tag=" + tagPath
                        + " already existed, but not found relationship, add relationship, pubsub id="
                        + pubsubId);
                insertTagRelationship(db, id, pubsubId);
            }
        }

        mSelectionArgs1[0] = String.valueOf(id);
        // Empty values were rejected above, but dropping hot=0 can leave the values empty by this
        // point.
        int rows = db.update("tags", values, "_id=?", mSelectionArgs1);

        return rows;
    }

    private int deletePubsub(SQLiteDatabase db, String selection, String[] selectionArgs) {
        int rows;
        LOGD(TAG, "deletePubsub() : selection=\"" + selection + "\"");
        // Rows are deleted directly from the table, with no dirty marking.
        rows = db.delete("pubsub", selection, selectionArgs);
        return rows;
    }

    private int deleteMedia(SQLiteDatabase db, String selection, String[] selectionArgs) {
        int rows;
        LOGD(TAG, "deleteMedia() : selection=\"" + selection + "\"");
        rows = db.delete("media", selection, selectionArgs);
        return rows;
    }


    private int deleteComments(SQLiteDatabase db, String selection, String[] selectionArgs,
            long pubsubId) {
        int rows;
        LOGD(TAG, "deleteComments() : selection=\"" + selection + "\"");
        rows = db.delete("comments", selection, selectionArgs);
        // Each deleted comment lowers the pubsub's count by one; for example, deleting 3 rows
        // makes 3 decrement calls.
        for (int i = 0; i < rows; i++) {
            mHelper.decreaseCommentCount(pubsubId);
        }
        return rows;
    }

    private int deleteUser(SQLiteDatabase db, String selection, String[] selectionArgs) {
        int rows;
        LOGD(TAG, "deleteUser() : selection=\"" + selection + "\"");
        rows = db.delete("user", selection, selectionArgs);
        return rows;
    }

    private int deleteData(SQLiteDatabase db, String selection, String[] selectionArgs) {
        LOGD(TAG, "deleteData() : selection=\"" + selection + "\"");
        int count = 0;
        Uri uri = Columns.DataColumns.CONTENT_URI;
        // Rows are found through the Data content URI, so each row's mimetype can be read and
        // passed to the matching handler.
        final Cursor c = query(uri, DataRowHandler.DataDeleteQuery.COLUMNS, selection, selectionArgs, null);
        LOGD(TAG, "deleteData() : cursor count=" + c.getCount());

        try {
            while (c.moveToNext()) {
                // column 1 of DataDeleteQuery.COLUMNS is the mimetype
                final String mimeType = c.getString(1);
                final DataRowHandler rowHandler = getDataRowHandler(mimeType);
                count += rowHandler.delete(db, c);
            }
        } finally {
            c.close();
        }
        return count;
    }

    private int deleteTags(SQLiteDatabase db, String selection, String[] selectionArgs) {
        int rows;
        LOGD(TAG, "deleteTags() : selection=\"" + selection + "\"");
        // Tags are deleted directly, and no lookup or relationship rows are removed here.
        rows = db.delete("tags", selection, selectionArgs);
        return rows;
    }

    private DataRowHandler getDataRowHandler(String mimeType) {
        // Returns null for a mimetype with no registered handler.
        DataRowHandler handler = mDataRowHandlers.get(mimeType);
        return handler;
    }

    /**
     * Copy a STRING {@link ContentValues} value from the source to the
     * destination, if the source contains the key.
     */
    public static void copyStringValue(ContentValues toValues, String toKey,
            ContentValues fromValues, String fromKey) {
        if (fromValues.containsKey(fromKey)) {
            toValues.put(toKey, fromValues.getAsString(fromKey));
        }
    }

    /**
     * Copy a LONG {@link ContentValues} value from the source to the
     * destination, converting booleans and strings.
     */
    public static void copyLongValue(ContentValues toValues, String toKey,
            ContentValues fromValues, String fromKey) {
        // Converts to a long before storing. A Boolean becomes 1 or 0, a String is parsed so "12"
        // becomes 12 and non-numeric text throws, and any other value is read as a Number.
        if (fromValues.containsKey(fromKey)) {
            long longValue;
            Object value = fromValues.get(fromKey);
            if (value instanceof Boolean) {
                final Boolean bool = (Boolean) value;
                if (bool) {
                    longValue = 1;
                } else {
                    longValue = 0;
                }
            } else if (value instanceof String) {
                longValue = Long.parseLong((String) value);
            } else {
                longValue = ((Number) value).longValue();
            }
            toValues.put(toKey, Long.valueOf(longValue));
        }
    }

    /**
     * Copy a INT {@link ContentValues} value from the source to the destination,
     * converting booleans and strings.
     */
    public static void copyIntValue(ContentValues toValues, String toKey,
            ContentValues fromValues, String fromKey) {
        // Converts to an int the same way. Numbers are narrowed through intValue, so a long
        // outside int range does not keep its value.
        if (fromValues.containsKey(fromKey)) {
            int intValue;
            Object value = fromValues.get(fromKey);
            if (value instanceof Boolean) {
                final Boolean bool = (Boolean) value;
                if (bool) {
                    intValue = 1;
                } else {
                    intValue = 0;
                }
            } else if (value instanceof String) {
                intValue = Integer.parseInt((String) value);
            } else {
                intValue = ((Number) value).intValue();
            }
            toValues.put(toKey, Integer.valueOf(intValue));
        }
    }

}
