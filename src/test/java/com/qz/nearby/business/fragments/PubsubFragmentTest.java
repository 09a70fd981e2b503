package com.qz.nearby.business.fragments;

import android.widget.TextView;

import com.qz.nearby.api.types.Geo;
import com.qz.nearby.business.R;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.activities.HomeActivity;
import com.qz.nearby.business.activities.TagsActivity;
import com.qz.nearby.business.utils.PreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Home "local" tab: nearby posts of the server load, and load-more fetches the older page. */
@RunWith(RobolectricTestRunner.class)
public class PubsubFragmentTest {

    /** The app's last known location: Nanshan, Shenzhen, where ServerUsers posts. */
    public static void inNanshan() {
        Geo geo = new Geo("Nanshan, Shenzhen", 22.5301, 113.9301);
        geo.province = "Guangdong";
        geo.city = "Shenzhen";
        geo.district = "Nanshan";
        PreUtils.setGeo(RuntimeEnvironment.getApplication(), geo, System.currentTimeMillis());
    }

    /** Runs the app's started services, then lets the list loaders (on their own threads) deliver. */
    public static void runServicesAndLoaders() throws Exception {
        TestApp.runServices();
        waitForLoaders();
    }

    /** Lets the list loaders, which query on their own threads, deliver to the main looper. */
    public static void waitForLoaders() throws Exception {
        TestApp.settle();
    }

    @Test
    public void nearbyListLoadsAndPages() throws Exception {
        ServerUsers bob = new ServerUsers("Bob");
        long oldest = bob.post("first of 25");
        for (int i = 2; i <= 25; i++) {
            bob.post("post " + i);
        }
        inNanshan();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        runServicesAndLoaders();
        PubsubFragment fragment = (PubsubFragment) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // one page of the server (20), the newest first
        assertEquals(20, fragment.mAdapter.getCount());
        assertEquals("post 25", summaryAt(fragment, 0));

        fragment.mLoadMoreWidget.performClick();
        runServicesAndLoaders();
        int count = fragment.mAdapter.getCount();
        assertEquals(25, count);
        assertEquals(oldest, serverIdAt(fragment, count - 1));
    }

    /** At the end of the list a load-more finds nothing, says so, and then leads to the tags. */
    @Test
    public void loadMoreAtTheEndFinishes() throws Exception {
        ServerUsers dan = new ServerUsers("Dan");
        // a place of its own, so only these two posts are near
        double lat = 30 + (System.nanoTime() % 1000) / 100.0;
        for (String s : new String[] {"one", "two"}) {
            dan.postAt(s, lat, 100.0);
        }
        PreUtils.setGeo(RuntimeEnvironment.getApplication(), new Geo("Far away", lat, 100.0),
                System.currentTimeMillis());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        runServicesAndLoaders();
        PubsubFragment fragment = (PubsubFragment) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        assertEquals(2, fragment.mAdapter.getCount());
        TextView moreText = (TextView) fragment.mLoadMoreWidget.findViewById(R.id.more_text);
        // a tap on the footer while a pull refresh runs does nothing
        fragment.onRefresh();
        assertEquals(home.getString(R.string.wait_refresh_done), moreText.getText().toString());
        fragment.mLoadMoreWidget.performClick();
        runServicesAndLoaders();
        assertEquals(home.getString(R.string.click_to_load_more), moreText.getText().toString());

        fragment.mLoadMoreWidget.performClick();
        runServicesAndLoaders();
        assertEquals(2, fragment.mAdapter.getCount());
        assertEquals(home.getString(R.string.no_more_data_try_tags), moreText.getText().toString());
        fragment.mLoadMoreWidget.performClick();
        assertEquals(TagsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private static String summaryAt(PubsubFragment f, int position) {
        android.database.Cursor c = (android.database.Cursor) f.mAdapter.getItem(position);
        String s = c.getString(c.getColumnIndexOrThrow("summary"));
        return s.trim();
    }

    private static long serverIdAt(PubsubFragment f, int position) {
        android.database.Cursor c = (android.database.Cursor) f.mAdapter.getItem(position);
        return c.getLong(c.getColumnIndexOrThrow("server_id"));
    }
}
