/*
 * A drawing screen that wraps a DrawingView with a toolbar for pen, eraser, undo/redo, clear,
 * rotate, image import and save. onCreateView builds the brushes, wires every button and listener,
 * and must run before any public method, since those dereference the views it assigns. Importing
 * an image is a chain: the image button starts the picker, onActivityResult sends the picked Uri
 * to the crop screen, then re-saves the cropped file upright if it carries a rotation before
 * loading it into the canvas. The toolbar slides away when drawing starts and comes back through
 * the expand button. While resumed, the view is registered with the app-wide DrawingController.
 */
package com.rentevio.smartclass.student;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.rentevio.common.utils.BitmapUtils;
import com.rentevio.common.utils.ImageUtils;
import com.rentevio.common.utils.MediaUtils;
import com.rentevio.common.widget.FloatingPanel;
import com.rentevio.drawing.DrawingStateListener;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.HistoryListener;
import com.rentevio.drawing.ScreenshotCallback;
import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.stroke.Stroke;
import com.rentevio.drawing.utils.DisplayUtils;
import com.rentevio.ik.AppContext;
import com.rentevio.ik.PaletteFragment;
import com.rentevio.smartclass.student.album.ImagePicker;
import com.rentevio.smartclass.student.files.FileOpener;
import com.sddkt.smartclass.student.R;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class DrawingFragment extends BaseFragment implements PaletteFragment.OnColorSelectedListener {
    /**
     * Identifies the built-in toolbar buttons so callers can hide them or replace their click
     * handlers through buttonFor.
     */
    public enum Tool {
        PEN,
        ERASER,
        UNDO,
        REDO,
        CLEAR,
        ROTATE_CW,      // 顺时针
        ROTATE_CCW,     // 逆时针
        IMAGE,
        SAVE,
    }

    /**
     * Only one of these is active on the DrawingView at a time. The eraser is derived from the pen
     * in onCreateView.
     */
    private Brush penBrush, eraserBrush;
    private DrawingView drawingView;

    private FrameLayout toolsLayer;
    private ImageView penButton;
    private ImageView eraserButton;
    private ImageView undoButton;
    private ImageView redoButton;
    private ImageView clearButton;
    private ImageView rotateCwButton;
    private ImageView rotateCcwButton;
    private ImageView imageButton;
    private ImageView saveButton;

    // 调色板弹窗
    private FloatingPanel palettePopup;

    /**
     * Every Tool constant maps to a button, so the trailing null only satisfies the compiler. All
     * results are null until onCreateView has assigned the fields.
     */
    private ImageView buttonFor(Tool tool) {
        switch (tool) {
            case PEN:
                return penButton;
            case ERASER:
                return eraserButton;
            case UNDO:
                return undoButton;
            case REDO:
                return redoButton;
            case CLEAR:
                return clearButton;
            case IMAGE:
                return imageButton;
            case SAVE:
                return saveButton;
            case ROTATE_CW:
                return rotateCwButton;
            case ROTATE_CCW:
                return rotateCcwButton;
        }
        return null;
    }

    /**
     * Builds a new palette panel on each call, holding a thickness slider and, through the layout,
     * the color picker that reports back via onColorSelected.
     */
    private void showPalette(View anchor) {
        View view = LayoutInflater.from(anchor.getContext()).inflate(R.layout.rentevio__view_palette, null);

        // 设置笔的粗细
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        // The slider works in dp, from 0 to 24. The initial position is the pen's current pixel
        // width converted back to dp.
        seekBar.setMax(24);
        seekBar.setProgress(Math.round(DisplayUtils.pxToDp(penBrush.getWidth())));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The width is applied only when the finger lifts, not while dragging. Values
                // below 2 are clamped: releasing at 0 snaps the slider to 2 and sets the pen to
                // dpToPx(2).
                int progress = Math.max(2, seekBar.getProgress());
                seekBar.setProgress(progress);
                penBrush.setWidth(DisplayUtils.dpToPx(progress));
            }
        });

        int w = Math.round(DisplayUtils.dpToPx(320));
        int h = Math.round(DisplayUtils.dpToPx(256));

        palettePopup = new FloatingPanel(view, w, h);
        palettePopup.setBackgroundResource(R.drawable.rentevio__bg_palette);
        palettePopup.setAnchorSide(FloatingPanel.AnchorSide.BOTTOM);
        // The x offset centers the panel on the anchor, e.g. a 100px anchor and a 960px panel give
        // (100-960)/2 = -430. The y offset moves it up by its full height plus the arrow.
        palettePopup.show(anchor, (anchor.getWidth() - w) / 2, -h - palettePopup.getArrowHeight());
    }

    private void dismissPalette() {
        if (palettePopup != null && palettePopup.isShowing()) {
            palettePopup.dismiss();
        }
        palettePopup = null;
    }

    /**
     * mutate() gives this button its own drawable state, so the tint does not spread to other
     * users of the same icon resource.
     */
    private void tintPenIcon(int color) {
        Drawable drawable = DrawableCompat.wrap(penButton.getContext().getResources().getDrawable(R.mipmap.ic_drawing_pen));
        drawable = drawable.mutate();
        DrawableCompat.setTint(drawable, color);
        penButton.setImageDrawable(drawable);
    }

    /**
     * Recolors the pen, mirrors the color on the pen icon, and closes the palette in one step.
     */
    @Override
    public boolean onColorSelected(int color) {
        penBrush.setColor(color);
        tintPenIcon(color);
        dismissPalette();
        return true;
    }

    public void setCanvasBackground(int resid) {
        drawingView.setBackgroundResource(resid);
    }

    /**
     * Turning editing off both stops input on the canvas and removes the whole tools layer,
     * including any buttons added with addTool.
     */
    public void setEditable(boolean editable) {
        drawingView.setDrawingEnabled(editable);
        toolsLayer.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    /**
     * Mark mode keeps only pen, clear, save and any added tools visible.
     */
    public void enterMarkMode(){
        drawingView.setMarkeMode(true);
        hideTools(Tool.IMAGE, Tool.ROTATE_CCW, Tool.ROTATE_CW, Tool.ERASER, Tool.UNDO, Tool.REDO);
    }

    public void clearDrawing() {
        drawingView.clear();
    }

    public void hideTools(Tool... tools) {
        for (Tool tool : tools) {
            ImageView view = buttonFor(tool);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    public void setToolClickListener(Tool tool, View.OnClickListener listener) {
        ImageView view = buttonFor(tool);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public void showImage(Uri uri) {
        drawingView.setImageURI(uri);
    }

    public void showImage(Uri uri, ImageView.ScaleType st) {
        drawingView.loadImage(uri, st);
    }

    public void exportDrawing(int quality, ScreenshotCallback cb) {
        drawingView.captureImage(quality, cb);
    }

    /**
     * attachToRoot is false so the inflated button can be cast and set up before addView appends
     * it after the existing buttons.
     */
    public ImageView addTool(int icon, View.OnClickListener listener) {
        LinearLayout tools = toolsLayer.findViewById(R.id.tools);
        ImageView button = (ImageView) LayoutInflater.from(tools.getContext()).inflate(R.layout.drawing_tool, tools, false);
        button.setImageDrawable(ImageUtils.getTintedDrawable(tools.getContext(), icon, R.color.drawing_tool));
        button.setOnClickListener(listener);
        tools.addView(button);
        return button;
    }

    /**
     * Handles two results in turn: request code 1 comes from the image button's picker, and
     * Crop.REQUEST_CROP comes from the crop screen that this method itself starts. Only a
     * successful crop reaches the final setImageURI.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // 获取选择的图片
                uri = data.getData();
                if (uri == null) {
                    return;
                }

                // The cropped copy keeps the picked Uri's last path segment as its file name
                // inside CROP_DIR. If the directory can neither be found nor created, the method
                // falls through and loads the uncropped Uri directly.
                File destinationDirectory = FileOpener.CROP_DIR;
                if (destinationDirectory.isDirectory() || destinationDirectory.mkdirs()) {
                    Crop.of(uri, Uri.fromFile(new File(destinationDirectory, uri.getLastPathSegment()))).start(getActivity(), this);
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                uri = data.getParcelableExtra("output");
                // 图片带有旋转角度时, 旋转后重新保存
                if (uri != null) {
                    // Only file Uris can be read for their rotation tag and rewritten; other
                    // schemes are loaded as they are.
                    if ("file".equals(uri.getScheme())) {
                        File f = new File(uri.getPath());
                        int deg = BitmapUtils.readRotationDegree(f.getAbsolutePath());
                        if (deg != 0) {
                            Log.i("图片旋转了", deg + "度");
                            Bitmap bitmap = BitmapUtils.decodeFile(AppContext.get(), f);
                            if (bitmap != null) {
                                Bitmap rotatedBitmap = BitmapUtils.rotate(bitmap, deg);
                                // When rotate hands back the same bitmap there is nothing new to
                                // save. Otherwise the result keeps the original name and PNG/JPEG
                                // format, and the Uri switches to the new file only if saving
                                // produced an existing file.
                                if (rotatedBitmap != null && bitmap != rotatedBitmap) {
                                    Bitmap.CompressFormat fmt;
                                    String lowerCaseName = f.getName().toLowerCase();
                                    if (lowerCaseName.endsWith(".png")) {
                                        fmt = Bitmap.CompressFormat.PNG;
                                    } else {
                                        fmt = Bitmap.CompressFormat.JPEG;
                                    }
                                    f = BitmapUtils.saveBitmap(rotatedBitmap, FileOpener.CROP_DIR, f.getName(), fmt);
                                    if (f != null && f.exists()) {
                                        uri = Uri.fromFile(f);
                                    }
                                }
                                BitmapUtils.recycle(rotatedBitmap);
                                BitmapUtils.recycle(bitmap);
                            }
                        }
                    }
                    // The media scan runs for every non-null crop result, whether or not it was
                    // rotated.
                    MediaUtils.scanFile(getContext(), new File(uri.getPath()));
                } else {
                    return;
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                Log.e("Crop photo", data.toString());
                return;
            } else {
                return;
            }
        } else {
            return;
        }

        drawingView.setImageURI(uri);
    }

    /**
     * Listeners are attached before the brushes exist; this works because they only read penBrush
     * and eraserBrush when clicked, after this method has returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        View view = inflater.inflate(R.layout.fragment_drawing, container, false);

        drawingView = view.findViewById(R.id.drawingView);
        drawingView.setBackgroundResource(R.color.drawingBackground);

        toolsLayer = view.findViewById(R.id.toolsLayer);

        penButton = view.findViewById(R.id.pen);
        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the already active pen opens the palette instead of reselecting
                // the brush.
                if (penButton.isActivated()) {
                    showPalette(v);
                    return;
                }
                // The activation highlight moves only when the DrawingView accepts the brush
                // change.
                if (drawingView.setBrush(penBrush)) {
                    penButton.setActivated(true);
                    eraserButton.setActivated(false);
                }
            }
        });

        eraserButton = view.findViewById(R.id.eraser);
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawingView.setBrush(eraserBrush)) {
                    eraserButton.setActivated(true);
                    penButton.setActivated(false);
                }
            }
        });

        undoButton = view.findViewById(R.id.undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawingView.undo();
            }
        });

        redoButton = view.findViewById(R.id.redo);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawingView.redo();
            }
        });

        clearButton = view.findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawingView.clear();
            }
        });

        rotateCwButton = view.findViewById(R.id.rotateCW);
        rotateCwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positive degrees rotate clockwise, matching ROTATE_CW; ROTATE_CCW below passes
                // -90.
                drawingView.rotate(90);
            }
        });

        rotateCcwButton = view.findViewById(R.id.rotateCCW);
        rotateCcwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawingView.rotate(-90);
            }
        });

        imageButton = view.findViewById(R.id.image);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ImagePicker.class);
                // Request code 1 is the value onActivityResult checks to start the crop step.
                startActivityForResult(intent, 1);
            }
        });

        saveButton = view.findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each save gets a newly generated name in SAVE_DIR and is written as JPEG at
                // quality 90. The callbacks only report the outcome with a toast.
                File file = new File(FileOpener.SAVE_DIR, ImageUtils.generateFileName(null) + ".jpg");
                drawingView.saveImage(file, 90, new ScreenshotCallback() {
                    @Override
                    public void onFailure() {
                        Toast.makeText(drawingView.getContext(), R.string.drawing_screenshot_failure, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(File file) {
                        Toast.makeText(drawingView.getContext(), R.string.drawing_screenshot_successful, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // The immediate notifyHistoryChanged sets the undo and redo buttons' initial enabled
        // state, before any stroke exists.
        drawingView.addHistoryListener(new HistoryListener() {
            @Override
            public void onHistoryChanged(DrawingView dv, boolean u, boolean r) {
                undoButton.setEnabled(u);
                redoButton.setEnabled(r);
            }
        }).notifyHistoryChanged();

        // The eraser is a copy of the pen with a 48dp width and the eraser flag. Later color or
        // width changes to the pen are made on penBrush only.
        penBrush = new Brush(DisplayUtils.dpToPx(3), Color.parseColor("#00FF00"));
        eraserBrush = (Brush) penBrush.copy().setWidth(DisplayUtils.dpToPx(48)).setEraser(true);
        drawingView.setBrush(penBrush);
        penButton.setActivated(true);
        tintPenIcon(penBrush.getColor());

        ImageView expandButton = toolsLayer.findViewById(R.id.expand);
        // The expand button starts invisible and is faded in only by hideToolbar once drawing
        // begins.
        expandButton.setAlpha(0f);
        expandButton.setImageDrawable(ImageUtils.getTintedDrawable(context, R.mipmap.ic_expand_up, R.color.drawing_tool));
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToolbar();
            }
        });

        // Of these callbacks only onDrawingStarted acts, hiding the toolbar so it does not cover
        // the canvas while the user draws.
        drawingView.setOnDrawingStateListener(new DrawingStateListener() {
            @Override
            public void onDrawingStarted() {
                hideToolbar();
            }

            @Override
            public void onDrawingFinished() {
            }

            @Override
            public void onStrokeStarted(Stroke stroke) {
            }

            @Override
            public void onStrokeUpdated(Stroke stroke) {
            }

            @Override
            public void onStrokeFinished(Stroke stroke) {
            }

            @Override
            public void onStrokeRemoved(Stroke stroke) {
            }

            @Override
            public void onPageSelected(int pageIndex) {
            }

            @Override
            public void onPageAdded(int pageIndex) {
            }

            @Override
            public void onMatrixChanged(Matrix matrix) {
            }
        });
        return view;
    }

    // 展开工具栏
    private void showToolbar() {
        View tools = toolsLayer.findViewById(R.id.tools);
        if (tools.getWidth() <= 0 || tools.getHeight() <= 0 || tools.getY() <= 0) {
            return;
        }
        View expand = toolsLayer.findViewById(R.id.expand);
        ObjectAnimator showTools = ObjectAnimator.ofFloat(tools, "alpha", 0.8f, 1f);
        ObjectAnimator moveTools = ObjectAnimator.ofFloat(tools, "y", tools.getHeight(), 0);
        ObjectAnimator hideExpand = ObjectAnimator.ofFloat(expand, "alpha", 1f, 0f);
        ObjectAnimator moveExpand = ObjectAnimator.ofFloat(expand, "y", expand.getY(), tools.getHeight());
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(150);
        animatorSet.play(hideExpand).with(moveExpand).before(showTools).with(moveTools);
        animatorSet.start();
    }

    // 隐藏工具栏
    private void hideToolbar() {
        View expand = toolsLayer.findViewById(R.id.expand);
        View tools = toolsLayer.findViewById(R.id.tools);
        // Acts only when the bar is laid out and fully up at y = 0, which keeps repeated drawing
        // starts from restarting the animation.
        if (tools.getWidth() <= 0 || tools.getHeight() <= 0 || expand.getHeight() <= 0 || tools.getY() != 0) {
            return;
        }
        ObjectAnimator hideTools = ObjectAnimator.ofFloat(tools, "alpha", 1f, 0.8f);
        ObjectAnimator moveTools = ObjectAnimator.ofFloat(tools, "y", 0, tools.getHeight());
        ObjectAnimator showExpand = ObjectAnimator.ofFloat(expand, "alpha", 0f, 1f);
        // The expand button is centered vertically in the space the tools occupied, using integer
        // division: tools 120px and button 48px give (120-48)/2 = 36.
        ObjectAnimator moveExpand = ObjectAnimator.ofFloat(expand, "y", expand.getY(), (tools.getHeight() - expand.getHeight()) / 2);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(150);
        // The tools slide down by their own height and dim to 0.8, then the expand button fades
        // in. Each phase lasts 150ms.
        animatorSet.play(hideTools).with(moveTools).before(showExpand).with(moveExpand);
        animatorSet.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause, and registering again on resume, means the controller refers to
        // this view only while the fragment is in the foreground.
        DrawingController cont = App.getDrawingController();
        if (cont != null) {
            cont.setDrawingView(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DrawingController cont = App.getDrawingController();
        if (cont != null) {
            cont.setDrawingView(drawingView);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any open palette so the popup does not outlive the views it was anchored to.
        dismissPalette();
    }
}
