/*
 * Tests the e-schoolbag installation. The tests add assets through a temporary APK, then check
 * three cases. The main page's button unpacks the resource zip to external storage and hands the
 * bundled APK to the system installer. An installed package of the list at the bundled version
 * starts nothing. An invalid resource zip leaves no files behind.
 */
package com.rentevio.smartclass.stuapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.student.utils.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The e-schoolbag's assets are not part of the project: each test makes its own and adds them to
 * the app's assets for its run. The sandbox is the file tests' one (see FilesTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.rentevio.smartclass.student.file.sandbox.files")
public class ESchoolbagTest {
    /**
     * The whole package-name setting goes into the asset name, commas included: for a setting
     * "a,b" and version 7 this would read "a,b_7.apk".
     */
    private static final String APK = BuildConfig.ESCHOOLBAG_PACKAGE_NAME + '_' + BuildConfig.ESCHOOLBAG_VERSION_CODE + ".apk";

    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
    /**
     * Assets are captured when each test instance is built, before any test adds to them.
     */
    private final ApkAssets[] appAssets = assets.getApkAssets();

    @After
    public void restoreAssets() {
        // Restores the app's own assets so one test's added asset path does not carry into the
        // next.
        assets.setApkAssets(appAssets, true);
    }

    @Test
    public void buttonUnpacksResourcesAndInstallsBundledApk() throws Exception {
        byte[] apk = "bundled apk".getBytes(StandardCharsets.UTF_8);
        // The resource zip holds one entry, a file whose name contains a space, inside the
        // resource folder.
        addAssets(BuildConfig.ESCHOOLBAG_RESOURCE_ZIP, zip(BuildConfig.ESCHOOLBAG_RESOURCE_DIR + "/read me.txt", "pack"), APK, apk);
        try (Classroom room = Classroom.start()) {
            MainActivity main = Pages.launcher().get();
            View button = main.findViewById(R.id.eschoolbag);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();

            File external = Environment.getExternalStorageDirectory();
            File readMe = new File(external, BuildConfig.ESCHOOLBAG_RESOURCE_DIR + "/read me.txt");
            // Done means the file is unpacked and the zip copied to external storage has been
            // deleted again.
            Classroom.idleUntil(() -> readMe.isFile() && !new File(external, BuildConfig.ESCHOOLBAG_RESOURCE_ZIP).exists());
            assertEquals("pack", new String(Files.readAllBytes(readMe.toPath()), StandardCharsets.UTF_8));

            // No e-schoolbag app is installed: the bundled APK goes to the system installer.
            Intent installer = Pages.next();
            File copy = new File(FileManager.DIR_TEMP, APK);
            assertEquals(new ComponentName("com.rentevio.core.system", "com.rentevio.core.system.PackageInstallerActivity"),
                    installer.getComponent());
            // The installer gets a file URI to a copy of the APK in the temporary folder; the copy
            // must match the bundled bytes exactly.
            assertEquals(Uri.fromFile(copy), installer.getData());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertArrayEquals(apk, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void anInstalledPackageOfTheListAtTheBundledVersionIsNotReinstalled() throws Exception {
        addAssets(APK, "bundled apk".getBytes(StandardCharsets.UTF_8));
        PackageInfo installed = new PackageInfo();
        // The package-name setting is a comma-separated list; the second name, at exactly the
        // bundled version code, counts as installed.
        installed.packageName = BuildConfig.ESCHOOLBAG_PACKAGE_NAME.split(",")[1];
        installed.versionCode = BuildConfig.ESCHOOLBAG_VERSION_CODE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        assertTrue(ESchoolbag.isInstalled(RuntimeEnvironment.getApplication()));
        ESchoolbag.install(RuntimeEnvironment.getApplication());
        // Ten rounds of 100 ms with the main looper idled give any background work time to start
        // an activity.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void invalidResourceZipLeavesNothingBehind() throws Exception {
        // The resource asset exists but does not parse as a zip, so existsResource is true while
        // installation reports false.
        addAssets(BuildConfig.ESCHOOLBAG_RESOURCE_ZIP, "not a zip".getBytes(StandardCharsets.UTF_8));
        assertTrue(ESchoolbag.existsResource(RuntimeEnvironment.getApplication()));
        assertFalse(ESchoolbag.installEschoolbagResource(RuntimeEnvironment.getApplication()));
        File external = Environment.getExternalStorageDirectory();
        // A failed installation must remove its copied zip and must not mark the resources as
        // installed.
        assertFalse(new File(external, BuildConfig.ESCHOOLBAG_RESOURCE_ZIP).exists());
        assertFalse(ESchoolbag.isEschoolbagResourceInstalled());
    }

    /** Adds assets (name, bytes, name, bytes...) through an APK holding only them. */
    private void addAssets(Object... nameAndBytes) throws IOException {
        // Every call writes the same file in the cache folder, so a second call within one test
        // would overwrite the first.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "eschoolbag-assets.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments come in name and byte-array pairs, each stored under "assets/"; an odd
            // count or a value that is not a byte array throws.
            for (int i = 0; i < nameAndBytes.length; i += 2) {
                out.putNextEntry(new ZipEntry("assets/" + nameAndBytes[i]));
                out.write((byte[]) nameAndBytes[i + 1]);
            }
        }
        assets.addAssetPath(file.getAbsolutePath());
    }

    /**
     * Builds a one-entry zip in memory, with the text stored as UTF-8.
     */
    private static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
