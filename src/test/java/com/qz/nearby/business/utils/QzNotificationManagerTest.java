/*
 * Pushes each of five task actions for both categories through NearbyReceiverTest.push and checks
 * which list the resulting notification opens. The check reads the "mode" extra of the last intent
 * saved in the notification's content PendingIntent.
 */
package com.qz.nearby.business.utils;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.qz.nearby.business.NearbyReceiverTest.push;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QzNotificationManagerTest {

    /** The list a task notification opens: tasks (category 1) 8..11, orders (category 2) 12..15. */
    @Test
    public void eachTaskActionOpensItsList() throws Exception {
        String[] actions = {"newtask", "closetask", "taketask", "confirmtask", "canceltask"};
        // Row is category minus one and column is the action's index; for example, category 2 with
        // "taketask" expects mode 12.
        int[][] modes = {{8, 10, 11, 9, 9}, {13, 15, 12, 14, 14}};
        long id = 100;
        for (int category = 1; category <= 2; category++) {
            for (int i = 0; i < actions.length; i++) {
                // ++id gives each of the ten pushes its own id, from 101 to 110.
                Notification n = push(actions[i], category, ++id);
                Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
                // The failure message names the action and category, and a missing extra reads as
                // 0, which matches no expected mode.
                assertEquals(actions[i] + "/" + category, modes[category - 1][i],
                        opens[opens.length - 1].getIntExtra("mode", 0));
            }
        }
    }
}
