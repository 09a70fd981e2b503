package com.qz.nearby.business;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import nearbyserver.NearbyServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the REST server's stand-in on the port the app's setting names, and the app's started services run. */
public final class TestApp {
    private static NearbyServer sServer;

    /** Starts the stand-in once per test JVM, on the port of the app's api_host setting. */
    public static synchronized NearbyServer server() {
        if (sServer == null) {
            String host = RuntimeEnvironment.getApplication().getString(R.string.api_host);
            sServer = NearbyServer.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
        }
        return sServer;
    }

    /** Runs every IntentService the app has started (as its worker thread would), then idles the main looper. */
    public static void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                IntentService service = (IntentService) Robolectric.buildService(
                        cls.asSubclass(IntentService.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
