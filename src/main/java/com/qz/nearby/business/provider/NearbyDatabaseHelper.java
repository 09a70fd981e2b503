/*
 * Creates and maintains the app's local SQLite schema and offers small id and count lookups over
 * it. One shared instance comes from getInstance. SQLiteOpenHelper calls onCreate to build the
 * tables, two join views, indices and delete-cascade triggers for a new database, then calls
 * onOpen on every open, which drops cached statements and seeds the mimetype cache. The
 * single-value getters compile their SQLiteStatement lazily into a field, reuse it, and return -1
 * when no row matches. The statement fields and the mimetype map are instance state shared by all
 * callers; release closes them along with the connection and drops the singleton.
 */
package com.qz.nearby.business.provider;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGV;
import static com.qz.nearby.business.utils.LogUtils.LOGW;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.qz.nearby.business.provider.text.LocaleUtils;
import com.qz.nearby.business.provider.text.NameNormalizer;

import java.util.HashMap;
import java.util.Iterator;

public class NearbyDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = makeLogTag(NearbyDatabaseHelper.class);
    /**
     * Passed to SQLiteOpenHelper, which compares it with the version stored in the database file
     * to decide whether onCreate or onUpgrade runs.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Shared instance handed out by getInstance. release resets it to null, so the next
     * getInstance call builds a new helper.
     */
    private static NearbyDatabaseHelper sSingleton = null;

    /**
     * Maps a mimetype string to its mimetypes._id. Only lookupAndCacheId fills it; it is emptied
     * and reseeded on every open, and getMimetypeId reads it to skip the database on a hit.
     */
    private final HashMap<String, Long> mMimetypeCache = new HashMap<String, Long>();

    // Precompiled sql statements
    private SQLiteStatement mTagLookupInsert;
    /**
     * Each statement field here is null until its method first compiles it, and
     * clearSqliteStatements closes and nulls it again. Bound values stay on a statement between
     * calls, so each method rebinds every parameter before executing.
     */
    private SQLiteStatement mQueryUserId;
    private SQLiteStatement mQueryPubsubId;
    private SQLiteStatement mQueryPubsubUserStatus;
    private SQLiteStatement mQueryTagId;
    private SQLiteStatement mQueryRelationshipId;
    private SQLiteStatement mQueryCommentCount;
    private SQLiteStatement mUpdateCommentCount;
    private SQLiteStatement mQueryReferenceCount;
    private SQLiteStatement mDeleteTagsByPubsubId;
    private SQLiteStatement mDeleteMediaByPubsubId;

    /**
     * Names of the tables that createTables builds; all SQL in this class is assembled from these
     * constants.
     */
    public interface Tables {
        String PUBSUB = "pubsub";
        String COMMENTS = "comments";
        String PROFILE = "profile";
        String USER_LOOKUP = "user_lookup";
        String MEDIA = "media";
        String TAGS = "tags";
        String TAGS_LOOKUP = "tags_lookup";
        String PUBSUB_TAG_RELATIONSHIP = "pubsub_tag_relationship";
        String PUBSUB_USER_RELATIONSHIP = "pubsub_user_relationship";
        String USER = "user";
        String MIMETYPES = "mimetypes";
        String DATA = "data";
    }

    /**
     * Names of the read-only join views built by createViews.
     */
    public interface Views {
        String PUBSUB_USER = "pubsub_user";
        String DATA_ALL = "data_all";
    }

    /**
     * Synchronized so that concurrent first calls create only one helper. databaseName is used
     * only by the call that creates the instance; later calls get the existing helper whatever
     * name they pass.
     */
    public static synchronized NearbyDatabaseHelper getInstance(Context context, String databaseName) {
        if (sSingleton == null) {
            LOGV(TAG, "getInstance() : create instance, \"" + databaseName + "\"");
            sSingleton = new NearbyDatabaseHelper(context, databaseName);
        }
        else {
            LOGD(TAG, "getInstance() : instance already created");
        }
        return sSingleton;
    }

    /**
     * Creates a helper for an in-memory database.
     */
    /* package */NearbyDatabaseHelper(Context context) {
        this(context, null);
    }

    /**
     * Callers should obtain an instance through {@link #getInstance}
     * to share one database connection.
     */
    /* package */NearbyDatabaseHelper(Context context, String databaseName) {
        // Nothing is opened here. SQLiteOpenHelper opens the database, and runs onCreate and
        // onOpen, on the first getReadableDatabase or getWritableDatabase call.
        super(context, databaseName, null, DATABASE_VERSION);
        LOGD(TAG, "NearbyDatabaseHelper() : create database \"" + databaseName + "\"");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables come first because the indices and triggers created after them name these tables.
        createTables(db);
        createViews(db);
        createIndices(db);
        createTriggers(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this on every open, after onCreate for a new database, so the
        // cache is rebuilt against the current connection.
        refreshDatabaseCaches(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void release() {
        // Statements are closed before close() shuts the connection they were compiled on.
        // Clearing sSingleton means the next getInstance call makes a new helper instead of
        // returning this closed one.
        LOGD(TAG, "release()");
        sSingleton = null;
        clearSqliteStatements();
        close();
    }

    private void createTables(SQLiteDatabase db) {
        // pubsub is the parent table: comments, media, data, tag-relationship and
        // user-relationship rows point at its local _id through pubsub_id or parent_id, and the
        // pubsub_deleted trigger removes them. server_id is a separate id that getPubsubId maps
        // back to _id.
        db.execSQL("CREATE TABLE " + Tables.PUBSUB + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "server_id LONG NOT NULL DEFAULT 0, "
                + "user_server_id LONG NOT NULL DEFAULT 0, "
                + "title TEXT, "
                + "summary TEXT, "
                + "link TEXT, "
                + "created_at LONG NOT NULL DEFAULT 0, "
                + "tail TEXT, "
                + "type INTEGER NOT NULL DEFAULT 0, "
                + "privacy INTEGER NOT NULL DEFAULT 0, "
                + "like INTEGER NOT NULL DEFAULT 0, "
                + "comment_count INTEGER NOT NULL DEFAULT 0, "
                + "like_count INTEGER NOT NULL DEFAULT 0, "
                + "unlike_count INTEGER NOT NULL DEFAULT 0, "
                + "nearby INTEGER NOT NULL DEFAULT 0, "
                + "favourite INTEGER NOT NULL DEFAULT 0, "
                + "hot INTEGER NOT NULL DEFAULT 0, "
                + "task_status INTEGER NOT NULL DEFAULT 0, "
                + "category INTEGER NOT NULL DEFAULT 1, "
                + "dirty INTEGER NOT NULL DEFAULT 0"
                + ");");

        // Rows per pubsub are not counted from this table; pubsub.comment_count is kept separately
        // by increaseCommentCount and decreaseCommentCount.
        db.execSQL("CREATE TABLE " + Tables.COMMENTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "server_id LONG NOT NULL DEFAULT 0, "
                + "pubsub_id LONG NOT NULL DEFAULT 0, "
                + "user_server_id LONG NOT NULL DEFAULT 0, "
                + "comment TEXT, "
                + "tail TEXT, "
                + "created_at LONG NOT NULL DEFAULT 0, "
                + "type INTEGER NOT NULL DEFAULT 0, "
                + "like INTEGER NOT NULL DEFAULT 0, "
                + "like_count INTEGER NOT NULL DEFAULT 0, "
                + "unlike_count INTEGER NOT NULL DEFAULT 0, "
                + "privacy INTEGER NOT NULL DEFAULT 0, "
                + "address TEXT, "
                + "country TEXT, "
                + "province TEXT, "
                + "city TEXT, "
                + "district TEXT, "
                + "street TEXT, "
                + "latitude DOUBLE NOT NULL DEFAULT 0, "
                + "longitude DOUBLE NOT NULL DEFAULT 0, "
                + "encoding INTEGER NOT NULL DEFAULT 2, "
                + "dirty INTEGER NOT NULL DEFAULT 0"
                + ");");

        // user rows are keyed locally by _id. server_id is the column getUserId searches, and
        // profile and user_lookup rows point back through user_id.
        db.execSQL("CREATE TABLE " + Tables.USER + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "server_id LONG NOT NULL DEFAULT 0, "
                + "avatar TEXT, "
                + "cover TEXT, "
                + "verified INTEGER NOT NULL DEFAULT 0, "
                + "description TEXT, "
                + "display_name TEXT, "
                + "employer TEXT, "
                + "dirty INTEGER NOT NULL DEFAULT 0, "
                + "image_dirty INTEGER NOT NULL DEFAULT 0, "
                + "created_at LONG NOT NULL DEFAULT 0"
                + ");");

        // Holds normalized_name rows per user, indexed by user_lookup_index and removed by the
        // user_deleted trigger.
        db.execSQL("CREATE TABLE " + Tables.USER_LOOKUP + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id LONG NOT NULL DEFAULT 0, "
                + "normalized_name TEXT"
                + ");");

        db.execSQL("CREATE TABLE " + Tables.PROFILE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id LONG NOT NULL DEFAULT 0, "
                + "mobilephone TEXT, "
                + "telephone TEXT, "
                + "weibo TEXT, "
                + "weixin TEXT, "
                + "qq TEXT, "
                + "email TEXT, "
                + "url TEXT"
                + ");");

        db.execSQL("CREATE TABLE " + Tables.MEDIA + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "pubsub_id LONG NOT NULL DEFAULT 0, "
                + "dirty INTEGER NOT NULL DEFAULT 0, "
                + "local TEXT, "
                + "key TEXT"
                + ");");

        db.execSQL("CREATE TABLE " + Tables.TAGS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, "
                + "path TEXT, "
                + "hot INTEGER NOT NULL DEFAULT 0, "
                + "ref_count INTEGER NOT NULL DEFAULT 0, "
                + "tag_type INTEGER NOT NULL DEFAULT 0, "
                + "last_updated LONG NOT NULL DEFAULT 0"
                + ");");

        // tags_lookup has no _id column. Each row pairs a tag_id with one normalized lookup key,
        // and a tag can have several rows, one per key written by insertTagLookup.
        db.execSQL("CREATE TABLE " + Tables.TAGS_LOOKUP + " ("
                + "tag_id LONG NOT NULL DEFAULT 0, "
                + "normalized_name TEXT"
                + ");");

        // Join table between pubsub and tags. getRelationshipId reads it, and deleteTagsByPubsubId
        // clears a pubsub's rows without touching the tags rows.
        db.execSQL("CREATE TABLE " + Tables.PUBSUB_TAG_RELATIONSHIP + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "pubsub_id LONG NOT NULL DEFAULT 0, "
                + "tag_id LONG NOT NULL DEFAULT 0 "
                + ");");

        // Lookup table for mimetype strings; getMimetypeId turns a string into its _id and inserts
        // the string when it is absent.
        db.execSQL("CREATE TABLE " + Tables.MIMETYPES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "mimetype TEXT NOT NULL"
                + ");");

        // Generic rows attached to a pubsub: parent_id is the pubsub _id, mimetype_id points into
        // mimetypes, and data1 to data12 are untyped TEXT columns not interpreted here.
        db.execSQL("CREATE TABLE " + Tables.DATA + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "parent_id"
                + " INTEGER REFERENCES " + Tables.PUBSUB + "(_id) NOT NULL, "
                + "mimetype_id"
                + " INTEGER REFERENCES " + Tables.MIMETYPES + "(_id) NOT NULL, "
                + "data1 TEXT, "
                + "data2 TEXT, "
                + "data3 TEXT, "
                + "data4 TEXT, "
                + "data5 TEXT, "
                + "data6 TEXT, "
                + "data7 TEXT, "
                + "data8 TEXT, "
                + "data9 TEXT, "
                + "data10 TEXT, "
                + "data11 TEXT, "
                + "data12 TEXT"
                + ");");

        // Links pubsubs to users through a status value that getPubsubUserStatus reads and the
        // pubsub_user view exposes.
        db.execSQL("CREATE TABLE " + Tables.PUBSUB_USER_RELATIONSHIP + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "pubsub_id LONG NOT NULL DEFAULT 0, "
                + "user_id LONG NOT NULL DEFAULT 0, "
                + "status LONG NOT NULL DEFAULT 0 "
                + ");");
    }

    private static void createViews(SQLiteDatabase db) {
        // create view of pubsub' user.
        db.execSQL("DROP VIEW IF EXISTS " + Views.PUBSUB_USER + ";");
        // Each relationship row joins the user whose _id equals its user_id. The relationship's
        // own _id becomes the view's _id, while server_id and the descriptive columns come from
        // user, since pubsub_user_relationship has no such columns.
        String viewTableAndColumns = Tables.PUBSUB_USER_RELATIONSHIP + " JOIN "
                + Tables.USER + " ON (user_id="
                + Tables.USER + "._id)";
        final String pubsubUserSelect = "SELECT "
                + Tables.PUBSUB_USER_RELATIONSHIP + "._id"
                + " AS _id, "
                + "pubsub_id, "
                + "user_id, "
                + "status, server_id, "
                + "avatar, cover, verified"
                + ", employer, description, "
                + "display_name FROM " + viewTableAndColumns;
        // The DROP VIEW IF EXISTS before each CREATE VIEW lets this run against a database that
        // already has the view.
        db.execSQL("CREATE VIEW " + Views.PUBSUB_USER + " AS " + pubsubUserSelect);

        // create view of data joined with its mimetype.
        db.execSQL("DROP VIEW IF EXISTS " + Views.DATA_ALL + ";");
        // data_all adds the mimetype string to each data row, so readers can filter by the string
        // instead of by mimetype_id.
        String viewDataAll = Tables.DATA + " JOIN " + Tables.MIMETYPES + " ON ("
                + Tables.DATA + ".mimetype_id=" + Tables.MIMETYPES + "._id)";
        final String dataSelect = "SELECT "
                + Tables.DATA + "._id AS _id, "
                + "mimetype, mimetype_id, "
                + "parent_id, "
                + "data1, data2, data3"
                + ", data4, data5, "
                + "data6, data7, data8"
                + ", data9, data10, "
                + "data11, data12 FROM " + viewDataAll;
        db.execSQL("CREATE VIEW " + Views.DATA_ALL + " AS " + dataSelect);
    }

    private void createIndices(SQLiteDatabase db) {
        // Each DROP INDEX IF EXISTS lets the matching CREATE INDEX run even when the index already
        // exists.
        db.execSQL("DROP INDEX IF EXISTS user_lookup_index");
        db.execSQL("CREATE INDEX user_lookup_index ON " + Tables.USER_LOOKUP + " ("
                + "normalized_name);");

        db.execSQL("DROP INDEX IF EXISTS tags_index");
        db.execSQL("CREATE INDEX tags_index ON " + Tables.TAGS + " ("
                + "_id,name);");

        db.execSQL("DROP INDEX IF EXISTS tags_lookup_index");
        db.execSQL("CREATE INDEX tags_lookup_index ON " + Tables.TAGS_LOOKUP + " ("
                + "tag_id,normalized_name);");

        db.execSQL("DROP INDEX IF EXISTS pubsub_tag_index");
        // tag_id leads this index, so looking up the pubsubs of a tag can use it;
        // getRelationshipId filters on both columns and is covered too.
        db.execSQL("CREATE INDEX pubsub_tag_index ON " + Tables.PUBSUB_TAG_RELATIONSHIP + " ("
                + "tag_id,pubsub_id);");
    }

    /**
     * Create triggers that remove dependent rows on delete events.
     */
    private void createTriggers(SQLiteDatabase db) {
        // Delete profile and lookup rows of a deleted user.
        db.execSQL("DROP TRIGGER IF EXISTS user_deleted");
        // SQLite triggers run once per deleted row with OLD bound to that row, so a bulk DELETE on
        // user still removes the profile and user_lookup rows of every deleted user.
        db.execSQL("CREATE TRIGGER user_deleted "
                + "  BEFORE DELETE ON " + Tables.USER
                + " BEGIN "
                + "  DELETE FROM " + Tables.PROFILE
                + "    WHERE user_id=OLD._id; "
                + "  DELETE FROM " + Tables.USER_LOOKUP
                + "    WHERE user_id=OLD._id"
                + "; END");

        // Delete comments, media, relationships and data of a deleted pubsub.
        db.execSQL("DROP TRIGGER IF EXISTS pubsub_deleted");
        // Deleting a pubsub this way also removes its media and tag relationships, so
        // deleteMediaByPubsubId and deleteTagsByPubsubId are needed only while the pubsub row
        // itself stays. The tags rows and their ref_count are left unchanged.
        db.execSQL("CREATE TRIGGER pubsub_deleted "
                + "  BEFORE DELETE ON " + Tables.PUBSUB
                + " BEGIN "
                + "  DELETE FROM " + Tables.COMMENTS
                + "    WHERE pubsub_id=OLD._id; "
                + "  DELETE FROM " + Tables.MEDIA
                + "    WHERE pubsub_id=OLD._id; "
                + "  DELETE FROM " + Tables.PUBSUB_TAG_RELATIONSHIP
                + "    WHERE pubsub_id=OLD._id; "
                + "  DELETE FROM " + Tables.DATA
                + "    WHERE parent_id=OLD._id; "
                + "  DELETE FROM " + Tables.PUBSUB_USER_RELATIONSHIP
                + "    WHERE pubsub_id=OLD._id"
                + "; END");

        // Delete lookup rows and pubsub relationships of a deleted tag.
        db.execSQL("DROP TRIGGER IF EXISTS tags_deleted");
        // Only the tag's dependents are removed; pubsub rows that used the tag are kept.
        db.execSQL("CREATE TRIGGER tags_deleted "
                + "  BEFORE DELETE ON " + Tables.TAGS
                + " BEGIN "
                + "  DELETE FROM " + Tables.TAGS_LOOKUP
                + "    WHERE tag_id=OLD._id; "
                + "  DELETE FROM " + Tables.PUBSUB_TAG_RELATIONSHIP
                + "    WHERE tag_id=OLD._id"
                + "; END");
    }

    /**
     * Adds tags data item to the tags_lookup table
     */
    public void insertTagLookup(long tagId, String tag) {
        // A null or empty tag adds no rows.
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        // Compiled once on the writable database and reused; after clearSqliteStatements resets
        // it, the next call recompiles it.
        if (mTagLookupInsert == null) {
            mTagLookupInsert = getWritableDatabase().compileStatement(
                    "INSERT OR IGNORE INTO " + Tables.TAGS_LOOKUP + "(" +
                            "tag_id," +
                            "normalized_name) VALUES (?,?)");
        }

        insertTagLookup(mTagLookupInsert, tagId, tag);
    }

    /*
     * insert tagLookup, avoid digits item.
     */
    public void insertTagLookup(SQLiteStatement stmt, long tagId, String tag) {
        // A tag made only of digits, such as "123", produces no lookup rows.
        if (isDigitsOnly(tag)) {
            return;
        }

        // The tag id is bound once at index 1 and stays bound while index 2 is rebound for each
        // key, so every row inserted in the loop carries the same tag_id.
        stmt.bindLong(1, tagId);
        LocaleUtils localUtils = LocaleUtils.getIntance();
        Iterator<String> keys = localUtils.getNameLookupKeys(tag, 3);
        // A null iterator from LocaleUtils means there are no keys, and nothing is inserted.
        if (keys == null) {
            return;
        }

        while (keys.hasNext()) {
            String key = keys.next();
            if (!TextUtils.isEmpty(key)) {
                // Each key is normalized before it is stored, so searches against normalized_name
                // must normalize their text with NameNormalizer too.
                bindString(stmt, 2, NameNormalizer.normalize(key));
                // One row per non-empty key: with three keys this runs three inserts for the same
                // tag id.
                stmt.executeInsert();
            } else {
                LOGW(TAG, "insertTagLookup() : key is empty");
            }
        }
    }

    /**
     * Returns true only for a non-empty string whose every char passes Character.isDigit, which
     * also accepts non-ASCII decimal digits. For example, "123" gives true, "12a" returns false on
     * reaching 'a', and null or "" give false.
     */
    public static boolean isDigitsOnly(String key) {
        boolean res = false;
        if (!TextUtils.isEmpty(key)) {
            char[] array = key.toCharArray();
            for (char c : array) {
                if (!Character.isDigit(c)) {
                    return res;
                }
            }
            res = true;
        }
        return res;
    }

    public long getPubsubId(long pubsubLocalSqliteId) {
        LOGD(TAG, "getPubsubId() : " + pubsubLocalSqliteId);
        // Despite the parameter name, the value is matched against pubsub.server_id, and the local
        // _id is returned, or -1 when no row has that server id.
        if (mQueryPubsubId == null) {
            mQueryPubsubId = getReadableDatabase().compileStatement(
                    "SELECT _id FROM " + Tables.PUBSUB + " WHERE "
                            + "server_id=?");
        }

        mQueryPubsubId.bindLong(1, pubsubLocalSqliteId);
        long id = -1;
        try {
            // simpleQueryForLong reads the first column of the first result row and throws
            // SQLiteDoneException when there are no rows, which becomes the -1 result. When
            // several rows match, only the first row's value is returned.
            id = mQueryPubsubId.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            return id;
        }
        return id;
    }

    /**
     * query user id in sqlite, if it is not exists, return -1
     * 
     * @param userServiceId
     * @return -1 if it is not exists, others exists
     */
    public long getUserId(long userServiceId) {
        LOGD(TAG, "getUserId() : " + userServiceId);
        if (mQueryUserId == null) {
            mQueryUserId = getReadableDatabase().compileStatement(
                    "SELECT _id FROM " + Tables.USER + " WHERE "
                            + "server_id=?");
        }

        // The value is compared with user.server_id. The result is the local user._id that
        // profile, user_lookup and pubsub_user_relationship refer to.
        mQueryUserId.bindLong(1, userServiceId);
        long id = -1;
        try {
            id = mQueryUserId.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            return id;
        }
        return id;
    }

    public long getPubsubUserStatus(long pubsubId, long userId) {
        LOGD(TAG, "getPubsubUserStatus()");
        if (mQueryPubsubUserStatus == null) {
            mQueryPubsubUserStatus = getReadableDatabase().compileStatement(
                    "SELECT status FROM "
                            + Tables.PUBSUB_USER_RELATIONSHIP + " WHERE "
                            + "pubsub_id=? AND "
                            + "user_id=?");
        }

        // The pair selects one relationship row, and its status is returned; id holds that status,
        // not a row id, and stays -1 when no row links them.
        mQueryPubsubUserStatus.bindLong(1, pubsubId);
        mQueryPubsubUserStatus.bindLong(2, userId);
        long id = -1;
        try {
            id = mQueryPubsubUserStatus.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            return id;
        }

        return id;
    }

    public void increaseCommentCount(long pubsubLocalDatabaseId) {
        // The count is read and the new value written in two separate statements. If no pubsub has
        // this _id, getCommentCount gives -1, the update writes 0 to no row, and nothing changes.
        long current = getCommentCount(pubsubLocalDatabaseId);
        updateCommentCount(pubsubLocalDatabaseId, current + 1);
    }

    public void decreaseCommentCount(long pubsubLocalDatabaseId) {
        long current = getCommentCount(pubsubLocalDatabaseId);
        // The new value is stored exactly as computed, so a count of 0 becomes -1.
        updateCommentCount(pubsubLocalDatabaseId, current - 1);
    }

    /**
     * Overwrites comment_count with the given total rather than adjusting it in SQL, so callers
     * pass the already computed value.
     */
    private void updateCommentCount(long pubsubDatabaseId, long commentCount) {
        LOGD(TAG, "updateCommentCount() : " + pubsubDatabaseId + ", " + commentCount);
        if (mUpdateCommentCount == null) {
            mUpdateCommentCount = getWritableDatabase().compileStatement(
                    "UPDATE " + Tables.PUBSUB + " SET comment_count=? WHERE _id=?");
        }
        mUpdateCommentCount.bindLong(1, commentCount);
        mUpdateCommentCount.bindLong(2, pubsubDatabaseId);
        mUpdateCommentCount.execute();
    }

    /**
     * query tag id in sqlite , if it is not exists, return -1
     * 
     * @param path
     * @return -1 if it is not exists, others exist
     */
    public long getTagId(String path) {
        LOGD(TAG, "getTagId() : " + path);
        if (mQueryTagId == null) {
            mQueryTagId = getReadableDatabase().compileStatement(
                    "SELECT _id FROM " + Tables.TAGS + " WHERE path=?");
        }

        // SQLiteStatement.bindString rejects null, so a null path throws here; the private
        // bindString helper is the form that accepts null.
        mQueryTagId.bindString(1, path);
        long id = -1;
        try {
            id = mQueryTagId.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            return id;
        }
        return id;
    }

    /**
     * Gets the reference count of the specified tag.
     * 
     * @param tagId : the specified tag id.
     * @return reference count.
     */
    public long getReferenceCount(long tagId) {
        LOGD(TAG, "getReferenceCount() : tag id=" + tagId);
        if (mQueryReferenceCount == null) {
            mQueryReferenceCount = getReadableDatabase().compileStatement("SELECT "
                    + "ref_count FROM " + Tables.TAGS + " WHERE _id=?");
        }

        // Returns tags.ref_count, or -1 when no tag has that _id, so callers can tell a missing
        // tag apart from a stored count of 0.
        mQueryReferenceCount.bindLong(1, tagId);
        long id = -1;
        try {
            id = mQueryReferenceCount.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            return id;
        }
        return id;
    }

    /**
     * Gets the relationship id between specified tag and pubsub.
     * 
     * @param tagId : the specified tag id.
     * @param pubsubId : the specified pubsub id.
     * @return relationship id.
     */
    public long getRelationshipId(long tagId, long pubsubId) {
        LOGD(TAG, "getRelationshipId() : tag id=" + tagId + ", pubsub id=" + pubsubId);
        if (mQueryRelationshipId == null) {
            mQueryRelationshipId = getReadableDatabase().compileStatement(
                    "SELECT _id FROM "
                            + Tables.PUBSUB_TAG_RELATIONSHIP + " WHERE "
                            + "tag_id=? AND "
                            + "pubsub_id=?");
        }

        // Gives the pubsub_tag_relationship _id for the pair, or -1 when the tag is not linked to
        // that pubsub.
        mQueryRelationshipId.bindLong(1, tagId);
        mQueryRelationshipId.bindLong(2, pubsubId);
        long id = -1;
        try {
            id = mQueryRelationshipId.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            return id;
        }
        return id;
    }

    public long getCommentCount(long pubsubDatabaseId) {
        LOGD(TAG, "getCommentCount() : " + pubsubDatabaseId);
        if (mQueryCommentCount == null) {
            mQueryCommentCount = getReadableDatabase().compileStatement(
                    "SELECT comment_count FROM " + Tables.PUBSUB + " WHERE _id=?");
        }

        // Reads the stored pubsub.comment_count, not a count of comments rows; -1 means no pubsub
        // has this _id.
        mQueryCommentCount.bindLong(1, pubsubDatabaseId);
        long id = -1;
        try {
            id = mQueryCommentCount.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            return id;
        }
        return id;
    }

    public void deleteMediaByPubsubId(long pubsubLoocalDatabaseId) {
        LOGD(TAG, "deleteMediaByPubsubId() : " + pubsubLoocalDatabaseId);
        if (mDeleteMediaByPubsubId == null) {
            mDeleteMediaByPubsubId = getWritableDatabase().compileStatement(
                    "DELETE FROM " + Tables.MEDIA + " WHERE pubsub_id=?");
        }

        // Removes only the media rows of one pubsub; the pubsub row and its other dependents stay.
        mDeleteMediaByPubsubId.bindLong(1, pubsubLoocalDatabaseId);
        mDeleteMediaByPubsubId.execute();
    }

    public void deleteTagsByPubsubId(long pubsubLoocalDatabaseId) {
        LOGD(TAG, "deleteTagsByPubsubId() : " + pubsubLoocalDatabaseId);
        if (mDeleteTagsByPubsubId == null) {
            mDeleteTagsByPubsubId = getWritableDatabase().compileStatement(
                    "DELETE FROM " + Tables.PUBSUB_TAG_RELATIONSHIP + " WHERE "
                            + "pubsub_id=?");
        }

        // Removes the pubsub's tag relationship rows but not the tags themselves, so tags_lookup
        // rows and ref_count are left as they were.
        mDeleteTagsByPubsubId.bindLong(1, pubsubLoocalDatabaseId);
        mDeleteTagsByPubsubId.execute();
    }

    /**
     * Convert a mime-type into its integer database ID. A new mime-type will be added to the
     * database if one doesn't already exist.
     */
    public long getMimetypeId(String mimetype) {
        // A hit returns without touching the database. A miss goes through lookupMimeTypeId, which
        // finds or inserts the row and caches it, so the next call for the same string hits.
        if (mMimetypeCache.containsKey(mimetype)) {
            return mMimetypeCache.get(mimetype);
        }
        else {
            // Uses the writable database because a missing mimetype is inserted. A null mimetype
            // cannot be stored, since the mimetype column is NOT NULL.
            return lookupMimeTypeId(mimetype, getWritableDatabase());
        }
    }

    private void refreshDatabaseCaches(SQLiteDatabase db) {
        // Cached statements are closed, so each is compiled again on its first use after this
        // open.
        clearSqliteStatements();
        populateMimetypeCache(db);
    }

    private void populateMimetypeCache(SQLiteDatabase db) {
        // Entries from before this open are dropped, so every cached id has been read or written
        // through the current connection.
        mMimetypeCache.clear();
        // Seeds the cache using the db handed to onOpen rather than getWritableDatabase, since
        // calling that from inside onOpen would open recursively. On a newly created database this
        // inserts the row, which as the first row of an AUTOINCREMENT table gets _id 1.
        lookupMimeTypeId("vnd.nearby.cursor.item/geo", db);
    }

    private long lookupMimeTypeId(String mimetype, SQLiteDatabase db) {
        // A fresh query and insert pair is compiled on each call instead of being cached in
        // fields; the finally block closes both whether lookupAndCacheId returns or throws.
        SQLiteStatement mimetypeQuery = db.compileStatement(
                "SELECT _id" +
                        " FROM " + Tables.MIMETYPES +
                        " WHERE mimetype=?");
        SQLiteStatement mimetypeInsert = db.compileStatement(
                "INSERT INTO " + Tables.MIMETYPES + "("
                        + "mimetype)" +
                        " VALUES (?)");

        try {
            return lookupAndCacheId(mimetypeQuery, mimetypeInsert, mimetype, mMimetypeCache);
        }
        finally {
            mimetypeQuery.close();
            mimetypeInsert.close();
        }
    }

    /**
     * Finds the id of value with query, or inserts value with insert when the query has no row,
     * then records the id in cache. Example: an unknown mimetype makes simpleQueryForLong throw
     * SQLiteDoneException, executeInsert returns the new row id, say 2, and cache then maps that
     * mimetype to 2.
     */
    private long lookupAndCacheId(SQLiteStatement query, SQLiteStatement insert, String value,
            HashMap<String, Long> cache) {
        long id = -1;
        try {
            // Try finding record with this value
            DatabaseUtils.bindObjectToProgram(query, 1, value);
            id = query.simpleQueryForLong();
        }
        catch (SQLiteDoneException e) {
            // Nothing found, so try inserting new value
            DatabaseUtils.bindObjectToProgram(insert, 1, value);
            id = insert.executeInsert();
        }
        if (id != -1) {
            cache.put(value, id);
        }
        else {
            // An insert that reports -1 stored nothing, so the caller gets an exception instead of
            // a cached -1.
            throw new IllegalStateException("Couldn't find or create internal "
                    + "lookup table entry for value " + value);
        }
        return id;
    }

    private void bindString(SQLiteStatement stmt, int index, String value) {
        // Binds SQL NULL for a null value, because SQLiteStatement.bindString does not accept
        // null.
        if (value == null) {
            stmt.bindNull(index);
        }
        else {
            stmt.bindString(index, value);
        }
    }

    /**
     * Clears any cached sql statements.
     */
    private void clearSqliteStatements() {
        // Closes each of the eleven cached statement fields and sets it to null, so its method
        // sees null and recompiles on its next call.
        mQueryPubsubId = closeStatement(mQueryPubsubId);
        mDeleteTagsByPubsubId = closeStatement(mDeleteTagsByPubsubId);
        mDeleteMediaByPubsubId = closeStatement(mDeleteMediaByPubsubId);
        mQueryCommentCount = closeStatement(mQueryCommentCount);
        mUpdateCommentCount = closeStatement(mUpdateCommentCount);

        mQueryTagId = closeStatement(mQueryTagId);
        mQueryRelationshipId = closeStatement(mQueryRelationshipId);
        mQueryUserId = closeStatement(mQueryUserId);
        mQueryReferenceCount = closeStatement(mQueryReferenceCount);

        mTagLookupInsert = closeStatement(mTagLookupInsert);
        mQueryPubsubUserStatus = closeStatement(mQueryPubsubUserStatus);
    }

    /**
     * Returns null so that callers can close and clear a field in one assignment; a null statement
     * is skipped.
     */
    private static SQLiteStatement closeStatement(SQLiteStatement stmt) {
        if (stmt != null) {
            stmt.close();
        }
        return null;
    }
}
