package com.qz.nearby.business.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Runs every insert, update and delete in a database transaction and notifies observers once
 * the transaction is committed. A batch runs in one transaction; it gives way to other threads
 * only at operations marked withYieldAllowed. The database helper is set by the subclass and can
 * change at run time (one database per account).
 */
public abstract class AbstractNearbyProvider extends ContentProvider {
    /** How long a yielding batch waits for the other thread before it goes on. */
    private static final long SLEEP_AFTER_YIELD_DELAY = 4000;

    private SQLiteOpenHelper mDbHelper;

    /** Set while a batch holds the transaction on this thread, so its operations join it. */
    private final ThreadLocal<Boolean> mInBatch = new ThreadLocal<Boolean>();

    @Override
    public boolean onCreate() {
        return true;
    }

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context, String databaseName);

    protected void setDatabaseHelper(SQLiteOpenHelper helper) {
        mDbHelper = helper;
    }

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    protected abstract void notifyChange();

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (inBatch()) {
            return insertInTransaction(uri, values);
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Uri result;
        db.beginTransaction();
        try {
            result = insertInTransaction(uri, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (result != null) {
            notifyChange();
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (inBatch()) {
            return updateInTransaction(uri, values, selection, selectionArgs);
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (inBatch()) {
            return deleteInTransaction(uri, selection, selectionArgs);
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /**
     * All operations commit together, or none does when one throws, except that a yield commits
     * the operations before it. Observers are notified after each commit.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        final int size = operations.size();
        ContentProviderResult[] results = new ContentProviderResult[size];
        mInBatch.set(Boolean.TRUE);
        db.beginTransaction();
        try {
            for (int i = 0; i < size; i++) {
                ContentProviderOperation operation = operations.get(i);
                if (i > 0 && operation.isYieldAllowed()) {
                    if (db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY)) {
                        notifyChange();
                    }
                }
                results[i] = operation.apply(this, results, i);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            mInBatch.remove();
        }
        notifyChange();
        return results;
    }

    private boolean inBatch() {
        return mInBatch.get() != null;
    }
}
