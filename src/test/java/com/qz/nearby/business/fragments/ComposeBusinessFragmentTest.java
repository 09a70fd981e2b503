/*
 * Opens the composer as logged-in Carol in Nanshan with a deadline already picked, so only the
 * text can cause a refusal. It sends once with an empty text and once with 205 characters and
 * checks each toast. It then checks that the activity stays open, that no service was started and
 * that no rows with type!=0 were stored.
 */
package com.qz.nearby.business.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.activities.ComposeActivity;
import com.qz.nearby.business.activities.ComposeActivityTest;
import com.qz.nearby.business.provider.Columns;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The compose checks: an empty text and a text over 200 characters are refused and nothing is sent. */
@RunWith(RobolectricTestRunner.class)
public class ComposeBusinessFragmentTest {

    @Test
    public void emptyOrTooLongTextIsNotSent() throws Exception {
        MeFragmentTest.loggedIn("Carol");
        PubsubFragmentTest.inNanshan();
        ComposeActivity compose = ComposeActivityTest.composeFromHome();
        // A deadline is set first so that the empty summary is the only reason the first send is
        // refused.
        ComposeActivityTest.pickDeadlineTomorrow(compose);

        shadowOf(compose).clickMenuItem(R.id.menu_send);
        assertEquals(compose.getString(R.string.input_summary), ShadowToast.getTextOfLatestToast());

        ((EditText) compose.findViewById(R.id.summary)).setText(StringUtils.repeat('x', 205));
        TextView exceed = (TextView) compose.findViewById(R.id.exceed_number);
        assertEquals(View.VISIBLE, exceed.getVisibility());
        // The counter shows 200 - 205 = -5, and the toast reports the 5 extra characters.
        assertEquals("-5", exceed.getText().toString());
        shadowOf(compose).clickMenuItem(R.id.menu_send);
        assertEquals(compose.getString(R.string.help_exceed_number, 5), ShadowToast.getTextOfLatestToast());

        assertFalse(compose.isFinishing());
        // No started service means that neither refused send queued a sync request.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        android.database.Cursor local = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Columns.PubsubColumns.CONTENT_URI, null, "type!=0", null, null);
        assertEquals(0, local.getCount());
        local.close();
    }
}
