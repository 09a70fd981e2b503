/*
 * Drives the tag selection screen under Robolectric. It first saves the tag "tea" through DbUtils
 * and starts the activity with "chess" already chosen in the "tag" extra. It then picks the saved
 * tag from the list and types custom tags through add(), checking the toast after a tag with a
 * space, a tag that is too long and a tag past the custom tag limit. Finally the done menu item
 * must return RESULT_OK with only the accepted tags, in the order they were chosen.
 */
package com.qz.nearby.business.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.qz.nearby.api.types.Tag;
import com.qz.nearby.business.R;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.utils.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagSelectionActivityTest {

    /**
     * Types text into the search box and taps the add button. Idling the main looper after setText
     * lets any work queued by the text change run before the click, and idling after the click
     * lets the toast or list update finish before the caller checks it.
     */
    private static void add(TagSelectionActivity a, String text) {
        ((EditText) a.findViewById(R.id.search_content)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.add_tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagsAreCheckedChosenFromTheListAndReturned() throws Exception {
        DbUtils.insertTags(RuntimeEnvironment.getApplication().getContentResolver(),
                new Tag[] {TagLocalSearchActivityTest.tag("tea", 4)}, -1, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagSelectionActivity.class);
        intent.putExtra("tag", new String[] {"chess"});
        TagSelectionActivity a = Robolectric.buildActivity(TagSelectionActivity.class, intent).setup().get();

        // a saved tag chosen from the list (below the header row)
        ListView list = TagLocalSearchActivityTest.loaded(a, R.id.search_list, 2);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 0);

        add(a, "green tea");
        assertEquals(a.getString(R.string.help_tag_not_contain_space), ShadowToast.getTextOfLatestToast());
        add(a, "abcdefghijklmnopqrstuvw");
        assertEquals(a.getString(R.string.help_reatch_max_tag_length, 3), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.search_content)).setText("");
        // An empty search box hides the add button, so add() is only called with non-empty text.
        assertEquals(View.GONE, a.findViewById(R.id.add_tag).getVisibility());
        add(a, "go");
        add(a, "tennis");
        add(a, "golf");
        // "go", "tennis" and "golf" are accepted, so "chess2" is the custom tag that hits the
        // count limit and is left out of the result.
        add(a, "chess2");
        assertEquals(a.getString(R.string.help_reatch_max_custom_tag_count), ShadowToast.getTextOfLatestToast());

        shadowOf(a).clickMenuItem(R.id.action_done);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The tag from the extra comes first, then the one picked from the list, then the accepted
        // custom tags in the order they were added; "green tea", the 23-letter tag and "chess2"
        // are all absent.
        assertArrayEquals(new String[] {"chess", "tea", "go", "tennis", "golf"},
                shadowOf(a).getResultIntent().getStringArrayExtra("tag"));
    }
}
