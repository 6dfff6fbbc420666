/*
 * Drives the profile screen opened from the main screen while a console from Classroom is
 * connected. Each edit goes through the same InputDialog as a user tap would, and the test checks
 * both the stored User values and the MsgHDStudentInfo the console receives. The photo test
 * follows the full hand-off: the profile starts ImagePicker for a result, the picker's result
 * starts uCrop, and uCrop's output is shown through the round mask and sent to the console as
 * bytes. Results are fed back by hand with receiveResult, because Robolectric does not run the
 * started activities.
 */
package com.rentevio.smartclass.stuapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.InputDialog;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.msg.MsgHDStudentInfo;
import com.rentevio.smartclass.student.album.ImagePicker;
import com.rentevio.smartclass.student.album.ImagePickerTest;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest {

    /** Opens the profile as the main screen does: a tap on the user's name or photo. */
    private static UserCenterActivity openFromMain(int viewId) {
        // Pages.launcher supplies the running main screen, and Pages.open picks up the profile
        // activity that the tap started.
        MainActivity main = Pages.launcher().get();
        main.findViewById(viewId).performClick();
        return Pages.open(UserCenterActivity.class).get();
    }

    /**
     * Opens the edit dialog by tapping the view and types into it. It then presses OK, which is
     * the second button in the dialog's button row.
     */
    private static void edit(UserCenterActivity activity, int viewId, String text) {
        activity.findViewById(viewId).performClick();
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        dialog.setText(text);
        // The dialog's content: the text, then the buttons (cancel, ok).
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) content.getChildAt(1)).getChildAt(1).performClick();
    }

    @Test
    public void nameAndStudentIdEditsReachTheConsole() throws Exception {
        try (Classroom room = Classroom.start()) {
            // Joining sends one student info message first; consuming it here means the later
            // awaits return the messages the edits cause.
            assertNotNull(room.console.awaitMessage(MsgHDStudentInfo.class, 5000));
            UserCenterActivity activity = openFromMain(R.id.userName);
            // The profile shows the app version in its version line.
            assertEquals("Version: 5.7.9", ((TextView) activity.findViewById(R.id.versionInfo)).getText().toString());

            edit(activity, R.id.userName, "Bob");
            assertEquals("Bob", User.getInstance(activity).getUserName());
            MsgHDStudentInfo info = room.console.awaitMessage(MsgHDStudentInfo.class, 5000);
            assertEquals("Bob", info.name);

            String before = User.getInstance(activity).getStudentId();
            // Confirming an empty student id leaves the stored id unchanged.
            edit(activity, R.id.studentId, "");
            assertEquals(before, User.getInstance(activity).getStudentId());
            edit(activity, R.id.studentId, "S42");
            // A new student id sends a fresh info message that still carries the name set earlier.
            info = room.console.awaitMessage(MsgHDStudentInfo.class, 5000);
            assertEquals("S42", info.studentId);
            assertEquals("Bob", info.name);
            assertEquals("S42", User.getInstance(activity).getStudentId());
        }
    }

    @Test
    public void pickedAndCroppedPhotoShowsMaskedAndReachesTheConsole() throws Exception {
        try (Classroom room = Classroom.start()) {
            assertNotNull(room.console.awaitMessage(MsgHDStudentInfo.class, 5000));
            // The test writes a 64 by 64 red PNG under the app's files directory so the picker has
            // exactly one picture to list.
            File picture = new File(room.app.getFilesDir(), "DCIM/p1.png");
            picture.getParentFile().mkdirs();
            Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            try (FileOutputStream out = new FileOutputStream(picture)) {
                red.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            UserCenterActivity activity = openFromMain(R.id.userPhoto);
            // The profile's own photo view starts the picker for a result rather than changing the
            // photo straight away.
            activity.findViewById(R.id.userPhoto).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(ImagePicker.class.getName(), pick.intent.getComponent().getClassName());

            // ImagePickerTest.picker builds the picker from the profile's intent, with the given
            // picture path as its content.
            ImagePicker picker = ImagePickerTest.picker(pick.intent, picture.getPath());
            RecyclerView list = picker.findViewById(com.rentevio.smartclass.student.R.id.recyclerView);
            // Robolectric does not lay out views by itself, so measure and layout are called to
            // make the RecyclerView create its item views.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            // Two items: the camera entry and the one picture written above.
            assertEquals(2, list.getAdapter().getItemCount());
            // The camera entry first, then the picture.
            list.getChildAt(1).performClick();
            // Picking a picture finishes the picker with RESULT_OK and the picture's file URI.
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            Intent picked = shadowOf(picker).getResultIntent();
            assertEquals(Uri.fromFile(picture), picked.getData());

            // Passing the pick result back to the profile makes it start uCrop for the chosen
            // picture.
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
            ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
            // uCrop's activity must be declared in the manifest, otherwise a real device could not
            // start the crop.
            assertNotNull(room.app.getPackageManager().resolveActivity(crop.intent, 0));
            assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
            assertEquals(Uri.fromFile(picture), crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
            Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
            // uCrop writes the square crop to the output.
            Files.copy(picture.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The crop result carries only the output URI, which is how uCrop reports where the
            // cropped image is.
            shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));

            MsgHDStudentInfo info = room.console.awaitMessage(MsgHDStudentInfo.class, 5000);
            // The copied picture reaches the console unchanged, byte for byte.
            assertArrayEquals(Files.readAllBytes(picture.toPath()), info.data);
            ImageView photo = activity.findViewById(R.id.userPhoto);
            // The photo is decoded and set later, so the test waits until the view holds a bitmap.
            Classroom.idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
            Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            // Drawn through the round mask (the main screen's photo is tagged "circle").
            assertTrue(shadowOf(shown).getDescription().contains("mipmap/student__ic_user_circle_photo_mask"));
        }
    }
}
