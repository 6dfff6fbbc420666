package com.rentevio.smartclass.student.test;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.rentevio.drawing.DrawingView;
import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.smartclass.student.utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageBrowserTest {
    private static File image(File dir, String name) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** One finger dragged sideways by dx from the middle of the view. */
    private static void drag(DrawingView view, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void openedImageSwipesThroughItsFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As in the app, the service has set the working directory before FileManager is used.
        Classroom.startService(YKStudent.ClassConfig.PUBLIC_CLASS_ID, false);
        File dir = new File(app.getFilesDir(), "pictures");
        dir.mkdirs();
        File a = image(dir, "a.png");
        File b = image(dir, "b.png");
        File c = image(dir, "c.png");
        new File(dir, "notes.txt").createNewFile();

        FileManager.openUri(app, Uri.fromFile(b));
        ImageBrowserActivity activity = Pages.open(ImageBrowserActivity.class).get();
        DrawingView view = activity.findViewById(R.id.drawingView);
        assertEquals(Uri.fromFile(b), view.getImageURI());

        // A short pull does not bring the arrow fully in.
        drag(view, 20);
        assertEquals(Uri.fromFile(b), view.getImageURI());
        // Pulling the image right past its edge shows the previous image, left the next one; the
        // folder's other files are not among them.
        drag(view, 200);
        assertEquals(Uri.fromFile(a), view.getImageURI());
        drag(view, 200);
        assertEquals(Uri.fromFile(a), view.getImageURI());
        drag(view, -200);
        drag(view, -200);
        drag(view, -200);
        assertEquals(Uri.fromFile(c), view.getImageURI());
        YKStudent.getInstance().stopService(app);
    }
}
