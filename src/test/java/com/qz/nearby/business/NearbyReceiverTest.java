/*
 * Robolectric tests of the app's broadcast handling. A JPush custom message must end as a
 * notification whose tap opens PubsubActivity on the right post, and a connectivity change must
 * start the pending-upload service. push builds the SDK's JSON payload and then waits, through
 * TestApp.waitFor, for the notification whose id is the post id.
 */
package com.qz.nearby.business;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.qz.nearby.business.activities.PubsubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyReceiverTest {

    @Test
    public void pushForANewTaskBecomesANotificationOpeningTheTaskList() throws Exception {
        // A newtask message in category 1; the payload's displayName should lead the notification
        // text.
        Notification n = push("newtask", 1, 4242);

        assertTrue(shadowOf(n).getContentText().toString().startsWith("Hank"));
        // The PendingIntent may hold a stack of intents; the last one is the screen shown on top.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        Intent list = opens[opens.length - 1];
        assertEquals(PubsubActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(8, list.getIntExtra("mode", 0));
        assertEquals(4242, list.getLongExtra("pubsub_server_id", 0));

        // a second task's notification leaves the first one opening its own task
        push("newtask", 1, 4343);
        // Each post gets its own PendingIntent. If the second notification had updated a shared
        // one, this would read 4343.
        opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(4242, opens[opens.length - 1].getLongExtra("pubsub_server_id", 0));
    }

    @Test
    public void networkComingUpUploadsWhatIsPending() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // started service is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.qz.nearby.action.UPLOAD_PENDING", sync.getAction());
    }

    /** Delivers a JPush custom message as the SDK does and waits for its notification. */
    public static Notification push(String action, int category, long pubsubId) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The payload has action and category at the top level, with the post id and the user
        // fields under content.
        String json = "{\"action\":\"" + action + "\",\"category\":" + category + ",\"content\":"
                + "{\"pubsubid\":" + pubsubId + ",\"userid\":7,\"displayName\":\"Hank\","
                + "\"publisher\":\"Ivy\"}}";
        ctx.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_MESSAGE, json));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reply may come through background work, so the main looper is idled until the
        // notification appears or a minute passes.
        TestApp.waitFor(() -> shadowOf(nm).getNotification((int) pubsubId) != null);
        return shadowOf(nm).getNotification((int) pubsubId);
    }
}
