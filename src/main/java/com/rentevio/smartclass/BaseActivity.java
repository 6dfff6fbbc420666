package com.rentevio.smartclass;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of the app's screens: work that touches the UI can be held back until the screen is in
 * the foreground.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pendingTasks = new LinkedList<>();
    private boolean foreground;

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        // Tasks held back while in the background run now, in the order they were handed in.
        while (foreground && !pendingTasks.isEmpty()) {
            pendingTasks.remove(0).run();
        }
    }

    @Override
    protected void onPause() {
        foreground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        pendingTasks.clear();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs the task now when the screen is in the foreground, otherwise when it next resumes.
     * May be called from any thread; the task always runs on the UI thread.
     */
    public void handleTaskInForeground(Runnable task) {
        runOnUiThread(() -> {
            if (foreground) {
                task.run();
            } else if (!isFinishing()) {
                pendingTasks.add(task);
            }
        });
    }

    /**
     * Full screen: hides the navigation and status bars until the user swipes them in.
     */
    public void hideNavigation() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public void runOnUiThreadDelayed(Runnable r, long delayMs) {
        handler.postDelayed(r, delayMs);
    }

    /**
     * Opens the camera to take a photo; the result comes back to onActivityResult with this
     * request code.
     *
     * @return file Uri of the photo the camera is asked to write, or null when no camera app
     * could be opened
     */
    public Uri startCaptureActivityForResult(int requestCode) {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            return null;
        }
        File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // The camera is another app: from Android N on it gets a content Uri with write access,
        // while the caller keeps the file Uri to read the photo back.
        Uri output = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(this, CFileProvider.AUTHORITY, photo)
                : Uri.fromFile(photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no camera app", e);
            return null;
        }
        return Uri.fromFile(photo);
    }
}
