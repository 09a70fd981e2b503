/*
 * Collects ContentProviderOperations and applies them in one batch to the provider authority
 * com.qz.nearby.business, then empties the list so the object can be reused.
 */
package com.qz.nearby.business.engine;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Wrapper class that allows batch updates to the ContentProvider.
 */
public class SyncBatchOperation {
    private final ContentResolver mResolver;
    ArrayList<ContentProviderOperation> mOperations;

    public SyncBatchOperation(final ContentResolver resolver) {
        mResolver = resolver;
        mOperations = new ArrayList<ContentProviderOperation>();
    }

    public int size() {
        return mOperations.size();
    }

    public void add(final ContentProviderOperation cpo) {
        mOperations.add(cpo);
    }

    /**
     * Returns null when nothing was queued or when the batch throws; exceptions are only printed.
     */
    public ContentProviderResult[] execute() {
        ContentProviderResult[] results = null;
        
        final int size = mOperations.size();
        if (size == 0) {
            return results;
        }
        
        try {
            results = mResolver.applyBatch("com.qz.nearby.business", mOperations);
        } catch (final OperationApplicationException e1) {
            e1.printStackTrace();
        } catch (final RemoteException e2) {
            e2.printStackTrace();
        }
        
        // The list is cleared even after a failed batch, so failed operations are dropped rather
        // than kept for another try.
        mOperations.clear();
        
        return results;
    }
}
