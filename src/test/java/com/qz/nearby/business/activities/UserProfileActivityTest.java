/*
 * Checks that a new avatar and a new cover picked on one's own profile page are uploaded to the
 * test server. picture() writes a 200x120 PNG into the app's files directory, and pictures() wraps
 * a path the way the gallery returns it. imageDirty() reads the user's local image mark, and
 * uploaded() runs the queued sync work until that mark is back to 0. The avatar goes through the
 * gallery request with cropping and a separately driven CropActivity. The cover path is handed
 * back directly, and each step checks both the local mark and the file the server stored.
 */
package com.qz.nearby.business.activities;

import android.app.Activity;
import android.content.Intent;

import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.fragments.MeFragmentTest;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    /** A picture on the device, as the gallery would hand it over. */
    private static String picture(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        BufferedImage image = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xff0000);
        ImageIO.write(image, "png", f);
        return f.getAbsolutePath();
    }

    /**
     * putStringArrayListExtra requires an ArrayList, so the single path is copied into one;
     * receiveResult delivers this intent as the gallery's answer.
     */
    private static Intent pictures(String path) {
        return new Intent().putStringArrayListExtra("extra_pictures",
                new ArrayList<>(Collections.singletonList(path)));
    }

    /**
     * Reads the user's row from the content provider by server id; 0 means no image is waiting,
     * and the test sees 1 after an avatar and 2 after a cover.
     */
    private static int imageDirty(ServerUsers user) {
        return DbUtils.getUser(RuntimeEnvironment.getApplication().getContentResolver(), user.id).imageDirty;
    }

    /** Runs the requested sync work and waits for the upload service's thread to clear the marks. */
    private static void uploaded(ServerUsers user) throws Exception {
        // The first run starts the queued upload; each poll runs services again and re-reads the
        // mark until it is 0, and the assertion checks it once more after the wait.
        TestApp.runServices();
        TestApp.waitFor(() -> {
            TestApp.runServices();
            return imageDirty(user) == 0;
        });
        assertEquals(0, imageDirty(user));
    }

    @Test
    public void aNewAvatarAndCoverReachTheServerAndClearTheirMarks() throws Exception {
        ServerUsers dan = MeFragmentTest.loggedIn("Dan");
        NearbyApplication.sUserCache.get(dan.id, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class);
        intent.putExtra("user_server_id", dan.id);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();

        // avatar: picked in the gallery with cropping, cropped in CropActivity
        profile.findViewById(R.id.fab_sheet_item_pick_avatar).performClick();
        // Picking an avatar only starts GalleryActivity for a result with cropping enabled; the
        // test skips the gallery and runs CropActivity itself on a generated picture.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertTrue(pick.intent.getBooleanExtra("extra_crop_enable", false));
        Intent cropIntent = new Intent(profile, CropActivity.class).putExtra("extra_input", picture("a.png"));
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        shadowOf(crop).clickMenuItem(R.id.action_done);
        // Cropping completes after the menu click returns, so the result code and output path are
        // read only once the activity is finishing.
        TestApp.waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String cropped = shadowOf(crop).getResultIntent().getStringExtra("extra_output");
        assertTrue(new File(cropped).isFile());
        // Answering with the original pick intent ties the cropped path to the avatar request.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, pictures(cropped));
        assertEquals(1, imageDirty(dan));
        uploaded(dan);
        // The server keeps the avatar under the cropped file's name, and upload() returns that
        // stored file's bytes, which must not be empty.
        String avatar = dan.profile(0).get("avatar").getAsString();
        assertEquals(Utils.getFilename(cropped), avatar);
        assertTrue(ServerUsers.upload(avatar).length > 0);

        // cover: picked in the gallery without cropping
        profile.findViewById(R.id.fab_sheet_item_pick_cover).performClick();
        pick = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, pictures(picture("c.png")));
        // A cover change gives the mark 2, where an avatar gave 1.
        assertEquals(2, imageDirty(dan));
        uploaded(dan);
        assertTrue(ServerUsers.upload(dan.profile(0).get("cover").getAsString()).length > 0);
    }
}
