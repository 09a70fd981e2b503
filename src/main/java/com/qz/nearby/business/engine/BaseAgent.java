package com.qz.nearby.business.engine;

import android.content.Context;

import com.qz.nearby.api.NearbyClient;
import com.qz.nearby.api.exceptions.NearbyException;
import com.qz.nearby.business.utils.Utils;

/**
 * Holds one ServiceError per agent. Nothing here resets it, so hasError() still reports an earlier
 * failure after a later call succeeds; SyncEngineService therefore makes its agents anew for each
 * request.
 */
public class BaseAgent {
    private Context mContext;
    private NearbyClient mClient;
    private ServiceError mError;
    
    public BaseAgent(Context context, NearbyClient client) {
        mContext = context;
        mClient = client;
        mError = new ServiceError();
	}
    
    public boolean hasError() {
        return mError.hasError();
    }
    
    /**
     * @return the mContext
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * @return the mClient
     */
    public NearbyClient getClient() {
        return mClient;
    }
    
    public ServiceError getError() {
        return mError;
    }
    
    /**
     * Changes only nearbyCode, so httpCode and message from an earlier setError() stay.
     */
    protected void setErrorCode(int nearbyErrorCode) {
        mError.nearbyCode = nearbyErrorCode;
    }
    
    /**
     * Replaces the whole error object.
     */
    protected void setError(final NearbyException exception) {
        mError = ServiceError.createFromException(exception);
    }
    
    /**
     * Records 9000001 and returns false when offline, so callers can return before any request.
     */
    protected boolean networkAvaiable() {
        boolean ok = true;
        if (!Utils.isNetworkAvailable(getContext())) {
            this.setErrorCode(9000001);
            ok = false;
        }
        
        return ok;
    }
}
