/*
 * Robolectric tests of the image picker activity. `Media` stands in for MediaStore and returns one
 * DATA row per entry of its static `paths`, which `picker` sets before registering it and starting
 * the activity, so that field is state shared by every picker built afterwards. The helpers read
 * what the RecyclerView shows: `item` finds a laid-out row by its name and `names` forces a layout
 * and joins the names in order. One test checks filtering, ordering and the result of tapping an
 * image, and that an album page keeps its own list. The other drives the camera entry through the
 * permission request, a recreation of the activity and the capture result.
 */
package com.rentevio.smartclass.student.album;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.smartclass.student.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /**
     * The sandbox application; its external files folder holds the images the tests write, and its
     * shadow records the granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The device's images as MediaStore lists them: the DATA column the picker asks for, one row
     * per path (a provider of our own, so no SQLite is needed).
     */
    public static class Media extends ContentProvider {
        /**
         * Static, so the registered instance reads whatever the last call to picker stored when a
         * query arrives; the empty default gives a cursor with no rows.
         */
        public static String[] paths = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Projection, selection, arguments and sort order are all ignored, so rows come back
            // in array order. Since the test expects an order other than a, null, gone, b, any
            // sorting comes from the picker itself.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : paths) {
                // A null entry becomes a row whose DATA value is null; the first test passes one
                // to check that such a row is skipped.
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as started; there is nothing to load because the
            // rows are built from paths on each query.
            return true;
        }

        /**
         * The picker only queries, so these operations answer with null or zero and store nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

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

    /** The picker as the intent starts it, seeing those images. */
    public static ImagePicker picker(Intent intent, String... paths) {
        // Must be set before the activity is built, because the list is checked straight after
        // setup().
        Media.paths = paths;
        // Maps MediaStore's authority to this instance, so the picker's MediaStore queries through
        // the content resolver reach it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Media());
        // setup() takes the activity through create, start, resume and visible, so the list exists
        // before the caller inspects it.
        return Robolectric.buildActivity(ImagePicker.class, intent).setup().get();
    }

    private File image(String path) throws Exception {
        // The path may name subfolders, such as "DCIM/a.jpg", which mkdirs creates under the
        // external files folder.
        File file = new File(app.getExternalFilesDir(null), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A few bytes are enough to make the file exist on disk.
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    /** The shown item with that name. */
    private static View item(ImagePicker picker, String name) {
        // Only children the RecyclerView has attached are searched, not its adapter's data, so an
        // entry that is not laid out counts as not shown.
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i);
            // contentEquals compares against the CharSequence directly, so styled text matches as
            // well.
            if (name.contentEquals(((TextView) view.findViewById(R.id.name)).getText())) {
                return view;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    /** The names shown, in order. */
    private static String names(ImagePicker picker) {
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // A size of 0 encodes an UNSPECIFIED measure spec. The layout then gives a 1080×1920
        // frame, so children are bound for the current adapter data even when no frame has been
        // drawn, as after the fragment swap below.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // For three items this yields "Camera,b.jpg,a.jpg".
            sb.append(i > 0 ? "," : "").append(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText());
        }
        return sb.toString();
    }

    @Test
    public void showsTheDeviceImagesAndReturnsTheChosenOne() throws Exception {
        File a = image("DCIM/a.jpg");
        File b = image("Pictures/b.jpg");
        // a dates from 2020-10-01 and b from 2021-02-01, so b is the newer image and must be
        // listed first.
        a.setLastModified(new GregorianCalendar(2020, Calendar.OCTOBER, 1).getTimeInMillis());
        b.setLastModified(new GregorianCalendar(2021, Calendar.FEBRUARY, 1).getTimeInMillis());
        // Same folder as a but never written, so the path points to no file.
        String gone = new File(a.getParentFile(), "gone.jpg").getPath();
        // Provider rows arrive as a, null, gone, b; only a and b, plus the camera entry, may show.
        ImagePicker picker = picker(new Intent(app, ImagePicker.class), a.getPath(), null, gone, b.getPath());

        assertEquals(app.getString(R.string.student__album_all_images),
                ((TextView) picker.findViewById(R.id.title)).getText().toString());
        // the camera entry, then the newest first; the row without a path and the missing file are left out
        assertEquals(3, ((RecyclerView) picker.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("Camera,b.jpg,a.jpg", names(picker));
        // Tapping b should end the picker with b's file Uri as its result.
        item(picker, b.getName()).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Uri.fromFile(b), shadowOf(picker).getResultIntent().getData());

        // Each album page keeps its own list: a page made later does not change it.
        AlbumFragment first = AlbumFragment.create(new ArrayList<>(List.of(new AlbumItem("x.jpg", "image/*", Uri.fromFile(a).toString(), null))));
        // Created with an empty list; if pages shared one list, this would empty the first page's.
        AlbumFragment.create(new ArrayList<>());
        // commitNow runs the swap at once, so the page's view is in place before names lays it
        // out.
        picker.getSupportFragmentManager().beginTransaction().replace(R.id.container, first).commitNow();
        // Only the first page's own item shows, with no camera entry and not the later empty list.
        assertEquals("x.jpg", names(picker));
    }

    @Test
    public void cameraEntryAsksForThePermissionThenReturnsTheTakenPhoto() {
        // The controller is kept because recreate() is called on it later.
        ActivityController<ImagePicker> page = Robolectric.buildActivity(ImagePicker.class, new Intent(app, ImagePicker.class)).setup();
        ImagePicker picker = page.get();
        // Without the camera permission, tapping the entry asks for it before any capture starts.
        item(picker, "Camera").performClick();

        // Robolectric only records the request; the test grants the permission in the shadow
        // application and then delivers the result by hand.
        PermissionsRequest ask = shadowOf(picker).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(ask.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        picker.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // After the grant, the picker starts the system capture for a result and names where the
        // photo goes in EXTRA_OUTPUT.
        IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Saved to compare with the returned photo after the activity has been replaced.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picker is recreated while the camera app is in front.
        picker = page.recreate().get();
        // The result goes to the new instance with an empty data intent, so the photo's location
        // cannot come from the result data.
        shadowOf(picker).receiveResult(capture.intent, RESULT_OK, new Intent());

        Uri photo = shadowOf(picker).getResultIntent().getData();
        assertEquals(RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("file", photo.getScheme());
        // Compared by last path segment only, so the check holds whatever scheme and folder the
        // output Uri uses.
        assertEquals(output.getLastPathSegment(), photo.getLastPathSegment());
    }
}
