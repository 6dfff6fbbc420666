/*
 * Hosts a DrawingFragment in one of two modes chosen by the launching intent. In capture mode the
 * student takes a photo, may crop it, then annotates and submits it. In the other mode the
 * intent's data URI is shown as a fixed background to draw on. Taking a photo first requests any
 * missing permissions and retries from the permission callback; the returned photo is turned
 * upright when needed, then either sent to the crop flow or shown directly. Both modes submit
 * through the ScreenshotEventHandler found on the remote control, and back presses and volume keys
 * are swallowed.
 */
package com.rentevio.smartclass.student.screenshot;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.YKStudent;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DrawingActivity extends BaseActivity {

    /**
     * Static and mutable, so it is shared by every instance; it is read only in onCreate, so a
     * change affects later launches, and when true the annotate mode gets no submit tool.
     */
    public static boolean UseLegencyIRS = false;
    /**
     * Key of the boolean intent extra that selects capture mode; a missing extra means annotate
     * mode.
     */
    public static final String ARG_CAPTRUE = "captrue";
    /**
     * Marks the camera result in onActivityResult; every other request code there is handed to the
     * crop handler.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 7;
    private static final int REQUEST_PERMISSION_AND_CAPTURE_IMAGE = 5;

    private View editTools;
    private View captureHint;
    private boolean capture;
    private Uri dataSource;
    /**
     * photoUri is the capture target kept as a fallback when the camera returns no data;
     * currentImage stays null until a photo or crop arrives, and that null gates submit and both
     * rotations.
     */
    private Uri photoUri, currentImage;
    private DrawingFragment drawing;

    // 获取临时文件夹
    private File getTempDir() {
        return Config.getTempDirectory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        dataSource = intent.getData();
        capture = intent.getBooleanExtra(ARG_CAPTRUE, false);
        setContentView(R.layout.student__activity_drawing);

        View captureToolbar = findViewById(R.id.captureToolbar);
        captureHint = findViewById(R.id.captureHint);
        drawing = (DrawingFragment) getSupportFragmentManager().findFragmentById(R.id.drawingFragment);
        // Without the fragment nothing is wired up and the layout is shown with no working
        // controls.
        if (drawing != null) {
            if (capture) {
                drawing.setBackgroundResource(android.R.color.white);
                // Drawing stays off until a photo is loaded; onActivityResult turns it back on.
                drawing.setDrawingEnabled(false);
                captureToolbar.setVisibility(View.VISIBLE);
                captureHint.setVisibility(View.VISIBLE);
                captureToolbar.findViewById(R.id.takePhoto).setOnClickListener(v -> takePhoto());
                captureToolbar.findViewById(R.id.submit).setOnClickListener(v -> {
                    if (currentImage == null) {
                        Toast.makeText(v.getContext(), R.string.student__toast_capture_hint, Toast.LENGTH_SHORT).show();
                    } else {
                        ScreenshotEventHandler h = getEventHandler();
                        // With no registered handler the tap does nothing, and no confirmation is
                        // shown.
                        if (h != null) {
                            h.submitDrawings();
                            Snackbar.make(findViewById(android.R.id.content), R.string.student__toast_drawing_submit_succuss,
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
                editTools = findViewById(R.id.editTools);
                editTools.findViewById(R.id.rotateCCW).setOnClickListener(v -> rotateCCW());
                editTools.findViewById(R.id.rotateCW).setOnClickListener(v -> rotateCW());
            } else {
                drawing.setBackgroundResource(android.R.color.white);
                drawing.setImageURI(dataSource, ImageView.ScaleType.FIT_XY);
                // Leaves only the tools not listed here, such as clear, so the supplied image
                // cannot be replaced, rotated or erased.
                drawing.disableDrawingTools(DrawingFragment.DrawingTool.IMAGE,
                        DrawingFragment.DrawingTool.ROTATE_CW,
                        DrawingFragment.DrawingTool.ROTATE_CCW,
                        DrawingFragment.DrawingTool.ERASER,
                        DrawingFragment.DrawingTool.UNDO,
                        DrawingFragment.DrawingTool.REDO);
                View clear = drawing.getDrawingTool(DrawingFragment.DrawingTool.CLEAR);
                if (clear != null)
                    clear.setOnLongClickListener(v -> {
                        drawing.reset();
                        Uri uri = drawing.getImageURI();
                        // This compares references, so even an equal but distinct Uri object
                        // causes the background to be set again.
                        if (uri != dataSource)
                            drawing.setImageURI(dataSource, ImageView.ScaleType.FIT_XY);
                        return true;
                    });
                if (!UseLegencyIRS) {
                    drawing.addDrawingTool(R.layout.student__drawing_tool_submit)
                            .findViewById(R.id.submit)
                            .setOnClickListener(v -> {
                                ScreenshotEventHandler h = getEventHandler();
                                if (h != null) {
                                    h.submitDrawings();
                                    Snackbar.make(findViewById(android.R.id.content),
                                            R.string.student__toast_drawing_submit_succuss,
                                            Snackbar.LENGTH_LONG)
                                            .show();
                                }
                            });
                }
            }
        }
    }


    /**
     * Returns null when there is no remote control or it has no handler of this type.
     */
    private ScreenshotEventHandler getEventHandler() {
        IRemoteControl r = Config.getRemoteControl();
        return r != null ? r.findEventHandler(ScreenshotEventHandler.class) : null;
    }

    // 拍照
    private void takePhoto() {

        // Collects only the permissions still missing, so a request covers exactly those.
        List<String> permissions = new ArrayList<>();
        // 检查相机权限
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        String appid = getApplicationContext().getPackageName();
        File workingDir = Config.getWorkingDirectory();
        // A null working directory, or one whose path lacks the package name, is taken to be on
        // external storage and so needs write permission.
        if (workingDir == null || !workingDir.getAbsolutePath().contains(appid)) {// 自定义工作文件夹，没有存在包名就是要存在外部存储上
            // 检查写外部存储权限
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        if (permissions.size() > 0) {
            String[] pArray = new String[permissions.size()];
            permissions.toArray(pArray);
            permissions.clear();
            // Returns without capturing; onRequestPermissionsResult calls takePhoto again, which
            // re-checks both permissions before launching the camera.
            ActivityCompat.requestPermissions(this, pArray, REQUEST_PERMISSION_AND_CAPTURE_IMAGE);
            return;
        }

        // The URI returned by the capture launch is kept for onActivityResult to fall back on.
        photoUri = startCaptureActivityForResult(REQUEST_CODE_TAKE_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_AND_CAPTURE_IMAGE) {
            boolean permitted = true;
            // Any single denial cancels the capture; an empty result array leaves permitted true,
            // so takePhoto runs again and re-checks.
            for (int i = 0; i < grantResults.length; i++) {
                // 如果权限被拒
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permitted = false;
                    break;
                }
            }

            // 如果权限都是接受的，则拍照
            if (permitted) {
                takePhoto();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes both volume keys so they have no effect on this screen.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empty and without super, so the back key never closes this activity.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) { // 拍照
            // Prefers the URI in the result intent; photoUri is used only when the result is
            // RESULT_OK, so a cancelled capture with no data leaves photo null and nothing
            // changes.
            Uri photo = data != null ? data.getData() : null;
            if (photo == null && resultCode == RESULT_OK) {
                photo = photoUri;
            }
            if (photo != null) {
                // Only file URIs can be checked for rotation; other schemes go on unrotated.
                if ("file".equals(photo.getScheme()) && photo.getPath() != null) {
                    File imgFile = new File(photo.getPath());
                    if (imgFile.exists()) {
                        int degree = BitmapUtil.getBitmapDegree(imgFile.getAbsolutePath());
                        // For example, a degree of 90 decodes the file, rotates it by 90 and saves
                        // a new JPEG, which then replaces photo.
                        if (degree != 0) { // 部分图片拍摄后会旋转，需要调整为正常的方向
                            Log.e("图片旋转了", degree + "度");
                            Bitmap source = BitmapUtil.decodeFile(this, imgFile);
                            if (source != null) {
                                Bitmap rotate = BitmapUtil.rotateBitmapByDegree(source, degree);
                                // A null result or the same bitmap object means no rotation
                                // happened, so no new file is written.
                                if (rotate != null && source != rotate) {
                                    // The nanoTime value gives each rotated copy its own file name
                                    // in the temp directory.
                                    File outFile = BitmapUtil.saveBitmap(rotate, getTempDir(), String.valueOf(System.nanoTime()), Bitmap.CompressFormat.JPEG);
                                    if (outFile != null && outFile.exists()) {
                                        photo = Uri.fromFile(outFile);
                                    }
                                }
                                // Both bitmaps are released once the file is written, since only
                                // the saved file is used from here on.
                                BitmapUtil.recycle(rotate);
                                BitmapUtil.recycle(source);
                            }
                        }
                    }
                }
                // With crop support the result comes back later through the else branch below,
                // rather than being shown here.
                if (YKStudent.getEvent().isSupportUCrop()) {
                    YKStudent.getEvent().onCropImageFromActivity(this, photo);
                } else {
                    currentImage = photo;
                    FileUtil.fileScan(this, photo);
                    // The view changes are queued through handleTaskInForeground instead of being
                    // applied directly in this callback.
                    handleTaskInForeground(() -> {
                        captureHint.setVisibility(View.GONE);
                        drawing.setImageURI(currentImage, ImageView.ScaleType.CENTER_INSIDE);
                        drawing.setDrawingEnabled(true);
                    });
                }
            }
        } else {
            // Every request code other than the camera one goes here; a null return leaves the
            // current image unchanged.
            final Uri crop = YKStudent.getEvent().onCropImageResult(requestCode, resultCode, data);
            if (crop != null) {
                currentImage = crop;
                handleTaskInForeground(() -> {
                    captureHint.setVisibility(View.GONE);
                    drawing.setImageURI(crop, ImageView.ScaleType.CENTER_INSIDE);
                    drawing.setDrawingEnabled(true);
                });
            }
        }

    }

    /**
     * Does nothing before an image is loaded; -90 turns the image a quarter turn counterclockwise.
     */
    private void rotateCCW() {
        if (currentImage != null) {
            drawing.rotateImage(-90);
        }
    }

    /**
     * Likewise ignored until currentImage is set; 90 is a quarter turn clockwise.
     */
    private void rotateCW() {
        if (currentImage != null) {
            drawing.rotateImage(90);
        }
    }
}
