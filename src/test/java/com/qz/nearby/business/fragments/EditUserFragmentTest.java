/*
 * Edits profile fields in UserActivity through their dialogs and checks what is kept and what is
 * saved. open() builds the activity for a user's server id. enter() opens a field's
 * EditDialogFragment, types into its EditText and confirms it, using findEdit() to locate the
 * input. One test saves a new description and sees it on the server after the services run. The
 * other checks that an invalid email and an empty display name leave the fields unchanged, so
 * saving reports that nothing changed.
 */
package com.qz.nearby.business.fragments;

import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.activities.UserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditUserFragmentTest {

    /**
     * Asks the application's user cache for the user (with the flag set) before building the
     * activity for that user's server id.
     */
    private static UserActivity open(ServerUsers user) {
        NearbyApplication.sUserCache.get(user.id, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class);
        intent.putExtra("user_server_id", user.id);
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    /** Taps a field's value, types text into the dialog that opens and presses OK; the dialog's field. */
    private static EditText enter(UserActivity a, int field, String dialogTag, String text) {
        // The field's value view opens the dialog; idling lets the dialog fragment attach so it
        // can be found by its tag.
        a.findViewById(field).findViewById(R.id.value).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditDialogFragment f = (EditDialogFragment) a.getSupportFragmentManager().findFragmentByTag(dialogTag);
        AlertDialog d = (AlertDialog) f.getDialog();
        // The dialog's EditText is found by searching its whole view tree, and the field is
        // returned so the caller can check its input type.
        EditText edit = findEdit(d.getWindow().getDecorView());
        edit.setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after OK lets the dialog's result reach the field view before the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    /**
     * Depth-first search in child order; it returns the first EditText found, or null when the
     * tree has none.
     */
    private static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    @Test
    public void anEditedFieldReachesTheServer() throws Exception {
        ServerUsers bob = MeFragmentTest.loggedIn("Bob");
        UserActivity edit = open(bob);
        enter(edit, R.id.description, "description", "likes tea");
        assertEquals("likes tea", ((TextView) edit.findViewById(R.id.description)
                .findViewById(R.id.value)).getText().toString());

        // Saving closes the activity at once; the change reaches the server only after the queued
        // request runs.
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertTrue(edit.isFinishing());
        TestApp.runServices();
        assertEquals("likes tea", bob.profile(0).get("description").getAsString());
    }

    @Test
    public void anInvalidEmailOrAnEmptyNameIsRefused() throws Exception {
        ServerUsers carol = MeFragmentTest.loggedIn("Carol");
        UserActivity edit = open(carol);

        EditText field = enter(edit, R.id.email, "email", "carol-at-home");
        // Masking with TYPE_MASK_CLASS keeps only the input class, which for the email field is
        // plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(edit.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        // The rejected address is not shown, so the email field stays empty.
        assertEquals("", ((TextView) edit.findViewById(R.id.email).findViewById(R.id.value)).getText().toString());

        enter(edit, R.id.displayName, "display_name", "");
        assertEquals("Carol", ((TextView) edit.findViewById(R.id.displayName).findViewById(R.id.value))
                .getText().toString());

        shadowOf(edit).clickMenuItem(R.id.menu_save);
        // With both edits refused there is nothing to save, so the activity shows the no-change
        // toast and stays open.
        assertEquals(edit.getString(R.string.edit_profile_no_change), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }
}
