/*
 * Robolectric tests that open a post's detail screen the way a user does, by tapping its row in
 * Home's nearby list. The first test checks the comment list, how links in the post text are
 * shortened, the share text, and updating a comment through a path nested under its post in the
 * content provider. The second test checks that a comment, a take and a favourite sent from the
 * screen reach the server, reading them back through ServerUsers.get. Both tests depend on
 * openFromHome, which runs the app's services and loaders before searching the list and again
 * after opening the post.
 */
package com.qz.nearby.business.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.qz.nearby.business.R;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.fragments.MeFragmentTest;
import com.qz.nearby.business.fragments.PubsubFragmentTest;
import com.qz.nearby.business.provider.Columns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post opened from the nearby list, with its comments, and shared; a comment, a take (like) and a favourite sent from it. */
@RunWith(RobolectricTestRunner.class)
public class PubsubItemActivityTest {

    /** Opens the post with this server id from the Home nearby list, as a tap on its row does. */
    private static PubsubItemActivity openFromHome(long serverId) throws Exception {
        // Home is built and set up first so its nearby list exists; runServicesAndLoaders then
        // lets the sync and the loaders fill the list before its rows are searched.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        PubsubFragmentTest.runServicesAndLoaders();
        ListView list = (ListView) home.findViewById(R.id.pubsub_list);
        // Rows are matched on the server_id column of the Cursor each adapter item returns, and
        // items that are not cursors are skipped; if no row matches, nothing is clicked,
        // getNextStartedActivity returns null and the test fails at the check below.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof android.database.Cursor && ((android.database.Cursor) row).getLong(
                    ((android.database.Cursor) row).getColumnIndexOrThrow("server_id")) == serverId) {
                // No row view is passed; the item click listener receives only position i and the
                // adapter's id for it.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                break;
            }
        }
        // The click only records the intent it starts; the test checks that it targets
        // PubsubItemActivity and carries the server id as pubsub_server_id, then builds the screen
        // from that same intent.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(PubsubItemActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(serverId, open.getLongExtra("pubsub_server_id", 0));
        PubsubItemActivity item = Robolectric.buildActivity(PubsubItemActivity.class, open).setup().get();
        // Run again so the opened screen's loaders deliver the post and its comments before the
        // caller reads the views.
        PubsubFragmentTest.runServicesAndLoaders();
        return item;
    }

    private static ListView comments(PubsubItemActivity item) {
        return (ListView) item.findViewById(R.id.pubsub_item_list);
    }

    @Test
    public void postOpensWithItsComments() throws Exception {
        ServerUsers bob = new ServerUsers("Bob");
        long post = bob.post("who can help me move a sofa, see http://a.com/x and http://a.com/xyz");
        bob.comment(post, "at 5pm");
        bob.comment(post, "third floor");
        // Called before Home is built, because openFromHome finds the post in Home's nearby list.
        PubsubFragmentTest.inNanshan();

        PubsubItemActivity item = openFromHome(post);
        ListView list = comments(item);
        // header + 2 comments + load-more footer
        assertEquals(4, list.getAdapter().getCount());
        // each link, also one that starts like another, is shortened to the link label
        String link = item.getString(R.string.web_link);
        assertEquals("who can help me move a sofa, see " + link + " and " + link,
                ((android.widget.TextView) item.findViewById(R.id.pubsub_summary)).getText().toString());

        // shared, a post without a red envelope shows that line empty
        shadowOf(item).clickMenuItem(R.id.menu_share);
        // Share starts a chooser, and the send intent it wraps is stored under EXTRA_INTENT, so
        // the text is read from that inner intent.
        Intent send = shadowOf(item).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The red-envelope label followed directly by ": ; " means the value between the colon and
        // the separator is empty.
        assertTrue(text, text.contains(item.getString(R.string.hongbao) + ": ; "));

        // a comment changed through its post's address
        ContentResolver resolver = item.getContentResolver();
        long commentId;
        // The comment's local _id is looked up by its text so that the nested address below can be
        // built.
        try (Cursor c = resolver.query(Columns.CommentColumns.CONTENT_URI, new String[] {"_id"},
                "comment=?", new String[] {"at 5pm"}, null)) {
            assertTrue(c.moveToFirst());
            commentId = c.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put("comment", "at 6pm");
        // The update goes to the pubsub URI plus "<post>/comments/<commentId>" (for post 7 and
        // comment 3, ".../7/comments/3"); exactly one row must change, and the query by _id that
        // follows confirms the new text.
        assertEquals(1, resolver.update(Uri.withAppendedPath(Columns.PubsubColumns.CONTENT_URI,
                post + "/comments/" + commentId), values, null, null));
        try (Cursor c = resolver.query(Columns.CommentColumns.CONTENT_URI, new String[] {"comment"},
                "_id=" + commentId, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("at 6pm", c.getString(0));
        }
    }

    @Test
    public void commentTakeAndFavouriteReachTheServer() throws Exception {
        ServerUsers bob = new ServerUsers("Bob");
        long post = bob.post("lend me a ladder");
        // Alice is logged in after Bob posts; her token is what the take and favourite queries
        // below are made with.
        ServerUsers alice = MeFragmentTest.loggedIn("Alice");
        PubsubFragmentTest.inNanshan();
        PubsubItemActivity item = openFromHome(post);

        ((EditText) item.findViewById(R.id.comment_edit)).setText("I have one");
        item.findViewById(R.id.comment_send).performClick();
        // Sending only queues the upload; running services here makes it reach the server before
        // the server is read.
        PubsubFragmentTest.runServicesAndLoaders();
        JsonArray onServer = ServerUsers.get("/comment?pubsub_id=" + post).getAsJsonArray();
        assertEquals(1, onServer.size());
        assertTrue(onServer.get(0).toString().contains("I have one"));
        // After a successful send the edit box is expected to be cleared.
        assertEquals("", ((EditText) item.findViewById(R.id.comment_edit)).getText().toString());

        item.findViewById(R.id.pubsub_extra_take).performClick();
        item.findViewById(R.id.pubsub_extra_interest).performClick();
        // One run of services sends both the take and the favourite; takers are then read with
        // presence=0 under Alice's token and must include her name.
        PubsubFragmentTest.runServicesAndLoaders();
        String takers = ServerUsers.get("/pubsub/" + post + "/user?presence=0&access_token=" + alice.token).toString();
        assertTrue(takers, takers.contains("Alice"));
        String favourites = ServerUsers.get("/me/favorites?access_token=" + alice.token).toString();
        assertTrue(favourites, favourites.contains("lend me a ladder"));
    }
}
