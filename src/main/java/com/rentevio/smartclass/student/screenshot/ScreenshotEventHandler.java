package com.rentevio.smartclass.student.screenshot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.ScreenshotCallback;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.core.OnScreenshotListener;
import com.rentevio.smartclass.msg.MsgHDDrawing;
import com.rentevio.smartclass.msg.MsgHDScreenshot;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.smartclass.student.utils.FileManager;

import java.io.File;

/**
 * The console's picture to annotate (opens DrawingActivity) and the console's screenshot
 * requests.
 */
public class ScreenshotEventHandler extends EventHandlerCompat {
    private static final int QUALITY = 80;

    // Set while a drawing page is resumed; screenshots are taken from it instead of the screen.
    private DrawingView drawingView;
    // Local background picture of the page being opened, reported with onDrawingBegin.
    private String background;

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl rc, Msg msg) {
        if (msg instanceof MsgHDDrawing) {
            MsgHDDrawing m = (MsgHDDrawing) msg;
            if (m.action == MsgHDDrawing.ACTION_OPEN) {
                // The nanoTime name gives each picture its own temp file.
                final File img = new File(FileManager.DIR_TEMP, System.nanoTime() + ".jpg");
                if (m.data != null) {
                    FileUtil.bytes2File(img, m.data);
                }
                // The local file is used only when bytes were written to it; otherwise imageUrl
                // goes through getRealUrl.
                final String url = img.isFile() ? null : getRealUrl(m.imageUrl);
                runOnUiThread(() -> openDrawing(m.capture, img.isFile() ? img : null, url));
            } else if (m.action == MsgHDDrawing.ACTION_CLOSE) {
                runOnUiThread(this::closePage);
            }
            return true;
        } else if (msg instanceof MsgHDScreenshot) {
            if (((MsgHDScreenshot) msg).action == MsgHDScreenshot.ACTION_REQUEST) {
                runOnUiThread(() -> screenshot(rc));
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onPageOpened() {
        super.onPageOpened();
        YKStudent.getEvent().onDrawingBegin(background);
    }

    @Override
    protected void onPageClosed() {
        super.onPageClosed();
        YKStudent.getEvent().onDrawingEnd();
    }

    private void openDrawing(boolean capture, File image, String url) {
        Bundle args = new Bundle();
        args.putBoolean(DrawingActivity.ARG_CAPTRUE, capture);
        Uri data = null;
        if (!capture) {
            data = image != null ? Uri.fromFile(image) : url != null ? Uri.parse(url) : null;
        }
        background = image != null ? image.getAbsolutePath() : null;
        // CLEAR_TOP replaces a drawing page already showing with the new picture.
        openPage(DrawingActivity.class, data, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, args);
    }

    /**
     * Set by DrawingFragment while it is resumed, null otherwise.
     */
    void setDrawingView(DrawingView view) {
        drawingView = view;
    }

    /**
     * Sends the annotated picture of the drawing page to the console.
     */
    void submitDrawings() {
        DrawingView view = drawingView;
        if (view == null) {
            return;
        }
        view.screenshot(QUALITY, new ScreenshotCallback() {
            @Override
            public void onScreenshotSuccessful(File savedFile) {
                MsgHDDrawing msg = new MsgHDDrawing();
                msg.action = MsgHDDrawing.ACTION_SUBMIT;
                msg.data = FileUtil.file2Bytes(savedFile);
                if (msg.data != null) {
                    sendMsg(msg);
                }
            }

            @Override
            public void onScreenshotFailure() {
            }
        });
    }

    /**
     * Answers the console's request with the drawing page when one is showing, else with the
     * screen.
     */
    private void screenshot(IRemoteControl rc) {
        DrawingView view = drawingView;
        if (view != null) {
            view.screenshot(QUALITY, new ScreenshotCallback() {
                @Override
                public void onScreenshotSuccessful(File savedFile) {
                    sendScreenshot(savedFile);
                }

                @Override
                public void onScreenshotFailure() {
                    sendScreenshot(null);
                }
            });
        } else {
            rc.requestMediaProjection((control, projection) -> {
                if (projection == null) {
                    sendScreenshot(null);
                    return;
                }
                control.screenshot(0, new OnScreenshotListener() {
                    @Override
                    public void onScreenshotStart() {
                    }

                    @Override
                    public void onScreenshotResult(File file) {
                        sendScreenshot(file);
                    }
                });
            });
        }
    }

    private void sendScreenshot(File file) {
        MsgHDScreenshot msg = new MsgHDScreenshot();
        msg.action = MsgHDScreenshot.ACTION_RESULT;
        msg.data = file != null ? FileUtil.file2Bytes(file) : null;
        sendMsg(msg);
    }
}
