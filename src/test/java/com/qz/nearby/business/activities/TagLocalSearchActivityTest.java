/*
 * Robolectric tests of tag search opened from the tag tab's search bar. Local search finds tags
 * saved through DbUtils.insertTags as the user types, marks the hot one, and opens a tag's posts;
 * online search hands the typed text to the server search screen, which lists the city's tags from
 * the server. The helpers tag and loaded are static and also used by TagListActivityTest.
 */
package com.qz.nearby.business.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qz.nearby.api.types.Tag;
import com.qz.nearby.business.R;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.fragments.TagsFragmentTest;
import com.qz.nearby.business.utils.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagLocalSearchActivityTest {

    /**
     * Builds a custom tag (type 1) under the Shenzhen path; tag("tea", 3) gives path
     * "/CN/Guangdong/Shenzhen/tea" with refCount 3.
     */
    static Tag tag(String name, int refCount) {
        Tag t = new Tag();
        t.name = name;
        t.path = "/CN/Guangdong/Shenzhen/" + name;
        t.tagType = 1;
        t.refCount = refCount;
        return t;
    }

    /** The tag tab's search bar opens the local search. */
    private static TagLocalSearchActivity openSearch() {
        TagsActivity tags = Robolectric.buildActivity(TagsActivity.class).setup().get();
        tags.findViewById(R.id.search_bar).performClick();
        Intent search = shadowOf(tags).getNextStartedActivity();
        assertEquals(TagLocalSearchActivity.class.getName(), search.getComponent().getClassName());
        return Robolectric.buildActivity(TagLocalSearchActivity.class, search).setup().get();
    }

    /** The list once its loader has delivered the expected number of rows (it loads off the main thread). */
    public static ListView loaded(android.app.Activity a, int listId, int rows) throws Exception {
        ListView list = (ListView) a.findViewById(listId);
        // The loader runs off the main thread, so this waits for the exact expected row count.
        TestApp.waitFor(() -> list.getAdapter().getCount() == rows);
        // Measuring and laying the list out at 480x800 makes it create row views, which the
        // callers read with getChildAt; without a layout getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static ListView typeInto(TagLocalSearchActivity a, String text, int rows) throws Exception {
        ((EditText) a.findViewById(R.id.search_content)).setText(text);
        // The text change is followed by a settle, and loaded then waits for the search list to
        // show the expected count.
        TestApp.settle();
        return loaded(a, R.id.search_list, rows);
    }

    @Test
    public void savedTagIsFoundLocallyWithItsHotMarkAndOpensItsPosts() throws Exception {
        // The two tags differ in refCount (3 and 1) and in the last insertTags argument, and only
        // tea is expected to show the hot mark.
        DbUtils.insertTags(RuntimeEnvironment.getApplication().getContentResolver(),
                new Tag[] {tag("tea", 3)}, -1, true);
        DbUtils.insertTags(RuntimeEnvironment.getApplication().getContentResolver(),
                new Tag[] {tag("teahouse", 1)}, -1, false);
        TagLocalSearchActivity search = openSearch();

        // "tea" matches both tea and teahouse, so two rows are expected; "teaho" below matches
        // teahouse alone.
        ListView list = typeInto(search, "tea", 2);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Rows are checked by name, so their order is not assumed.
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
            // the hot mark shows on the hot tag only
            assertEquals(name.equals("tea") ? View.VISIBLE : View.GONE,
                    row.findViewById(R.id.status).getVisibility());
        }

        list = typeInto(search, "teaho", 1);
        assertEquals(1, list.getAdapter().getCount());
        // The laid-out row view is passed along with position and id 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent posts = shadowOf(search).getNextStartedActivity();
        assertEquals(PubsubActivity.class.getName(), posts.getComponent().getClassName());
        assertEquals("/CN/Guangdong/Shenzhen/teahouse", posts.getStringExtra("path"));
    }

    @Test
    public void onlineSearchAsksTheServerForTheCitysTags() throws Exception {
        // The golf tag exists only on the server, so the local search below finds no rows.
        new ServerUsers("Golfer").post("a round", "golf");
        TagsFragmentTest.locateInShenzhen();
        TagLocalSearchActivity search = openSearch();
        ListView local = typeInto(search, "golf", 0);
        assertEquals(0, local.getAdapter().getCount());

        // The online search button passes the typed text on as the filter extra.
        search.findViewById(R.id.search_online).performClick();
        Intent online = shadowOf(search).getNextStartedActivity();
        assertEquals("golf", online.getStringExtra("filter"));
        TagServerSearchActivity server =
                Robolectric.buildActivity(TagServerSearchActivity.class, online).setup().get();
        ListView list = (ListView) server.findViewById(R.id.search_list);
        // The server list becomes visible once the server's answer has loaded, which is what the
        // test waits for before counting rows.
        TestApp.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("/CN/Guangdong/Shenzhen/golf",
                shadowOf(server).getNextStartedActivity().getStringExtra("path"));
    }
}
