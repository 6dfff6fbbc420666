/*
 * Shows a small floating overlay window, anchored to the bottom-right corner, that holds one
 * button switching between entering and leaving the media player through the supplied
 * IMediaAction. The constructor builds the window parameters, inflates the view and wires the tap
 * and drag listeners. show() posts a task on the main looper that waits for the overlay permission
 * and then adds the view, and hide() cancels that task and removes the view. The showing flag is
 * shared by these methods and by drag handling, so position changes are pushed only to a window
 * that is attached.
 */
package com.rentevio.smartclass.student.live;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.student.R;

final class MediaWindow {
    private final View view;
    private TextView mediaButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

    MediaWindow(final Context context, final IMediaAction action) {
        // From API 26 on, app overlays must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ALERT.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1.0f;
        params.gravity = Gravity.END | Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        // Not focusable, so key input and focus stay with the activity beneath the overlay.
        params.flags = LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_FOCUSABLE;

        view = LayoutInflater.from(context).inflate(R.layout.student__media_window, null);
        mediaButton = view.findViewById(R.id.mediaButton);
        // Inside the listener, view is the tapped button. Its tag starts null, so the first tap
        // takes the else branch: it tags the button, calls leaveMediaPlayer and shows the enter
        // text. The next tap clears the tag and calls enterMediaPlayer. Taps do nothing while no
        // remote control is configured.
        mediaButton.setOnClickListener(view -> {
            if (Config.getRemoteControl() == null) {
                return;
            }
            if (view.getTag() != null) {
                view.setTag(null);
                action.enterMediaPlayer();
                mediaButton.setText(R.string.student__media_info_exit);
            } else {
                view.setTag("true");
                action.leaveMediaPlayer();
                mediaButton.setText(R.string.student__media_info_enter);
            }
        });
        FloatFrameLayout floatFrameLayout = (FloatFrameLayout) view;
        floatFrameLayout.setOnUpdateViewPositionListener((view, x, y) -> {
            final int screenHeight = view.getResources().getDisplayMetrics().heightPixels;
            // With bottom gravity, params.y counts up from the screen's bottom, so the reported y
            // is turned into a bottom offset: a screen height of 1920, y of 1500 and view height
            // of 120 give 300.
            final int offsetY = screenHeight - y - view.getHeight();
            updatePosition(x, offsetY);
        });
    }

    private void updatePosition(int x, int y) {
        params.y = y;
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null && showing) {
            wm.updateViewLayout(view, params);
        }
    }

    private boolean showing;
    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            final Context context = view.getContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                // Polls every two seconds until the overlay permission is granted or hide()
                // removes this callback.
                handler.postDelayed(this, 2000L);
            } else {
                if (!showing) {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        wm.addView(view, params);
                    }
                    // Set even when no WindowManager was found, so later show() calls return at
                    // once.
                    showing = true;
                }
            }
        }
    };

    void show() {
        if (showing) {
            return;
        }
        handler.post(showTask);
    }

    void hide() {
        // Removing the pending task first stops a permission poll that is still waiting.
        handler.removeCallbacks(showTask);
        if (showing) {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(view);
            }
            showing = false;
        }
    }
}
