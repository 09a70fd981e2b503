/*
 * Runs sync requests end to end: a FakeService call queues a request and returns its request id,
 * and TestApp.runServices runs it against the test server. The results are stored in
 * NearbyProvider and a reply is broadcast carrying that id. listen() records every reply in
 * mReplies before each test, reply() finds one by request id, and nearbyIds() reads which posts
 * carry the nearby mark. The tests check the reply extras, how full refresh, load more and
 * since_id refreshes change the marks, one database per account, and a failed request beside a
 * successful one.
 */
package com.qz.nearby.business.engine;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.fragments.MeFragmentTest;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.DbUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sync jobs (FakeService -> SyncEngineService -> server stand-in -> NearbyProvider + reply broadcast). */
@RunWith(RobolectricTestRunner.class)
public class SyncEngineServiceTest {
    /**
     * Common prefix of the broadcast action and of the status, key and error extras in each reply.
     */
    private static final String SYNC = "com.qz.nearby.engine.sync.";
    /**
     * Every reply in arrival order; reply() returns the first one with a matching request id.
     */
    private final List<Intent> mReplies = new ArrayList<Intent>();
    private Application mApp;

    @Before
    public void listen() {
        mApp = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mReplies.add(intent);
            }
        }, new IntentFilter(SYNC + "BROADCAST"));
    }

    @Test
    public void nearbyRequestStoresPostsAndReplies() throws Exception {
        ServerUsers bob = new ServerUsers("Bob");
        long first = bob.post("lunch at noon");
        long second = bob.post("tea at four");

        // With since and max both 0, the reply reports the two posts found, since_id as the newest
        // (second) and max_id as the oldest (first), and echoes refresh mode 1.
        Intent reply = reply(nearby(0, 0, 0, 1));
        assertEquals("service_status_ok", reply.getStringExtra(SYNC + "STATUS"));
        assertEquals("pubsub", reply.getStringExtra(SYNC + "KEY"));
        assertEquals("com.qz.nearby.action.GET_PUBSUB", reply.getStringExtra(SYNC + "ACTION_KEY"));
        assertEquals(1, reply.getIntExtra("refresh_mode", 0));
        assertEquals(2, reply.getIntExtra("count", 0));
        assertEquals(second, reply.getLongExtra("since_id", 0));
        assertEquals(first, reply.getLongExtra("max_id", 0));

        // Newest first, so the first row is the second post; the summary is trimmed before
        // comparing.
        Cursor c = resolver().query(Columns.PubsubColumns.CONTENT_URI,
                new String[] {"server_id", "summary", "user_server_id"}, "nearby=1", null, "server_id DESC");
        assertTrue(c.moveToFirst());
        assertEquals(second, c.getLong(0));
        assertEquals("tea at four", c.getString(1).trim());
        assertEquals(bob.id, c.getLong(2));
        c.close();
        // Storing posts also stores their author's user row, looked up here by Bob's server id.
        c = resolver().query(Columns.UserColumns.CONTENT_URI, new String[] {"display_name"},
                "server_id=?", new String[] {String.valueOf(bob.id)}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Bob", c.getString(0));
        c.close();
    }

    @Test
    public void fullRefreshReplacesTheNearbyMarksWhileLoadMoreAndSinceIdAdd() throws Exception {
        ServerUsers bob = new ServerUsers("Bob");
        long p1 = bob.post("one");
        long p2 = bob.post("two");
        long p3 = bob.post("three");
        // With a count of 2, a full refresh returns the two newest posts, p3 and p2.
        nearby(0, 0, 2, 1);
        assertEquals(asList(p3, p2), nearbyIds());
        // load more: the page below the oldest one shown is added
        assertEquals(p1, reply(nearby(0, p2 - 1, 2, 2)).getLongExtra("max_id", 0));
        assertEquals(asList(p3, p2, p1), nearbyIds());
        // a full refresh (no since_id) leaves the mark only on what the server returns now
        nearby(0, 0, 2, 1);
        assertEquals(asList(p3, p2), nearbyIds());
        // a refresh from since_id adds the newer posts and clears nothing
        long p4 = bob.post("four");
        // since = p3 fetches only p4, and p3 and p2 keep their marks.
        nearby(p3, 0, 2, 1);
        assertEquals(asList(p4, p3, p2), nearbyIds());
    }

    @Test
    public void eachAccountKeepsItsOwnDatabase() throws Exception {
        ServerUsers alice = MeFragmentTest.loggedIn("Alice");
        long post = new ServerUsers("Bob").post("synced by Alice");
        // Alice's sync stores Bob's post in the database in use while she is logged in.
        nearby(0, 0, 0, 1);
        assertEquals(asList(post), nearbyIds());

        FakeService.logout(mApp);
        TestApp.runServices();
        // After logout nothing is marked, Carol starts empty, and logging Alice back in shows her
        // post again.
        assertEquals(asList(), nearbyIds());
        MeFragmentTest.loggedIn("Carol");
        assertEquals(asList(), nearbyIds());
        FakeService.login(mApp, alice.account, alice.password);
        TestApp.runServices();
        assertEquals(asList(post), nearbyIds());

        // an account whose id ends with Alice's has a database of its own, and back to Alice's
        DbUtils.login(resolver(), Long.parseLong("1" + alice.id));
        assertEquals(asList(), nearbyIds());
        DbUtils.login(resolver(), alice.id);
        assertEquals(asList(post), nearbyIds());
    }

    /** Requests queued together run in one service, as the IntentService runs its queue. */
    @Test
    public void unauthorizedAnswerFailsItsReplyOnly() throws Exception {
        TestApp.server();
        // nobody logged in: the server answers 401
        long favourites = FakeService.getFavorites(mApp, 0, 0, 0, 1);
        // nothing posted anywhere: an empty answer
        long nearby = FakeService.getPubsub(mApp, 0, 0, 0, 22.53, 113.93, 1);
        // The service is built directly and fed every started service intent in order, so both
        // requests run on one instance; idling the main looper then delivers the local broadcasts,
        // which are posted to the main thread.
        SyncEngineService service = Robolectric.buildService(SyncEngineService.class).create().get();
        Intent request;
        while ((request = shadowOf(mApp).getNextStartedService()) != null) {
            service.onHandleIntent(request);
        }
        shadowOf(Looper.getMainLooper()).idle();

        Intent failed = reply(favourites);
        assertEquals("service_status_failed", failed.getStringExtra(SYNC + "STATUS"));
        assertEquals("com.qz.nearby.action.GET_FAVORITES", failed.getStringExtra(SYNC + "ACTION_KEY"));
        // A failed reply carries the HTTP code, the server's own error code and its message; the
        // nearby request in the same queue still succeeds.
        assertEquals(401, failed.getIntExtra(SYNC + "ERROR_HTTP_CODE", 0));
        assertEquals(40102, failed.getIntExtra(SYNC + "ERROR_NEARBY_CODE", 0));
        assertEquals("unauthorized", failed.getStringExtra(SYNC + "ERROR_MESSAGE"));
        assertEquals("service_status_ok", reply(nearby).getStringExtra(SYNC + "STATUS"));
    }

    /** The nearby request of the app at ServerUsers' place, run; returns its request id. */
    private long nearby(long since, long max, long count, int refreshMode) throws Exception {
        // The request id is returned so that the caller can find the matching reply with reply().
        long id = FakeService.getPubsub(mApp, since, max, count, 22.53, 113.93, refreshMode);
        TestApp.runServices();
        return id;
    }

    /**
     * A linear scan; a missing reply fails the test with an AssertionError naming the request id.
     */
    private Intent reply(long requestId) {
        for (Intent reply : mReplies) {
            if (reply.getLongExtra("request_id", 0) == requestId) {
                return reply;
            }
        }
        throw new AssertionError("no reply to request " + requestId);
    }

    /** Server ids of the posts marked nearby, newest first. */
    private List<Long> nearbyIds() {
        // moveToNext starts before the first row, so each row is read once and an empty result
        // gives an empty list.
        List<Long> ids = new ArrayList<Long>();
        Cursor c = resolver().query(Columns.PubsubColumns.CONTENT_URI, new String[] {"server_id"},
                "nearby=1", null, "server_id DESC");
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    private ContentResolver resolver() {
        return mApp.getContentResolver();
    }
}
