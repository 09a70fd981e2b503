/*
 * A Robolectric test of the whole sign-up path: from the login screen to registration, through a
 * captcha and a confirmation dialog, to the SMS code screen, ending logged in with the phone
 * number as the account. It drives the screens with helpers from LoginActivityTest (start, type,
 * waitFor, confirm, captchaOf), builds each next screen from the intent the previous one started,
 * and runs LoginActivityTest.closeAll after the test.
 */
package com.qz.nearby.business.activities;

import android.widget.CheckBox;
import android.widget.ImageView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import static com.qz.nearby.business.activities.LoginActivityTest.captchaOf;
import static com.qz.nearby.business.activities.LoginActivityTest.confirm;
import static com.qz.nearby.business.activities.LoginActivityTest.start;
import static com.qz.nearby.business.activities.LoginActivityTest.type;
import static com.qz.nearby.business.activities.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @After
    public void tearDown() {
        // Runs after the test whether it passes or fails.
        LoginActivityTest.closeAll();
    }

    @Test
    public void registerWithCaptchaAndSmsCodeThenLogIn() throws Exception {
        // The same server object is read again at the end for the SMS code it sent to this phone.
        TestApp.server();
        final String phone = "13812345678";
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.register).performClick();
        final RegisterActivity register = start(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity());

        // The captcha image loads in the background; the test waits for its drawable before
        // captchaOf reads the captcha to type.
        waitFor(() -> ((ImageView) register.findViewById(R.id.image_verification)).getDrawable() != null);
        type(register, R.id.phone, phone);
        type(register, R.id.display_name, "Carol");
        type(register, R.id.password, "secret1");
        type(register, R.id.captcha, captchaOf(register));
        ((CheckBox) register.findViewById(R.id.register_term_checkbox)).setChecked(true);
        register.findViewById(R.id.next).performClick();
        // Next shows a dialog fragment tagged "register"; confirm accepts it, after which the
        // register screen finishes and the started intent opens the code screen.
        waitFor(() -> register.getSupportFragmentManager().findFragmentByTag("register") != null);
        confirm(register, "register");
        waitFor(register::isFinishing);

        final RegisterCodeActivity code = start(RegisterCodeActivity.class,
                shadowOf(register).getNextStartedActivity());
        // The code typed is the one the server records as sent to this phone.
        type(code, R.id.captcha, TestApp.server().sentCode(phone));
        code.findViewById(R.id.done).performClick();
        // Done starts a service; the test waits until one is queued, then runServices runs it so
        // the login state is saved before the checks.
        waitFor(() -> shadowOf(code.getApplication()).peekNextStartedService() != null);
        TestApp.runServices();

        assertTrue(code.isFinishing());
        assertTrue(Utils.isLogin(code));
        assertEquals(phone, PreUtils.getAccount(code));
    }
}
