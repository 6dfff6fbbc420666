/*
 * Builds a centered, toast-animated overlay that cannot take focus, from either a praise layout or
 * a negative layout with optional text. show adds it to the WindowManager and removes it five
 * seconds later on the main thread. The showing flag keeps add and remove paired for this one
 * view. The Context is held only through a SoftReference, so show and hide both do nothing once it
 * has been cleared.
 */
package com.rentevio.smartclass.show;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sddkt.smartclass.student.R;

import java.lang.ref.SoftReference;

final class ShowWindow {
    private SoftReference<Context> sContext;

    private Handler handler;

    private final WindowManager.LayoutParams params;

    private final View view;
    private boolean showing;

    ShowWindow(Context context, String point, boolean isPraise) {
        sContext = new SoftReference<>(context);
        handler = new Handler(Looper.getMainLooper());
        final LayoutInflater inflater = LayoutInflater.from(context);
        params = new WindowManager.LayoutParams();
        // Android O and later accept only TYPE_APPLICATION_OVERLAY for app overlays, while older
        // versions use TYPE_SYSTEM_ALERT; either one needs overlay permission, or addView throws
        // and show catches the error.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1.0f;
        params.gravity = Gravity.CENTER;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_FOCUSABLE lets key input and focus stay with the window beneath the overlay.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.windowAnimations = android.R.style.Animation_Toast;
        if (isPraise) {
            view = inflater.inflate(R.layout.student_show_positive, null);
        } else {
            view = inflater.inflate(R.layout.student_show_negative, null);
        }
        // A null point leaves the layout's own text in the info view.
        if (point != null) {
            ((TextView) view.findViewById(R.id.info)).setText(point);
        }
    }

    void show() {
        Context context = sContext.get();
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // While the view is showing, another call to show does nothing and schedules no second
            // timer.
            if (!showing) {
                try {
                    wm.addView(view, params);
                    showing = true;
                    // Removes the view after 1000 * 5 = 5000 ms through the main-looper handler.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    }, 1000 * 5);
                } catch (Exception e) {
                    // If addView fails, showing stays false and no hide is scheduled.
                    e.printStackTrace();
                }
            }
        }
    }

    private void hide() {
        Context context = sContext.get();
        if (context != null) {
            if (showing) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(view);
                showing = false;
            }
        }
    }
}
