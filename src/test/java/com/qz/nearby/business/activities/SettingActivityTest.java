/*
 * A Robolectric test of logging out from the settings screen: after Quit and one run of the queued
 * services, the screen finishes, login is cleared and the access token is the empty string. A
 * settings screen opened afterwards has both its quit and account rows disabled.
 */
package com.qz.nearby.business.activities;

import com.qz.nearby.business.R;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.qz.nearby.business.activities.LoginActivityTest.start;
import static com.qz.nearby.business.activities.LoginActivityTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @After
    public void tearDown() {
        LoginActivityTest.closeAll();
    }

    @Test
    public void logOutFromSettings() throws Exception {
        ServerUsers fay = new ServerUsers("Fay");
        // The test starts logged in as Fay; logIn's result is what Utils.isLogin checks.
        assertTrue(Utils.isLogin(logIn(fay.account, fay.password)));
        SettingActivity setting = start(SettingActivity.class, null);

        setting.findViewById(R.id.quit).performClick();
        // Quit queues work for a service; running it here completes the log-out before the checks.
        TestApp.runServices();

        assertTrue(setting.isFinishing());
        assertFalse(Utils.isLogin(setting));
        // The token is reset to the empty string rather than removed.
        assertEquals("", PreUtils.getAccessToken(setting));
        // logged out, the settings screen offers neither log-out nor the account row
        setting = start(SettingActivity.class, null);
        assertFalse(setting.findViewById(R.id.quit).isEnabled());
        assertFalse(setting.findViewById(R.id.account).isEnabled());
    }
}
