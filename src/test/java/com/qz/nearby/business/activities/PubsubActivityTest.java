package com.qz.nearby.business.activities;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.qz.nearby.api.types.Geo;
import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.fragments.MeFragmentTest;
import com.qz.nearby.business.fragments.PubsubFragmentTest;
import com.qz.nearby.business.utils.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Drafts: a saved draft (type 1) is listed only in the drafts list, which never asks the server, and opens in compose. */
@RunWith(RobolectricTestRunner.class)
public class PubsubActivityTest {

    @Test
    public void draftIsListedApartFromPublishedPostsAndOpensInCompose() throws Exception {
        MeFragmentTest.loggedIn("Erin");
        PubsubFragmentTest.inNanshan();
        // a draft as ComposeFragment.saveAsDraft stores it
        Pubsub draft = new Pubsub();
        draft.summary = "half written";
        draft.type = 1;
        draft.publisher = NearbyApplication.sUserCache.getMe(false);
        draft.source = new Geo("Nanshan, Shenzhen", 22.53, 113.93);
        Uri uri = DbUtils.savePubsub(RuntimeEnvironment.getApplication().getContentResolver(), draft, false);
        long draftId = Long.parseLong(uri.getLastPathSegment());

        Intent drafts = new Intent(RuntimeEnvironment.getApplication(), PubsubActivity.class).putExtra("mode", 6);
        PubsubActivity list = Robolectric.buildActivity(PubsubActivity.class, drafts).setup().get();
        PubsubFragmentTest.waitForLoaders();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(list.findViewById(R.id.swipe_refresh_widget).isEnabled());
        ListView rows = (ListView) list.findViewById(R.id.pubsub_list);
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(draftId, open.getLongExtra("_id", 0));

        // the nearby list shows published posts only
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        PubsubFragmentTest.runServicesAndLoaders();
        ListView nearby = (ListView) home.findViewById(R.id.pubsub_list);
        for (int i = 0; i < nearby.getAdapter().getCount(); i++) {
            Object row = nearby.getAdapter().getItem(i);
            if (row instanceof android.database.Cursor) {
                android.database.Cursor c = (android.database.Cursor) row;
                assertFalse(c.getString(c.getColumnIndexOrThrow("summary")).startsWith("half written"));
            }
        }
    }
}
