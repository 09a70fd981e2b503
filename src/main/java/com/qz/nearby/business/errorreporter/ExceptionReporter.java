package com.qz.nearby.business.errorreporter;

import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.content.Context;
import android.util.Log;

import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.utils.TimeDateUtils;
import com.qz.nearby.business.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports an uncaught exception to the server (NearbyClient.crashReport, "/client/crash"), then
 * hands it on to the handler that was in place before, which ends the app as usual.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = makeLogTag(ExceptionReporter.class);

    /** How long a crashing app waits for the report to be sent. */
    private static final long REPORT_TIMEOUT_MS = 3000;

    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mPrevious;

    private ExceptionReporter(Context context, Thread.UncaughtExceptionHandler previous) {
        mContext = context;
        mPrevious = previous;
    }

    /**
     * Installs the reporter as the default handler. Registering again replaces the earlier
     * reporter instead of chaining a second one.
     */
    public static void register(Context context) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof ExceptionReporter) {
            previous = ((ExceptionReporter) previous).mPrevious;
        }
        Thread.setDefaultUncaughtExceptionHandler(
                new ExceptionReporter(context.getApplicationContext(), previous));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LOGE(TAG, "uncaught exception in thread " + thread.getName(), ex);
        try {
            report(thread, ex);
        } catch (Throwable t) {
            LOGE(TAG, "crash report failed", t);
        } finally {
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, ex);
            } else {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends the report from its own thread (the crash may be on the main thread, where network
     * access is not allowed) and waits for it at most REPORT_TIMEOUT_MS.
     */
    private void report(Thread thread, Throwable ex) throws JSONException, InterruptedException {
        JSONObject json = new JSONObject();
        json.put("thread", thread.getName());
        json.put("exception", Log.getStackTraceString(ex));
        json.put("deviceInfo", Utils.getDeviceInfo(mContext));
        json.put("time", TimeDateUtils.getLocalDateString());
        final String body = json.toString();

        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int code = NearbyApplication.sClient.crashReport(body);
                    LOGI(TAG, "crash reported, code=" + code);
                } catch (RuntimeException e) {
                    LOGE(TAG, "crash report not sent", e);
                }
            }
        }, "crash-report");
        sender.start();
        sender.join(REPORT_TIMEOUT_MS);
    }
}
