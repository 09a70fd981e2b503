/*
 * Follows the first launch as the manifest wires it. The launcher intent opens the welcome pager,
 * and the start button on the last of its five pages starts Home. Each of Home's three tab buttons
 * is then clicked in turn, and the test checks that the pager position, the button's selected
 * state and the shown fragment agree. Launching the welcome screen a second time must finish it at
 * once and start Home instead, so the first pass leaves behind state that the second launch reads.
 */
package com.qz.nearby.business.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.fragments.MeFragment;
import com.qz.nearby.business.fragments.PubsubFragment;
import com.qz.nearby.business.fragments.TagsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start as the manifest declares it: launcher, welcome pages, then Home with its three tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsWelcomeOnceThenHomeWithThreeTabs() throws Exception {
        // TestApp.server() is called before anything launches, and its return value is unused.
        TestApp.server();
        assertTrue(RuntimeEnvironment.getApplication() instanceof NearbyApplication);
        // The intent is the one the package manager resolves for the app's launcher entry, as a
        // real launch would use.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        ViewPager pages = (ViewPager) welcome.findViewById(R.id.view_pager);
        assertEquals(5, pages.getAdapter().getCount());
        // Index 4 is the last of the 5 pages, which is where the start button is clicked.
        pages.setCurrentItem(4);
        welcome.findViewById(R.id.start).performClick();
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        FragmentActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Class<?>[] tabs = {PubsubFragment.class, TagsFragment.class, MeFragment.class};
        int[] tabViews = {R.id.tab_pubsub, R.id.tab_tag, R.id.tab_me};
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabViews[i]).performClick();
            // Runs any services the newly shown tab started before its fragment is checked.
            TestApp.runServices();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(activity.findViewById(tabViews[i]).isSelected());
            // This is the tag a FragmentPagerAdapter gives each page, "android:switcher:<pager
            // id>:<position>", so it finds the fragment at tab i without going through the
            // adapter.
            Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:" + R.id.pager + ":" + i);
            assertTrue(tabs[i].isInstance(shown));
            assertTrue(shown.isResumed() && shown.getView() != null);
        }

        // A second launch goes straight home.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // isFinishing shows the welcome screen closed itself on the repeat launch.
        assertTrue(again.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
