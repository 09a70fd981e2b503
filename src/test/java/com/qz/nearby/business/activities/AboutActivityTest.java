/*
 * Robolectric tests of the About screen's update check against the version the test server
 * advertises. A newer downloaded apk with a matching signature leads to the install dialog, the
 * installed version gives a toast, and an apk signed by another key is deleted. checkVersion opens
 * the screen, taps the check button and runs the started services synchronously; downloaded fakes
 * a finished download through the shadow package manager.
 */
package com.qz.nearby.business.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.qz.nearby.business.R;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.utils.VersionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.qz.nearby.business.activities.LoginActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @After
    public void serverBackToTheInstalledVersion() {
        // Closes the screens opened through LoginActivityTest.start before the server version is
        // reset.
        LoginActivityTest.closeAll();
        TestApp.server().setVersion(1, "1.0");
    }

    @Test
    public void newerVersionOnTheServerOpensTheInstallDialog() throws Exception {
        TestApp.server().setVersion(2, "2.0");
        // Places a version 2 apk whose signature matches the installed package.
        downloaded(2, "0a0b");
        AboutActivity about = checkVersion();

        Intent intent = shadowOf(about).getNextStartedActivity();
        // The dialog learns which version to install through version_code.
        assertEquals(2, intent.getLongExtra("version_code", 0));
        VersionDialogActivity dialog = start(VersionDialogActivity.class, intent);
        dialog.findViewById(R.id.yes).performClick();
        // Confirming must start an activity for the apk MIME type, which is the package install
        // request.
        assertEquals("application/vnd.android.package-archive",
                shadowOf(dialog).getNextStartedActivity().getType());
    }

    @Test
    public void sameVersionAsInstalledIsNotNew() throws Exception {
        // Only makes sure the server is running; its advertised version is left as it is.
        TestApp.server();
        AboutActivity about = checkVersion();

        assertEquals(about.getString(R.string.no_new_version), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void downloadSignedByAnotherKeyIsDeletedNotInstalled() throws Exception {
        TestApp.server().setVersion(3, "3.0");
        File apk = downloaded(3, "0c0d");
        // downloaded gave the archive and the installed package the same key; this replaces the
        // installed signature so the two differ.
        shadowPm().getInternalMutablePackageInfo(context().getPackageName()).signatures =
                new Signature[]{new Signature("0a0b")};
        AboutActivity about = checkVersion();

        assertNull(shadowOf(about).getNextStartedActivity());
        // The mismatched file must be removed from storage, not just skipped.
        assertFalse(apk.exists());
    }

    private static AboutActivity checkVersion() throws Exception {
        AboutActivity about = start(AboutActivity.class, null);
        about.findViewById(R.id.check_version).performClick();
        // Runs whatever the click started, then idles the main looper so that any activity start
        // or toast it causes is recorded.
        TestApp.runServices();
        return about;
    }

    /** An apk of this package at that version in the download folder, signed with key. */
    private static File downloaded(long version, String key) throws Exception {
        // The path comes from VersionManager, so it is where the app's check looks.
        File apk = new File(VersionManager.getDownloadApkPath(context(), version));
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        PackageInfo archive = new PackageInfo();
        archive.packageName = context().getPackageName();
        archive.versionCode = (int) version;
        archive.signatures = new Signature[]{new Signature(key)};
        // The file itself is empty; archive queries for this path are answered with the prepared
        // PackageInfo.
        shadowPm().setPackageArchiveInfo(apk.getPath(), archive);
        // Gives the installed package the same signature, so by default the two match.
        shadowPm().getInternalMutablePackageInfo(context().getPackageName()).signatures =
                new Signature[]{new Signature(key)};
        return apk;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowPackageManager shadowPm() {
        return shadowOf(context().getPackageManager());
    }
}
