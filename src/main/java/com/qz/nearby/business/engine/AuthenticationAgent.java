/*
 * Wraps the client's login, logout and password-change calls so that callers get a plain return
 * value, with any failure recorded in the inherited ServiceError instead of thrown. Each method
 * first calls networkAvaiable(), which records code 9000001 and makes the method return its
 * failure value without touching the client. Client failures become error state: a NearbyException
 * is copied whole, an OAuthConnectionException sets 9000001 and an IllegalStateException sets
 * 9000004. Callers check hasError() or getError() after a call to tell a failure from an empty or
 * -1 result.
 */
package com.qz.nearby.business.engine;

import android.content.Context;

import com.qz.nearby.api.NearbyClient;
import com.qz.nearby.api.exceptions.NearbyException;
import com.qz.nearby.business.utils.LogUtils;

import org.scribe.exceptions.OAuthConnectionException;
import org.scribe.model.Token;

public class AuthenticationAgent extends BaseAgent {
	private final static String TAG = LogUtils.makeLogTag(AuthenticationAgent.class);
	
	public AuthenticationAgent(Context context, NearbyClient client) {
        super(context, client);
    }
	
    public String login(String userName, String password) {
        LogUtils.LOGD(TAG, "login()");
        
        // An empty string is the failure value, so a failed login looks like an empty token unless
        // hasError() is checked.
        String user = "";
        
        if (!networkAvaiable()) {
            return user;
        }
        
        try {
            Token token = getClient().basicAuth(userName, password);
            // The token string itself is returned as the user value.
            user = token.getToken();
        } catch (final NearbyException nearbyException) {
            setError(nearbyException);
        } catch (OAuthConnectionException e) {
            setErrorCode(9000001);
        } catch (IllegalStateException ex) {
            setErrorCode(9000004);
        }

        return user;
    }
    
    public int logout() {
        LogUtils.LOGD(TAG, "logout()");
        
        int logout = -1;
        if (!networkAvaiable()) {
            return logout;
        }
        
        try {
            logout = getClient().logout();
            // Only a zero result clears the client's stored token; any other value leaves the
            // token in place.
            if (logout == 0) {
                getClient().setToken(null);
            }
        } catch (final NearbyException nearbyException) {
            setError(nearbyException);
        } catch (OAuthConnectionException e) {
            setErrorCode(9000001);
        } catch (IllegalStateException ex) {
            setErrorCode(9000004);
        }

        return logout;
    }
    
    public int changePassword(final String password) {
        int result = -1;
        if (!networkAvaiable()) {
            return result;
        }
        
        try {
            result = getClient().changePassword(password);
        } catch (final NearbyException nearbyException) {
            setError(nearbyException);
        } catch (OAuthConnectionException e) {
            setErrorCode(9000001);
        } catch (IllegalStateException ex) {
            setErrorCode(9000004);
        }

        return result;
    }
    
    /**
     * Drops the client's token locally, with no network check or request.
     */
    public void clearToken() {
        getClient().setToken(null);
    }
}
