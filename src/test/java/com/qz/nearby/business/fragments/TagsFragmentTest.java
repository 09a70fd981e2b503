/*
 * Checks that the Home activity's tag tab shows hot tags for the stored city. Server posts are
 * seeded through ServerUsers, and the location is stored through PreUtils before the activity is
 * built. The test then opens the tag tab, runs the started services and searches the hot-tags
 * layout for each tag's text.
 */
package com.qz.nearby.business.fragments;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.qz.nearby.api.types.Geo;
import com.qz.nearby.business.R;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.activities.HomeActivity;
import com.qz.nearby.business.utils.PreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TagsFragmentTest {

    /** The location of the tests: Nanshan, Shenzhen, the city the server's posts are in. */
    public static void locateInShenzhen() {
        // The Geo is filled field by field here, with no display name, unlike the named Geo in
        // PubsubFragmentTest.
        Geo geo = new Geo();
        geo.latitude = 22.53;
        geo.longitude = 113.93;
        geo.country = "CN";
        geo.province = "Guangdong";
        geo.city = "Shenzhen";
        geo.district = "Nanshan";
        PreUtils.setGeo(RuntimeEnvironment.getApplication(), geo, System.currentTimeMillis());
    }

    @Test
    public void tagTabShowsTheCitysHotTags() throws Exception {
        ServerUsers poster = new ServerUsers("Poster");
        // "tea" is on two posts and "chess" on one, so both must appear as hot tags.
        poster.post("tea at noon", "tea");
        poster.post("more tea", "tea", "chess");
        locateInShenzhen();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tab_tag).performClick();
        // The tags only arrive after the started services run, so the layout is checked after this
        // call.
        TestApp.runServices();

        View hot = home.findViewById(R.id.hot_tags_layout);
        assertEquals(View.VISIBLE, hot.getVisibility());
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects views whose text contains the given string.
        hot.findViewsWithText(found, "tea", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // The same list is reused, so the expected count is cumulative: 1 view for tea plus 1 for
        // chess gives 2, which shows each tag is listed once.
        hot.findViewsWithText(found, "chess", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, found.size());
    }
}
