/*
 * Runs quizzes of several kinds through the console and QAActivity, and checks the answers that
 * come back as MsgHDQAAnswer, whose keyCodes hold one string per question. send issues a command,
 * then either opens the page or hands the new intent to the page already open, and idles the main
 * looper before views are read. sheet, row and option walk the answer-sheet fragment's views by
 * child index. tearDown destroys any page still alive before closing the classroom, since several
 * tests leave the page open.
 */
package com.rentevio.smartclass.student.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.DrawingViewTest;
import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.msg.MsgHDQAAnswer;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.YKStudent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The quiz: console command, TestEventHandler, QAActivity with its answer sheet, the answer back
 * at the console.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    private Classroom room;
    /**
     * Null until the first send; later sends reuse it, so one test can move the same page through
     * several commands.
     */
    private ActivityController<QAActivity> page;

    @Before
    public void setUp() throws Exception {
        room = Classroom.start();
    }

    @After
    public void tearDown() {
        // A page the console already closed is destroyed, so it is skipped rather than destroyed
        // twice.
        if (page != null && !page.get().isDestroyed()) {
            page.pause().stop().destroy();
        }
        room.close();
    }

    /** Sends the console command and shows the page it opens (a new one, or the one open). */
    private QAActivity send(String command) {
        assertTrue(room.console.command(command));
        if (page == null) {
            page = Pages.open(QAActivity.class);
        } else {
            Pages.update(page);
        }
        // Runs the work the page posted to the main looper, so the caller sees its views after the
        // command has been handled.
        shadowOf(Looper.getMainLooper()).idle();
        return page.get();
    }

    private View sheet() {
        return page.get().getSupportFragmentManager().findFragmentByTag(QAActivity.TAG_ANSWER_SHEET).getView();
    }

    private ViewGroup row(int index) {
        // Rows are the children of the answerSheet container, and options are the children of a
        // row's options group, so option(0, 2) is the third choice of the first question.
        return (ViewGroup) ((ViewGroup) sheet().findViewById(R.id.answerSheet)).getChildAt(index);
    }

    private CompoundButton option(int row, int index) {
        return (CompoundButton) ((ViewGroup) row(row).findViewById(R.id.options)).getChildAt(index);
    }

    private void submitSheet() {
        sheet().findViewById(R.id.submit).performClick();
    }

    private long sessionId() {
        // The session id is read from the page's current intent, defaulting to 0. Each answer must
        // echo it, including after a later start replaces the intent.
        return page.get().getIntent().getLongExtra(QAActivity.ARG_QA_SESSION_ID, 0);
    }

    private static File jpeg(File file, int exifOrientation) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // With 0, the JPEG gets no orientation tag; any other value is written into its EXIF data.
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return file;
    }

    @Test
    public void singleChoiceQuizIsAnsweredUpdatedAndClosed() throws Exception {
        File image = jpeg(new File(room.app.getCacheDir(), "question.jpg"), 0);
        QAActivity activity = send("quiz start single 4 2 " + image.getAbsolutePath());
        assertTrue(YKStudent.getEvent().isTestActivated());
        DrawingView drawing = activity.findViewById(R.id.drawingView);
        assertEquals("file", drawing.getImageURI().getScheme());

        // one choice per question: C replaces B
        option(0, 1).performClick();
        option(0, 2).performClick();
        assertFalse(option(0, 1).isChecked());
        submitSheet();
        MsgHDQAAnswer answer = room.received(MsgHDQAAnswer.class);
        assertEquals(sessionId(), answer.id);
        // Each answer has one character per option, with '1' for chosen: C gives "0010", and the
        // untouched second question gives "0000", which shows 4 options and 2 questions.
        assertArrayEquals(new String[]{"0010", "0000"}, answer.keyCodes);
        // After a submit, the sheet's submit button is disabled.
        assertFalse(sheet().findViewById(R.id.submit).isEnabled());

        assertTrue(room.console.command("quiz update /pics/b.jpg"));
        String url = "http://127.0.0.1:" + room.console.getHttpPort() + "/pics/b.jpg";
        // The update path is resolved against the console's HTTP server on localhost. The image is
        // shown only later, so the test idles until the view's URI matches.
        Classroom.idleUntil(() -> Uri.parse(url).equals(drawing.getImageURI()));

        assertTrue(room.console.command("quiz close"));
        Pages.closed(page);
        assertFalse(YKStudent.getEvent().isTestActivated());
    }

    @Test
    public void stopForcesTheSubmitOfAMultipleChoiceSheet() throws Exception {
        QAActivity activity = send("quiz start multiple 4 1");
        option(0, 1).performClick();
        option(0, 2).performClick();
        // Stop submits the current choices: B and C checked give "0110". The sheet is then locked,
        // with submit and options disabled, but the page stays open.
        send("quiz stop");
        MsgHDQAAnswer answer = room.received(MsgHDQAAnswer.class);
        assertArrayEquals(new String[]{"0110"}, answer.keyCodes);
        assertFalse(sheet().findViewById(R.id.submit).isEnabled());
        assertFalse(option(0, 0).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void voteKeepsAtMostTheMaximumChoices() throws Exception {
        send("quiz start vote 4 1 2");
        option(0, 0).performClick();
        option(0, 1).performClick();
        option(0, 2).performClick();
        // With at most two choices, the third click unchecks the earliest choice, A, leaving B and
        // C, which is "0110".
        assertFalse(option(0, 0).isChecked());
        submitSheet();
        assertArrayEquals(new String[]{"0110"}, room.received(MsgHDQAAnswer.class).keyCodes);
    }

    @Test
    public void emptyAnswers() throws Exception {
        // No questions: the sheet has no rows, submitting sends nothing and leaves it open.
        send("quiz start single 4 0");
        submitSheet();
        // Submit stays enabled because nothing was sent.
        assertTrue(sheet().findViewById(R.id.submit).isEnabled());

        // A blank left empty is answered with an empty text; it is the first answer the console gets.
        send("quiz start blank 4 1");
        ((EditText) row(0).getChildAt(1)).setText("  ");
        submitSheet();
        MsgHDQAAnswer answer = room.received(MsgHDQAAnswer.class);
        // The answer carries the new session's id, read from the replaced intent.
        assertEquals(sessionId(), answer.id);
        assertArrayEquals(new String[]{""}, answer.keyCodes);
    }

    @Test
    public void photoQuestionTakesAPhotoAndSendsTheDrawing() throws Exception {
        QAActivity activity = send("quiz start photo");
        DrawingView drawing = activity.findViewById(R.id.drawingView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolsLayer).getVisibility());

        // The camera tool asks for the permissions first, and opens the camera once they are granted.
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.image).performClick();
        // Without the permissions, clicking the image tool first starts the permission request.
        // The test grants them in the shadow and reports the result to the page itself, after
        // which the page starts the camera.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(room.app).grantPermissions(permissions);
        activity.onRequestPermissionsResult(request.requestCode, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The camera writes a photo turned by 90 degrees where it was told, and returns no data.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is stored 40 wide and 30 high, with an EXIF tag saying it is turned by 90
        // degrees.
        File photo = jpeg(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()), ExifInterface.ORIENTATION_ROTATE_90);
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        File shown = new File(drawing.getImageURI().getPath());
        // The page shows a new file, not the camera's: the photo turned upright, so its bounds
        // become 30 wide and 40 high.
        assertFalse(shown.equals(photo));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shown.getAbsolutePath(), bounds);
        assertEquals(30, bounds.outWidth);
        assertEquals(40, bounds.outHeight);

        DrawingViewTest.stroke(drawing, 10, 10, 100, 120);
        // The submit inside the tools layer sends the drawing as data, together with the session
        // id.
        activity.findViewById(R.id.toolsLayer).findViewById(R.id.submit).performClick();
        MsgHDQAAnswer answer = room.received(MsgHDQAAnswer.class);
        assertEquals(sessionId(), answer.id);
        assertNotNull(answer.data);
    }
}
