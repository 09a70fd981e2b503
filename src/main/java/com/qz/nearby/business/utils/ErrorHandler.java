package com.qz.nearby.business.utils;

import static com.qz.nearby.business.utils.LogUtils.LOGW;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.qz.nearby.business.R;
import com.qz.nearby.business.engine.ServiceError;

/**
 * Tells the user why a request failed, with a toast.
 */
public class ErrorHandler {
    private static final String TAG = makeLogTag(ErrorHandler.class);

    /** Offline, or the connection to the server failed. */
    private static final int ERROR_CONNECTION = 9000001;
    /** The request data could not be built. */
    private static final int ERROR_DATA = 9000002;
    /** Anything else that went wrong inside the app, e.g. a reply it could not use. */
    private static final int ERROR_INTERNAL = 9000004;

    private static final int HTTP_UNAUTHORIZED = 401;

    private ErrorHandler() {
    }

    /**
     * Shows the error carried by a failed SyncEngineService broadcast.
     */
    public static void showError(Context ctx, Intent intent) {
        ServiceError error = new ServiceError();
        error.httpCode = intent.getIntExtra("com.qz.nearby.engine.sync.ERROR_HTTP_CODE", 0);
        error.nearbyCode = intent.getIntExtra("com.qz.nearby.engine.sync.ERROR_NEARBY_CODE", 0);
        error.message = intent.getStringExtra("com.qz.nearby.engine.sync.ERROR_MESSAGE");
        error.description = intent.getStringExtra("com.qz.nearby.engine.sync.ERROR_DESCRIPTION");
        showError(ctx, error);
    }

    public static void showError(Context ctx, ServiceError error) {
        LOGW(TAG, "showError() : " + error);
        String text;
        if (error.nearbyCode == ERROR_CONNECTION) {
            text = ctx.getString(R.string.internal_error_connection);
        } else if (error.nearbyCode == ERROR_DATA) {
            text = ctx.getString(R.string.internal_error_data);
        } else if (error.nearbyCode == ERROR_INTERNAL) {
            text = ctx.getString(R.string.internal_error_internal);
        } else if (error.httpCode == HTTP_UNAUTHORIZED) {
            text = ctx.getString(R.string.error_unauthorized);
        } else {
            String message = !TextUtils.isEmpty(error.message) ? error.message
                    : Utils.emptyIfNull(error.description);
            int code = error.nearbyCode > 0 ? error.nearbyCode : error.httpCode;
            text = ctx.getString(R.string.error_server, code, message);
        }
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }
}
