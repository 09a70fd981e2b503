/*
 * Sends feedback from Settings and checks it reached the server by capturing standard output,
 * where each stored feedback is printed. It then checks the thank-you toast and that the feedback
 * screen finished. A test user logs in first.
 */
package com.qz.nearby.business.activities;

import com.qz.nearby.business.R;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static com.qz.nearby.business.activities.LoginActivityTest.logIn;
import static com.qz.nearby.business.activities.LoginActivityTest.start;
import static com.qz.nearby.business.activities.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @After
    public void tearDown() {
        LoginActivityTest.closeAll();
    }

    @Test
    public void feedbackFromSettingsReachesTheServer() throws Exception {
        ServerUsers gus = new ServerUsers("Gus");
        logIn(gus.account, gus.password);
        SettingActivity setting = start(SettingActivity.class, null);
        setting.findViewById(R.id.feedback).performClick();
        FeedbackActivity feedback = start(FeedbackActivity.class,
                shadowOf(setting).getNextStartedActivity());
        type(feedback, R.id.feedback, "Please add a dark theme");

        // the server stand-in logs each feedback it stores on its console
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Autoflush makes every printed line land in the buffer at once.
        System.setOut(new PrintStream(console, true));
        try {
            shadowOf(feedback).clickMenuItem(R.id.send);
            // The services run inside the capture window, because that is when the feedback is
            // stored and printed.
            TestApp.runServices();
        } finally {
            // finally puts the real System.out back even if the click or the services throw, so
            // later tests print normally.
            System.setOut(out);
        }

        assertTrue(console.toString().contains("Please add a dark theme"));
        assertEquals(feedback.getString(R.string.feedback_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }
}
