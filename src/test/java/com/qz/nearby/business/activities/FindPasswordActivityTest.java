/*
 * Covers password recovery from the login screen. The user opens find-password and waits for the
 * captcha picture. The user types the phone and the captcha, read from the server for the screen's
 * key, and confirms the dialog. Next the user enters the SMS code the server recorded for that
 * phone, sets a new password, confirms again and finally logs in with it. A second test recreates
 * the new-password screen while its quit question is up, and checks that the restored dialog keeps
 * its message and still finishes the screen when confirmed.
 */
package com.qz.nearby.business.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.qz.nearby.business.activities.LoginActivityTest.captchaOf;
import static com.qz.nearby.business.activities.LoginActivityTest.confirm;
import static com.qz.nearby.business.activities.LoginActivityTest.logIn;
import static com.qz.nearby.business.activities.LoginActivityTest.start;
import static com.qz.nearby.business.activities.LoginActivityTest.type;
import static com.qz.nearby.business.activities.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordActivityTest {

    @After
    public void tearDown() {
        LoginActivityTest.closeAll();
    }

    @Test
    public void resetThePasswordBySmsCodeThenLogInWithIt() throws Exception {
        ServerUsers dave = new ServerUsers("Dave");
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.forget_password).performClick();
        final FindPasswordActivity find = start(FindPasswordActivity.class,
                shadowOf(login).getNextStartedActivity());

        // The captcha key is only known once the picture has loaded, so captchaOf must wait for
        // it.
        waitFor(() -> ((ImageView) find.findViewById(R.id.image_verification)).getDrawable() != null);
        type(find, R.id.phone, dave.account);
        type(find, R.id.captcha, captchaOf(find));
        find.findViewById(R.id.next).performClick();
        confirm(find, "find_password");
        // The find screen finishes once the server answers, and only then is the code screen's
        // intent queued.
        waitFor(find::isFinishing);

        RegisterCodeActivity code = start(RegisterCodeActivity.class,
                shadowOf(find).getNextStartedActivity());
        // The code is the one the server recorded as sent to that number, as the user would read
        // it in the SMS.
        type(code, R.id.captcha, TestApp.server().sentCode(dave.account));
        code.findViewById(R.id.done).performClick();

        final FindPasswordDoneActivity done = start(FindPasswordDoneActivity.class,
                shadowOf(code).getNextStartedActivity());
        type(done, R.id.password, "newpass9");
        done.findViewById(R.id.ok).performClick();
        // The confirmation dialog appears only after the reset request answers, so the test waits
        // for the fragment before pressing its button.
        waitFor(() -> done.getSupportFragmentManager().findFragmentByTag("find_password") != null);
        confirm(done, "find_password");
        assertTrue(done.isFinishing());

        assertTrue(Utils.isLogin(logIn(dave.account, "newpass9")));
    }

    @Test
    public void theQuitQuestionKeepsItsTextAndAnswerAcrossARotation() throws Exception {
        // The screen is opened directly with the extras it reads, so no earlier steps are needed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindPasswordDoneActivity.class)
                .putExtra("captcha", "123456").putExtra("cookie", "c=1");
        ActivityController<FindPasswordDoneActivity> c =
                Robolectric.buildActivity(FindPasswordDoneActivity.class, intent).setup();
        // Back shows the quit question instead of closing the screen.
        c.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate goes through a configuration change, and the fragment manager restores the
        // dialog fragment under its tag.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        FindPasswordDoneActivity done = c.get();
        DialogFragment df = (DialogFragment) done.getSupportFragmentManager().findFragmentByTag("find_password");
        TextView message = (TextView) ((AlertDialog) df.getDialog()).findViewById(android.R.id.message);
        assertEquals(done.getString(R.string.do_you_want_to_quit), message.getText().toString());
        confirm(done, "find_password");
        assertTrue(done.isFinishing());
        // This controller was not built through start, so it is destroyed here rather than by
        // closeAll.
        c.pause().stop().destroy();
    }
}
