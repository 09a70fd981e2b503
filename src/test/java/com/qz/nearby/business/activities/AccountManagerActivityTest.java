/*
 * Drives a password change end to end: a registered test user logs in, opens Settings and then the
 * account screen, fills the change-password dialog and confirms it. The test then checks the
 * success toast and that a fresh login with the new password succeeds. Screens are started through
 * LoginActivityTest.start, which records their controllers so the tear-down can destroy them.
 */
package com.qz.nearby.business.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.qz.nearby.business.R;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.qz.nearby.business.activities.LoginActivityTest.logIn;
import static com.qz.nearby.business.activities.LoginActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerActivityTest {

    /**
     * Destroys the screens this test started, so their receivers do not react to broadcasts sent
     * in later tests.
     */
    @After
    public void tearDown() {
        LoginActivityTest.closeAll();
    }

    @Test
    public void changePasswordFromSettingsThenLogInWithTheNewOne() throws Exception {
        ServerUsers erin = new ServerUsers("Erin");
        logIn(erin.account, erin.password);
        SettingActivity setting = start(SettingActivity.class, null);
        setting.findViewById(R.id.account).performClick();
        // The account screen is built from the intent the settings screen actually started, and
        // start asserts that this intent names AccountManagerActivity.
        AccountManagerActivity account = start(AccountManagerActivity.class,
                shadowOf(setting).getNextStartedActivity());

        account.findViewById(R.id.change_password).performClick();
        // The dialog fragment is added by a fragment transaction that only runs once the main
        // looper is idled, so the lookup by tag needs this step first.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) account.getSupportFragmentManager()
                .findFragmentByTag("find_passowrd")).getDialog();
        ((EditText) dialog.findViewById(R.id.old_password)).setText(erin.password);
        ((EditText) dialog.findViewById(R.id.new_password)).setText("changed7");
        ((EditText) dialog.findViewById(R.id.repeat_password)).setText("changed7");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Lets the services the confirmation started do their work before the toast and the new
        // login are checked.
        TestApp.runServices();

        assertEquals(account.getString(R.string.change_password_ok), ShadowToast.getTextOfLatestToast());
        // logIn goes through the login screen again, and isLogin being true on that screen shows
        // the new password was accepted.
        assertTrue(Utils.isLogin(logIn(erin.account, "changed7")));
    }
}
