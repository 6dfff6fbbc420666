/*
 * Covers pictures and screenshots between the console and the student. A draw command opens
 * DrawingActivity on a file or on the camera. A screenshot command is answered from an open
 * drawing page, or through ScreenshotActivity when none is open. Submits reach the console as
 * messages. Each test gets its own Classroom from setUp, closed in tearDown. send asserts that the
 * console accepted the command and returns the intent of the page it started; the tests then build
 * that page with Robolectric. image writes a small 40x30 JPEG so the pages have a decodable
 * picture.
 */
package com.rentevio.smartclass.student.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.DrawingViewTest;
import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.msg.MsgHDDrawing;
import com.rentevio.smartclass.msg.MsgHDScreenshot;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.ScreenshotActivity;
import com.rentevio.smartclass.student.YKStudent;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Pictures to annotate and screenshots: console command, ScreenshotEventHandler, DrawingActivity,
 * the picture back at the console.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
    /**
     * A new classroom for each test, started before it and closed after it.
     */
    private Classroom room;

    @Before
    public void setUp() throws Exception {
        room = Classroom.start();
    }

    @After
    public void tearDown() {
        room.close();
    }

    /** Sends the console command and returns the page it starts. */
    private Intent send(String command) {
        // command reports whether the console accepted the text; a rejected command fails here,
        // before Pages.next is asked for a page.
        assertTrue(room.console.command(command));
        return Pages.next();
    }

    private static File image(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The pixels do not matter, only that the file decodes as an image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void pictureIsAnnotatedSubmittedAndScreenshotted() throws Exception {
        File picture = image(new File(room.app.getCacheDir(), "picture.jpg"));
        // The file's path reaches the page as the intent's file URI, and the drawing view shows
        // exactly that URI.
        Intent intent = send("draw " + picture.getAbsolutePath());
        ActivityController<DrawingActivity> page = Robolectric.buildActivity(DrawingActivity.class, intent).setup();
        assertTrue(YKStudent.getEvent().isDrawingActivated());
        DrawingView drawing = page.get().findViewById(R.id.drawingView);
        assertEquals(intent.getData(), drawing.getImageURI());
        assertEquals("file", intent.getData().getScheme());

        // A stroke is drawn before the screenshot and the submit, so both are taken from a page
        // that has been drawn on.
        DrawingViewTest.stroke(drawing, 10, 10, 100, 120);

        // The console's screenshot request is answered with the drawing page.
        assertTrue(room.console.command("screenshot"));
        // While the drawing page is open, the screenshot reply is a result action that carries
        // image data.
        MsgHDScreenshot screenshot = room.received(MsgHDScreenshot.class);
        assertEquals(MsgHDScreenshot.ACTION_RESULT, screenshot.action);
        assertNotNull(screenshot.data);

        page.get().findViewById(R.id.submit).performClick();
        MsgHDDrawing drawingMsg = room.received(MsgHDDrawing.class);
        assertEquals(MsgHDDrawing.ACTION_SUBMIT, drawingMsg.action);
        assertNotNull(drawingMsg.data);

        // The console's close finishes the page and clears the drawing flag.
        assertTrue(room.console.command("draw close"));
        Pages.closed(page);
        assertFalse(YKStudent.getEvent().isDrawingActivated());
    }

    @Test
    public void screenshotWithoutDrawingPageAsksForScreenCaptureAndAnswersEmptyWhenRefused() throws Exception {
        assertTrue(room.console.command("screenshot"));
        // With no drawing page open, the screenshot command starts ScreenshotActivity to ask for
        // screen capture.
        ActivityController<ScreenshotActivity> permission = Pages.open(ScreenshotActivity.class);
        ShadowActivity shadow = shadowOf(permission.get());
        // The user refuses each of the three prompts.
        for (int i = 0; i < 3; i++) {
            ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
            shadow.receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        }
        // Three refusals in a row make the page finish.
        assertTrue(permission.get().isFinishing());
        permission.pause().stop().destroy();
        MsgHDScreenshot screenshot = room.received(MsgHDScreenshot.class);
        assertEquals(MsgHDScreenshot.ACTION_RESULT, screenshot.action);
        // The refused request is still answered, with a result action and null data, which is
        // received after the page is destroyed.
        assertNull(screenshot.data);
    }

    @Test
    public void capturedPhotoIsCroppedAndSubmitted() throws Exception {
        Intent intent = send("draw camera");
        // The camera command carries no data URI, and the page starts by showing a capture hint.
        assertNull(intent.getData());
        // The permissions are granted before setup, so the take-photo click below goes straight to
        // the camera.
        shadowOf(room.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<DrawingActivity> page = Robolectric.buildActivity(DrawingActivity.class, intent).setup();
        DrawingActivity activity = page.get();
        View hint = activity.findViewById(R.id.captureHint);
        assertEquals(View.VISIBLE, hint.getVisibility());

        // The camera writes the photo where it was told and returns no data.
        activity.findViewById(R.id.takePhoto).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera: it writes a JPEG into the app's external pictures directory
        // under the last segment of the EXTRA_OUTPUT URI. It then returns RESULT_OK with no data,
        // so the page must find the photo through the output URI it chose.
        File photo = image(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The photo goes to uCrop; its result is shown.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop request's input is the file URI of the photo just written.
        assertEquals(Uri.fromFile(photo), crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The test plays uCrop as well: it writes the cropped image at the requested output path
        // and returns that URI in the result.
        image(new File(cropped.getPath()));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        DrawingView drawing = activity.findViewById(R.id.drawingView);
        assertEquals(cropped, drawing.getImageURI());
        // Once an image is shown, the capture hint is gone.
        assertEquals(View.GONE, hint.getVisibility());

        activity.findViewById(R.id.submit).performClick();
        MsgHDDrawing submitted = room.received(MsgHDDrawing.class);
        assertEquals(MsgHDDrawing.ACTION_SUBMIT, submitted.action);
        assertNotNull(submitted.data);
        // Destroyed here because tearDown closes only the classroom.
        page.pause().stop().destroy();
    }
}
