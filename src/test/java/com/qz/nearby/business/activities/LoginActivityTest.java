package com.qz.nearby.business.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void emptyFieldShowsItsMessageAndSendsNothing() {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.username, "13900000000");
        login.findViewById(R.id.login).performClick();

        assertEquals(login.getString(R.string.input_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void wrongPasswordKeepsTheScreenAndStaysLoggedOut() throws Exception {
        ServerUsers bob = new ServerUsers("Bob");
        LoginActivity login = logIn(bob.account, "wrong-one");

        assertFalse(login.isFinishing());
        assertFalse(Utils.isLogin(login));
        assertEquals("", PreUtils.getAccessToken(login));
        // a wrong password is told as such, not as an expired login
        assertEquals(login.getString(R.string.error_server, 40008, "wrong username or password"),
                ShadowToast.getTextOfLatestToast());
    }

    /** Logs in through the login screen, as the Me tab opens it, and returns the screen. */
    public static LoginActivity logIn(String account, String password) throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.username, account);
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        TestApp.runServices();
        return login;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Idles the main looper until the condition holds (AsyncTask replies arrive through it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        TestApp.waitFor(condition);
    }

    /** Presses the positive button of the dialog fragment shown under this tag. */
    static void confirm(FragmentActivity a, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment df = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) df.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The captcha text the user reads from the picture the screen's agent fetched. */
    static String captchaOf(Activity a) throws Exception {
        Field agent = a.getClass().getDeclaredField("mAgent");
        agent.setAccessible(true);
        Object o = agent.get(a);
        Field key = o.getClass().getDeclaredField("mCaptchaKey");
        key.setAccessible(true);
        return TestApp.server().captchaCode((String) key.get(o));
    }

    private static final List<ActivityController<?>> sOpen = new ArrayList<>();

    /** Starts the screen the intent names (null: with no extras), as the system would. */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        if (intent != null) {
            assertEquals(cls.getName(), intent.getComponent().getClassName());
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        sOpen.add(c);
        return c.get();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /** Destroys the screens started, so their receivers hear no later test's broadcasts. */
    static void closeAll() {
        for (ActivityController<?> c : sOpen) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        sOpen.clear();
    }
}
