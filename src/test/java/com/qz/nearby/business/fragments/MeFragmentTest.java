/*
 * loggedIn() creates a server account and logs it in through the app's own login request; the
 * other tests use it the same way. The test here gives Alice one favourite post and opens the Me
 * tab. It checks the panels and her name, then follows the favourites entry into PubsubActivity
 * and counts its post rows. Last, it follows the user panel into her profile page, which shows her
 * name and the edit sheet button.
 */
package com.qz.nearby.business.fragments;

import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.R;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.activities.HomeActivity;
import com.qz.nearby.business.activities.PubsubActivity;
import com.qz.nearby.business.activities.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

    /** A new account on the server, logged in through the app's login request. */
    public static ServerUsers loggedIn(String name) throws Exception {
        ServerUsers user = new ServerUsers(name);
        // The login request is only queued here; runServices performs it before the user is
        // returned.
        FakeService.login(RuntimeEnvironment.getApplication(), user.account, user.password);
        TestApp.runServices();
        return user;
    }

    private static int postRows(ListView list) {
        // Header and footer views are counted by the adapter, so they are subtracted to leave only
        // post rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void loggedInUserSeesTheMeTabAndOpensTheirProfile() throws Exception {
        ServerUsers alice = loggedIn("Alice");
        alice.favorite(new ServerUsers("Frank").post("a favourite post"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tab_me).performClick();
        // Services run after the tab is opened so that requests queued by the Me tab complete
        // before the panels are checked.
        TestApp.runServices();

        assertEquals(View.GONE, home.findViewById(R.id.login_panel).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.mine_panel).getVisibility());
        assertEquals("Alice", ((TextView) home.findViewById(R.id.displayName)).getText().toString());

        home.findViewById(R.id.my_favorite).performClick();
        Intent favourites = shadowOf(home).getNextStartedActivity();
        assertEquals(PubsubActivity.class.getName(), favourites.getComponent().getClassName());
        assertEquals(4, favourites.getIntExtra("mode", 0));
        PubsubActivity list = Robolectric.buildActivity(PubsubActivity.class, favourites).setup().get();
        TestApp.runServices();
        ListView rows = (ListView) list.findViewById(R.id.pubsub_list);
        // The list fills after the requests finish, so the test waits for a post row before
        // checking that there is exactly one.
        TestApp.waitFor(() -> postRows(rows) != 0);
        assertEquals(1, postRows(rows));

        home.findViewById(R.id.user_panel).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile is opened for the logged-in user's own server id.
        assertEquals(alice.id, profile.getLongExtra("user_server_id", 0));
        UserProfileActivity page = Robolectric.buildActivity(UserProfileActivity.class, profile).setup().get();
        assertEquals("Alice", ((CollapsingToolbarLayout) page.findViewById(R.id.collapsing_toolbar))
                .getTitle().toString());
        // one's own profile offers the edit sheet
        assertEquals(View.VISIBLE, page.findViewById(R.id.fab_button).getVisibility());
    }
}
