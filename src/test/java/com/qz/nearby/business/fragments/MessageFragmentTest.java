/*
 * Checks that a shown MessageFragment swaps its login entry for the people, comment and pubsub
 * entry when a user logs in, and swaps it back on logout. Both switches happen while the fragment
 * stays attached, and each is awaited through TestApp before the other view's visibility is
 * asserted.
 */
package com.qz.nearby.business.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.R;
import com.qz.nearby.business.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

    @Test
    public void loginAndLogoutWhileShownSwitchThePeopleEntries() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so the findViewById calls below already find
        // its views.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, MessageFragment.newInstance()).commitNow();
        View login = host.findViewById(R.id.login);
        View people = host.findViewById(R.id.people_comment_pubsub);
        // A new fragment starts logged out: login shown, people entry gone.
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, people.getVisibility());

        MeFragmentTest.loggedIn("Mia");
        // The visibility changes after the login rather than during the call, so the test waits on
        // the condition instead of asserting at once.
        TestApp.waitFor(() -> login.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, people.getVisibility());

        FakeService.logout(host);
        // The logout only takes effect once the started services run, so they are run before
        // waiting for the login entry to return.
        TestApp.runServices();
        TestApp.waitFor(() -> login.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, people.getVisibility());
    }
}
