/*
 * Checks that picking landscape in the general settings changes the orientation later screens
 * request. Settings starts in portrait, and the general-settings screen opens a screen-orientation
 * dialog whose second choice is clicked. A newly started Settings screen must then request
 * landscape, so the choice outlives the screen that made it.
 */
package com.qz.nearby.business.activities;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;

import com.qz.nearby.business.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.qz.nearby.business.activities.LoginActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonSettingActivityTest {

    @After
    public void tearDown() {
        LoginActivityTest.closeAll();
    }

    @Test
    public void landscapeChosenInGeneralSettingsTurnsTheScreens() {
        SettingActivity setting = start(SettingActivity.class, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, setting.getRequestedOrientation());
        setting.findViewById(R.id.common).performClick();
        CommonSettingActivity common = start(CommonSettingActivity.class,
                shadowOf(setting).getNextStartedActivity());

        common.findViewById(R.id.screen_orientation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment df = (DialogFragment) common.getSupportFragmentManager()
                .findFragmentByTag("screen_orientation");
        ((ViewGroup) df.getDialog().findViewById(R.id.panel)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A fresh Settings instance is started so the orientation is read again at creation.
        setting = start(SettingActivity.class, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, setting.getRequestedOrientation());
    }
}
