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
    private static Object sServerTest;

    /**
     * The stand-in on the port of the app's api_host setting: a fresh one for each test (each test
     * has its own Application), the same one for every call within a test.
     */
    public static synchronized NearbyServer server() {
        if (sServerTest != RuntimeEnvironment.getApplication()) {
            if (sServer != null) {
                sServer.stop();
            }
            String host = RuntimeEnvironment.getApplication().getString(R.string.api_host);
            sServer = NearbyServer.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
            sServerTest = RuntimeEnvironment.getApplication();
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
