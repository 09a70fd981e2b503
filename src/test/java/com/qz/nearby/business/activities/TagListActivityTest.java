/*
 * Robolectric tests of place tags and tag detail. The first test stores a place tag locally, opens
 * it from the tag tab's geo list, checks that its post list shows both posts, and opens the tag's
 * detail from the list header. The second builds the detail screen straight from an intent for a
 * custom tag. The helpers findList and text walk a view tree depth first, to find the post list
 * and to gather the text shown in its rows.
 */
package com.qz.nearby.business.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagListActivityTest {

    /**
     * Returns the first ListView met in depth-first, child-order search, or null if the tree has
     * none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * Appends each TextView's text followed by '|' in depth-first order, and views that are
     * neither add nothing; a row with texts "a" and "b" adds "a|b|".
     */
    private static void text(View v, StringBuilder out) {
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('|');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                text(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void choosingAPlaceTagListsItsPostsAndItsDetailOpens() throws Exception {
        ServerUsers poster = new ServerUsers("Poster");
        // Only the first post carries the tea tag; both are expected under the Nanshan place tag.
        poster.post("first in Nanshan", "tea");
        poster.post("second in Nanshan");
        TagsFragmentTest.locateInShenzhen();
        Tag nanshan = TagLocalSearchActivityTest.tag("Nanshan", 2);
        // tag() builds a custom tag (type 1) with path "/CN/Guangdong/Shenzhen/Nanshan"; setting
        // type 0 makes it the kind the geo list asks for, as the tag_type 0 check below shows.
        nanshan.tagType = 0;
        DbUtils.insertTags(RuntimeEnvironment.getApplication().getContentResolver(),
                new Tag[] {nanshan}, -1, false);

        TagsActivity tags = Robolectric.buildActivity(TagsActivity.class).setup().get();
        tags.findViewById(R.id.geo_tags).performClick();
        Intent geo = shadowOf(tags).getNextStartedActivity();
        assertEquals(0, geo.getIntExtra("tag_type", -1));
        TagListActivity tagList = Robolectric.buildActivity(TagListActivity.class, geo).setup().get();
        // Waits until the list's loader has delivered exactly one row.
        ListView list = TagLocalSearchActivityTest.loaded(tagList, R.id.tag_list, 1);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent posts = shadowOf(tagList).getNextStartedActivity();
        // The tapped tag's path is passed to the post list as the path extra.
        assertEquals("/CN/Guangdong/Shenzhen/Nanshan", posts.getStringExtra("path"));

        PubsubActivity pubsub = Robolectric.buildActivity(PubsubActivity.class, posts).setup().get();
        // Runs the queued services so the posts for that path arrive before the rows are read.
        TestApp.runServices();
        ListView postList = findList(pubsub.getWindow().getDecorView());
        StringBuilder shown = new StringBuilder();
        // Only rows between the header and footer views are read, so the texts come from posts
        // alone.
        for (int i = postList.getHeaderViewsCount();
                i < postList.getAdapter().getCount() - postList.getFooterViewsCount(); i++) {
            text(postList.getAdapter().getView(i, null, postList), shown);
        }
        // On failure the message shows all the collected text.
        assertTrue(shown.toString(), shown.indexOf("first in Nanshan") >= 0);
        assertTrue(shown.indexOf("second in Nanshan") >= 0);

        // the tag's header in its post list opens the tag's detail
        postList.getAdapter().getView(0, null, postList).performClick();
        Intent detailIntent = shadowOf(pubsub).getNextStartedActivity();
        assertEquals(PubsubTagDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        PubsubTagDetailActivity detail =
                Robolectric.buildActivity(PubsubTagDetailActivity.class, detailIntent).setup().get();
        assertEquals("Nanshan", ((TextView) detail.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tagDetailDescribesACustomTag() {
        // The detail screen is built straight from an intent, with no navigation; for path
        // "/CN/Guangdong/Shenzhen/tea" and type 1 it is expected to title itself "tea" and mention
        // tea in its description.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PubsubTagDetailActivity.class);
        intent.putExtra("path", "/CN/Guangdong/Shenzhen/tea");
        intent.putExtra("tag_type", 1);
        PubsubTagDetailActivity detail =
                Robolectric.buildActivity(PubsubTagDetailActivity.class, intent).setup().get();
        assertEquals("tea", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.description)).getText().toString().contains("tea"));
    }
}
