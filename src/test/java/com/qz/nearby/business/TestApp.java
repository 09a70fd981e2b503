package com.qz.nearby.business;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import nearbyserver.NearbyServer;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qz.nearby.business.data.SelectedGoods;
import com.qz.nearby.business.provider.NearbyDatabaseHelper;
import com.qz.nearby.business.utils.DataCache;
import com.qz.nearby.business.utils.Installation;
import com.qz.nearby.business.utils.QzNotificationManager;
import com.qz.nearby.business.utils.SuperMarketManager;
import com.qz.nearby.business.utils.TagCache;
import com.qz.nearby.business.utils.UserCache;
import com.qz.nearby.business.utils.VersionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the REST server's stand-in on the port the app's setting names, and the app's started services run.
 * Robolectric calls it (listed in META-INF/services) before each test's Application is made, to drop the
 * app's process-wide singletons, which would otherwise carry one test's app, database and screens into the next.
 */
public final class TestApp implements TestEnvironmentLifecyclePlugin {
    private static NearbyServer sServer;

    /**
     * The stand-in on the port of the app's api_host setting: a fresh one for each test (the last
     * test's one is stopped before this test's app starts), the same one for every call within a test.
     */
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

    /**
     * Idles the main looper until cond holds (replies of background threads arrive through it); fails after
     * a generous minute.
     */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + cond);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Idles the main looper until it and the AsyncTask and loader threads have nothing left to run, so every
     * load started so far has delivered.
     */
    public static void settle() throws Exception {
        Field f = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        f.setAccessible(true);
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) f.get(null);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        long end = System.currentTimeMillis() + 60000;
        while (quiet < 3) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("background work still running");
            }
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty()
                    || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    /** Before each test: the app's singletons of the last test go, so this test's app makes its own. */
    @Override
    public void onSetupApplicationState() {
        stopServer();
        try {
            NearbyDatabaseHelper db = (NearbyDatabaseHelper) take(NearbyDatabaseHelper.class, "sSingleton");
            if (db != null) {
                db.release();
            }
            QzNotificationManager notifications = (QzNotificationManager) take(QzNotificationManager.class, "sInstance");
            if (notifications != null) {
                ((HandlerThread) field(QzNotificationManager.class, "mHandleThread").get(notifications)).quit();
            }
            take(VersionManager.class, "sInstance");
            take(SuperMarketManager.class, "sInstance");
            take(SelectedGoods.class, "sInstance");
            take(Installation.class, "sId");
            take(LocalBroadcastManager.class, "mInstance");
            for (Class<?> cache : new Class<?>[] {DataCache.class, UserCache.class, TagCache.class}) {
                ((Collection<?>) field(cache, "sListeners").get(null)).clear();
            }
            if (ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().destroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the last test's server, so that this test's app never reaches it. */
    private static synchronized void stopServer() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /** Clears a static field; returns what it held. */
    private static Object take(Class<?> cls, String name) throws ReflectiveOperationException {
        Field f = field(cls, name);
        Object old = f.get(null);
        f.set(null, null);
        return old;
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
