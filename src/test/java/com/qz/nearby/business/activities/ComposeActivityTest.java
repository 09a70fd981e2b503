/*
 * Publishes a post from the compose screen and follows it to the server. The user logs in with a
 * location set and opens compose from Home's menu. The user then fills the summary and gets a tag
 * back from the tag picker. A real PNG is picked through the gallery screen, backed by a content
 * provider registered under the MediaStore authority, and a deadline is set. The post is read back
 * from the user's list on the server, and the uploaded picture's bytes are compared with the
 * cached file named by its media key. The helpers started, composeFromHome and
 * pickDeadlineTomorrow are public static so other tests can reuse them.
 */
package com.qz.nearby.business.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.qz.nearby.business.R;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.fragments.MeFragmentTest;
import com.qz.nearby.business.fragments.PubsubFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Compose from Home: a post with a tag and a picture picked in the gallery is published, and its picture uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {

    /** The device's pictures (MediaStore): one picture at path. */
    public static class Pictures extends ContentProvider {
        /**
         * Must be set before the provider is queried, since every query returns this path.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the _ID and DATA columns are offered, and whatever projection, selection or
            // order is asked for, the cursor holds one row with id 1.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {1L, path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Inserting, deleting and updating change nothing: insert returns no URI, and delete and
         * update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The next activity the given one started, skipping others (e.g. a first-run manual). */
    public static Intent started(Activity from, Class<?> target) {
        Intent i;
        // Each call to getNextStartedActivity removes that intent from the shadow's queue, so
        // skipped intents are lost to later callers. If the queue runs dry without a match, the
        // AssertionError names the class that was not started.
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            // Intents with no component, such as implicit ones, are passed over.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + target.getSimpleName());
    }

    /** Opens the compose screen from Home's menu, logged in and located. */
    public static ComposeActivity composeFromHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestApp.runServices();
        // Clicking the menu item starts compose, and started picks its intent out of whatever else
        // Home started.
        shadowOf(home).clickMenuItem(R.id.menu_composed);
        return Robolectric.buildActivity(ComposeActivity.class, started(home, ComposeActivity.class)).setup().get();
    }

    /** Sets the deadline to tomorrow through the date and time pickers. */
    public static void pickDeadlineTomorrow(ComposeActivity compose) {
        compose.findViewById(R.id.expired).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tomorrow is today plus one day. Calendar rolls the month and year over, so on 31
        // December the date becomes 1 January of the next year.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The code expects confirming the date dialog to open a time picker, which then becomes
        // the latest dialog. The time is confirmed unchanged.
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void postWithTagAndPictureIsPublishedAndPictureUploaded() throws Exception {
        ServerUsers alice = MeFragmentTest.loggedIn("Alice");
        PubsubFragmentTest.inNanshan();
        ComposeActivity compose = composeFromHome();
        ((EditText) compose.findViewById(R.id.summary)).setText("carry a box upstairs");

        compose.findViewById(R.id.tag).performClick();
        Intent tags = started(compose, TagSelectionActivity.class);
        // The tag screen itself is never built; its result is delivered straight to compose, with
        // one tag in the "tag" extra.
        shadowOf(compose).receiveResult(tags, Activity.RESULT_OK,
                new Intent().putExtra("tag", new String[] {"moving"}));

        compose.findViewById(R.id.gallery).performClick();
        Intent pick = started(compose, GalleryActivity.class);
        // The gallery must be asked for choice mode 2 through this extra.
        assertEquals(2, pick.getIntExtra("extra_choice_mode", 0));
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "box.png");
        // A 400 by 300 RGB image written by ImageIO gives the gallery a real file to decode.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        Pictures.path = picture.getAbsolutePath();
        // Registering under MediaStore.AUTHORITY makes the gallery's image queries reach the
        // Pictures provider.
        Robolectric.buildContentProvider(Pictures.class).create(MediaStore.AUTHORITY);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, pick).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gv_pictures);
        // the pictures load on the loader's thread; cell 0 is the camera
        TestApp.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 2);
        // With the camera at cell 0, position 1 is the one picture the provider offers.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, grid.getAdapter().getItemId(1));
        shadowOf(gallery).clickMenuItem(R.id.action_ok);
        // The gallery's result code and intent are handed back to compose, as the system would do
        // when the gallery finishes.
        shadowOf(compose).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        pickDeadlineTomorrow(compose);
        // Without a fee or red packet the first send only warns; sending again publishes.
        shadowOf(compose).clickMenuItem(R.id.menu_send);
        assertEquals(compose.getString(R.string.help_no_money_and_hongbao), ShadowToast.getTextOfLatestToast());
        shadowOf(compose).clickMenuItem(R.id.menu_send);
        assertTrue(compose.isFinishing());
        TestApp.runServices();

        JsonObject post = null;
        // If several posts start with the summary, the loop keeps the last match.
        for (JsonElement e : ServerUsers.get("/me/pubsubs?access_token=" + alice.token).getAsJsonArray()) {
            if (e.getAsJsonObject().get("summary").getAsString().startsWith("carry a box upstairs")) {
                post = e.getAsJsonObject();
            }
        }
        assertNotNull(post);
        assertTrue(post.get("tags").toString(), post.get("tags").toString().contains("moving"));
        JsonArray media = post.getAsJsonArray("mediaLinks");
        assertEquals(1, media.size());
        String key = media.get(0).getAsString();
        // The key in mediaLinks also names the local copy in the cache directory, which is what
        // gets compared with the server's bytes.
        File upload = new File(RuntimeEnvironment.getApplication().getCacheDir(), key);
        // the upload runs on the service's own thread
        byte[][] onServer = new byte[1][];
        TestApp.waitFor(() -> {
            try {
                onServer[0] = ServerUsers.upload(key);
            } catch (IllegalStateException notYet) {
                return false;
            }
            return true;
        });
        assertArrayEquals(java.nio.file.Files.readAllBytes(upload.toPath()), onServer[0]);
    }
}
