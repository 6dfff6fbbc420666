package com.rentevio.drawing;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.rentevio.drawing.brush.PenBrush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawingViewTest {
    public static void stroke(DrawingView view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void undoRedo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawingView view = new DrawingView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        boolean[] state = new boolean[2];
        view.setOnUndoRedoStateListener((sender, canUndo, canRedo) -> {
            state[0] = canUndo;
            state[1] = canRedo;
        }).notifyUndoRedoStateListener();
        view.setBrush(new PenBrush(6, Color.RED));

        stroke(view, 10, 10, 100, 100);
        stroke(view, 100, 10, 10, 100);
        assertArrayEquals(new boolean[]{true, false}, state);
        view.undo();
        assertArrayEquals(new boolean[]{true, true}, state);
        view.undo();
        assertArrayEquals(new boolean[]{false, true}, state);
        view.redo();
        assertArrayEquals(new boolean[]{true, true}, state);
        // A new stroke drops what could be redone.
        stroke(view, 50, 50, 60, 60);
        assertArrayEquals(new boolean[]{true, false}, state);
        view.clear();
        assertArrayEquals(new boolean[]{false, false}, state);
        // With drawing off, a drag moves nothing onto the drawing.
        view.setDrawingEnabled(false);
        stroke(view, 10, 10, 100, 100);
        assertArrayEquals(new boolean[]{false, false}, state);
    }
}
