package com.qz.nearby.business.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Writes the rows of the data table for one mimetype. The cursors handed to update and delete
 * come from the data_all view with the columns of {@link DataUpdateQuery} and
 * {@link DataDeleteQuery}.
 */
public abstract class DataRowHandler {

    public interface DataUpdateQuery {
        String[] COLUMNS = { "_id", "parent_id", "mimetype" };
    }

    public interface DataDeleteQuery {
        String[] COLUMNS = { "_id", "mimetype", "parent_id" };
    }

    protected final NearbyDatabaseHelper mDbHelper;

    protected DataRowHandler(NearbyDatabaseHelper dbHelper) {
        mDbHelper = dbHelper;
    }

    /**
     * The values already hold parent_id and mimetype_id. Returns the new row id, -1 on failure.
     */
    public long insert(SQLiteDatabase db, ContentValues values) {
        return db.insert("data", null, values);
    }

    /**
     * Updates the row the cursor is on (column 0 is its _id).
     */
    public boolean update(SQLiteDatabase db, ContentValues values, Cursor c) {
        return db.update("data", values, "_id=?", new String[] { c.getString(0) }) > 0;
    }

    /**
     * Deletes the row the cursor is on (column 0 is its _id) and returns the number removed.
     */
    public int delete(SQLiteDatabase db, Cursor c) {
        return db.delete("data", "_id=?", new String[] { c.getString(0) });
    }
}
