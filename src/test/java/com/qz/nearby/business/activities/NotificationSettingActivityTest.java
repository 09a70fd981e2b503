/*
 * Sets notification preferences through the screen's switches and then checks a pushed
 * notification. With do-not-disturb turned off, sound off and vibration on, the notification built
 * for a push must carry only the vibrate default. The switches share one id inside each row, so
 * each is looked up within its row first.
 */
package com.qz.nearby.business.activities;

import android.app.Notification;
import android.view.View;
import android.widget.Switch;

import com.qz.nearby.business.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.qz.nearby.business.NearbyReceiverTest.push;
import static com.qz.nearby.business.activities.LoginActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingActivityTest {

    @After
    public void tearDown() {
        LoginActivityTest.closeAll();
    }

    @Test
    public void soundSwitchedOffNotifiesWithVibrationOnly() throws Exception {
        // do-not-disturb starts switched on
        SettingActivity setting = start(SettingActivity.class, null);
        setting.findViewById(R.id.notification).performClick();
        NotificationSettingActivity screen = start(NotificationSettingActivity.class,
                shadowOf(setting).getNextStartedActivity());
        assertEquals(screen.getString(R.string.notification_setting), screen.getSupportActionBar().getTitle());
        assertEquals(View.GONE, screen.findViewById(R.id.do_not_disturb_start).findViewById(R.id.new_info).getVisibility());
        Switch sound = (Switch) screen.findViewById(R.id.notification_sound)
                .findViewById(R.id.setting_switcher);
        Switch vibrate = (Switch) screen.findViewById(R.id.notification_vibrate)
                .findViewById(R.id.setting_switcher);
        // Clicking the switch turns do-not-disturb off, after which its detail row must be hidden.
        screen.findViewById(R.id.notification_do_not_disturb).findViewById(R.id.setting_switcher)
                .performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.do_not_disturb_detail).getVisibility());
        sound.setChecked(false);
        vibrate.setChecked(true);

        // push is taken from NearbyReceiverTest, and its arguments are passed as they stand.
        Notification n = push("newtask", 1, 31);
        // defaults equal to DEFAULT_VIBRATE alone means the sound flag was not set.
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
    }
}
