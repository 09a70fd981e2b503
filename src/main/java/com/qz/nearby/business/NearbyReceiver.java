/*
 * Dispatches broadcasts delivered to the app. System connectivity and storage events and a custom
 * "alert" action go through the first if-chain. Push-service events from JPush go through a
 * second, independent chain. A connected network leads to FakeService.uploadPending, while low
 * storage and alerts both shrink the database through DbUtils. Custom push messages are parsed
 * with Gson into PushContent and handed to QzNotificationManager. Apart from the log tag the
 * receiver holds no state, so each broadcast is handled on its own.
 */
package com.qz.nearby.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.qz.nearby.business.data.PushContent;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.QzNotificationManager;
import com.qz.nearby.business.utils.TimeDateUtils;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGW;

/**
 * Receive Intents to the app.
 * <p/>
 * <h3>Supported intents, and actions</h3>
 * <ul> <li>{@link Intent#ACTION_DEVICE_STORAGE_LOW} -> {@link NearbyReceiver#onStorageLow(Context)}
 * </li> <li>{@link Intent#ACTION_DEVICE_STORAGE_OK} -> {@link NearbyReceiver#onStorageOk()} </li>
 * <li>"alert" -> {@link NearbyReceiver#onAlert(Context)}</li>
 * <p/>
 * </ul>
 */
public class NearbyReceiver extends BroadcastReceiver {
    /**
     * Tag derived from the class and used for every log line in this receiver.
     */
    private static final String TAG = LogUtils.makeLogTag(NearbyReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LOGD(TAG, "[Receive] onReceive - " + action);
        // Extras are read once here and used only by the JPush branches below, which take the
        // registration ID, message text, notification ID and extras from this bundle.
        Bundle bundle = intent.getExtras();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            LOGD(TAG, "onReceive() : connectivity change changed");
            onNetworkChanged(context);
        } else if (action.equals(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED)) {
            LOGD(TAG, "onReceive() : background data setting changed, do nothing");
        } else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
            LOGD(TAG, "onReceive() : device storage low");
            onStorageLow(context);
        } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
            LOGD(TAG, "onReceive() : device storage ok");
            onStorageOk();
        } else if (action.equals("alert")) {
            LOGD(TAG, "onReceive() : alert");
            onAlert(context);
        }
        // This second chain is tested after the first one, whatever the first one matched, so
        // every intent is checked against both sets of actions.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            LOGD(TAG, "onReceive() : JPUSH ACTION_REGISTRATION_ID : " + regId);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            LOGD(TAG, "onReceive() : JPUSH ACTION_MESSAGE_RECEIVED : " +
                    bundle.getString(JPushInterface.EXTRA_MESSAGE));
            // Custom messages carry app-defined JSON in EXTRA_MESSAGE. Only this path leads to a
            // notification being posted, through processCustomMessage.
            processCustomMessage(context, bundle);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            LOGD(TAG, "onReceive() : JPushInterface.ACTION_NOTIFICATION_RECEIVED ID: " +
                    notifactionId);
            processNotification(context, bundle);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            LOGD(TAG, "onReceive() : JPushInterface.ACTION_NOTIFICATION_OPENED");
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            LOGD(TAG, "onReceive() : JPushInterface.ACTION_RICHPUSH_CALLBACK: " +
                    bundle.getString(JPushInterface.EXTRA_EXTRA));
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // Defaults to false when the extra is missing.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE,
                    false);
            LOGW(TAG, "onReceive() : " + intent.getAction() + " connected state change to " +
                    connected);
        } else {
            LOGE(TAG, "onReceive() : unknown action=" + action);
        }
    }

    /**
     * Maps the active network to a NetworkInfo.State and acts only on CONNECTED, where pending
     * uploads are started through FakeService.uploadPending.
     */
    private void onNetworkChanged(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state;
        NetworkInfo networkInfo =
                connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active. Treating that as UNKNOWN
        // sends it to the default branch, so nothing is uploaded.
        if (networkInfo == null) {
            state = NetworkInfo.State.UNKNOWN;
        } else {
            state = networkInfo.getState();
        }
        switch (state) {
            case CONNECTED:
                LOGD(TAG, "connected");
                FakeService.uploadPending(context);
                break;
            case DISCONNECTED:
                LOGD(TAG, "disconnected");
                break;
            default:
                break;
        }
    }

    /**
     * Low storage and the "alert" action take the same step, DbUtils.shrinkDatabase on the content
     * resolver with 256. Changing one call without the other makes the two paths diverge.
     */
    private void onStorageLow(Context context) {
        LOGD(TAG, "onStorageLow()");
        DbUtils.shrinkDatabase(context.getContentResolver(), 256);
    }

    /**
     * Recovery from low storage needs no work, so this method only logs.
     */
    private void onStorageOk() {
        LOGD(TAG, "onStorageOk()");
    }

    private void onAlert(Context context) {
        LOGD(TAG, "onAlert() : " + TimeDateUtils.getLocalDateString(System.currentTimeMillis()));
        DbUtils.shrinkDatabase(context.getContentResolver(), 256);
    }

    /**
     * Reads the title, extras JSON and alert text of a received notification and only logs them.
     * Nothing is stored or shown here.
     */
    private void processNotification(Context context, Bundle bundle) {
        String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
        LOGD(TAG, " title : " + title);
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        LOGD(TAG, "extras : " + extras);
        String message = bundle.getString(JPushInterface.EXTRA_ALERT);
        LOGD(TAG, "message : " + message);
    }

    /**
     * Parses the message body as JSON into PushContent. Gson returns null for a null or empty
     * message, so nothing is shown then. Malformed JSON is logged and nothing is shown.
     */
    private void processCustomMessage(Context context, Bundle bundle) {
        String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        LOGD(TAG, "processCustomMessage() : message=" + message);
        LOGD(TAG, "processCustomMessage() : extras=" + extras);
        Gson gson = new Gson();
        PushContent pushContent;
        try {
            // Gson maps JSON fields onto PushContent by field name. Fields absent from the message
            // keep their Java defaults.
            pushContent = gson.fromJson(message, PushContent.class);
        } catch (JsonParseException e) {
            LOGE(TAG, "processCustomMessage() : cannot parse message : " + e);
            return;
        }
        LOGD(TAG, "processCustomMessage() : push content=" + pushContent);
        if (pushContent != null) {
            QzNotificationManager.getInstance().notifyMessage(pushContent);
        }
    }
}
