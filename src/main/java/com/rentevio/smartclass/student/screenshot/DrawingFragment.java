/*
 * Hosts a DrawingView under a toolbar of pen, eraser, undo, redo, clear, rotate, image and save
 * buttons. onCreateView wires each button to a call on the view, and the pen and eraser activated
 * flags change only when the view accepts the brush. Brush size and color are read from and stored
 * through DrawingWindow, matched against three preset colors and three preset sizes, and picked
 * from a popup grid whose child index encodes both. Picked or cropped images return through
 * onActivityResult, are rotated upright when the file reports a nonzero angle, and become the
 * view's background. While resumed, the fragment lends its DrawingView to the remote control's
 * ScreenshotEventHandler, and on pause it takes the view back.
 */
package com.rentevio.smartclass.student.screenshot;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.Util;
import com.rentevio.common.widget.PopupWindow;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.OnDrawingStateListener;
import com.rentevio.drawing.ScreenshotCallback;
import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.brush.PenBrush;
import com.rentevio.drawing.model.DrawingStep;
import com.rentevio.drawing.util.Helper;
import com.rentevio.smartclass.BaseFragment;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.miracast.DrawingWindow;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.smartclass.student.utils.FileManager;

import java.io.File;

/**
 * Public methods below delegate to drawingView or toolbar, so they can only be called after
 * onCreateView has assigned them.
 */
public class DrawingFragment extends BaseFragment {

    /**
     * onActivityResult compares against this value to tell an image-pick result apart; any other
     * request code falls to the crop branch.
     */
    private static final int REQUEST_CODE_CHOOSE = 1;

    /**
     * Resolved on each call, so a save uses the working directory as it is at that moment;
     * drawings go under its Drawings subfolder.
     */
    private File getSnapshotDir() {
        return new File(Config.getWorkingDirectory(), "Drawings");
    }

    /**
     * Package-private rather than private; every toolbar handler and public delegate below acts on
     * this one view.
     */
    DrawingView drawingView;
    /**
     * Both brushes are built once in onCreateView; the eraser comes from penBrush.copy() with a 48
     * dp size and the eraser flag, so switching tools swaps between two objects.
     */
    private PenBrush penBrush;
    private PenBrush eraserBrush;
    private ImageView penTool;
    private ImageView eraserTool;
    private ImageView undoTool;
    private ImageView redoTool;
    private ImageView clearTool;
    private ImageView imageTool;
    private ImageView saveTool;
    private ImageView rotateCWTool;
    private ImageView rotateCCWTool;
    private FrameLayout toolbar;
    /**
     * Non-null only while the preset popup is open; hidePalette dismisses it and clears the
     * reference.
     */
    private PopupWindow paletteWindow;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.student__fragment_drawing, container, false);
        drawingView = view.findViewById(R.id.drawingView);
        drawingView.setBackgroundResource(R.color.student__drawingBackground);

        // 工具栏
        toolbar = view.findViewById(R.id.toolsLayer);
        View toolsView = view.findViewById(R.id.tools);

        // 画笔
        penTool = toolsView.findViewById(R.id.pen);
        // A tap on the already active pen opens the preset palette; otherwise it asks the view to
        // switch to the pen. The activated flags change only when setBrush returns true, so a
        // refused switch leaves both buttons as they were.
        penTool.setOnClickListener(v -> {
            if (penTool.isActivated()) {
                // 显示画笔参数设置面板
                showPalette(v);
            } else if (drawingView.setBrush(penBrush)) {
                penTool.setActivated(true);
                eraserTool.setActivated(false);
            }
        });

        // 橡皮擦
        eraserTool = toolsView.findViewById(R.id.eraser);
        eraserTool.setOnClickListener(v -> {
            // The eraser has no palette, so a repeat tap just calls setBrush again with the same
            // brush.
            if (drawingView.setBrush(eraserBrush)) {
                eraserTool.setActivated(true);
                penTool.setActivated(false);
            }
        });

        // 撤销
        undoTool = toolsView.findViewById(R.id.undo);
        undoTool.setOnClickListener(v -> {
            drawingView.undo();
        });

        // 重做
        redoTool = toolsView.findViewById(R.id.redo);
        redoTool.setOnClickListener(v -> {
            drawingView.redo();
        });

        // 清除画布
        clearTool = toolsView.findViewById(R.id.clear);
        clearTool.setOnClickListener(v -> {
            // Clearing also switches back to the pen, so a user who cleared while erasing can draw
            // again at once.
            drawingView.clear();

            // 清屏时，同时启用画笔
            if (drawingView.setBrush(penBrush)) {
                penTool.setActivated(true);
                eraserTool.setActivated(false);
            }
        });

        // 顺时针旋转
        rotateCWTool = toolsView.findViewById(R.id.rotateCW);
        rotateCWTool.setOnClickListener(v -> {
            // Rotation applies only to a background image; with no image URI the tap does nothing.
            if (drawingView.getImageURI() != null) {
                drawingView.rotateImage(90F);
            }
        });

        // 逆时针旋转
        rotateCCWTool = toolsView.findViewById(R.id.rotateCCW);
        rotateCCWTool.setOnClickListener(v -> {
            if (drawingView.getImageURI() != null) {
                drawingView.rotateImage(-90F);
            }
        });

        // 设置背景
        imageTool = toolsView.findViewById(R.id.image);
        imageTool.setOnClickListener(v -> {
        });

        // 保存
        saveTool = toolsView.findViewById(R.id.save);
        saveTool.setOnClickListener(v -> {

            // 保存文件
            File file = new File(getSnapshotDir(), Util.addDateTime(null) + ".jpg");
            drawingView.screenshot(file, 90, new ScreenshotCallback() {
                @Override
                public void onScreenshotSuccessful(File savedFile) {
                    Toast.makeText(drawingView.getContext(), R.string.student__toast_screenshot_successful, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onScreenshotFailure() {
                    Toast.makeText(drawingView.getContext(), R.string.student__toast_screenshot_failure, Toast.LENGTH_SHORT).show();
                }
            });
        });


        // 监听撤销重做状态
        drawingView.setOnUndoRedoStateListener((sender, canUndo, canRedo) -> {
            // The buttons follow the view's undo and redo state; the chained
            // notifyUndoRedoStateListener call pushes the current state once right away, so the
            // buttons start correct before the first stroke.
            undoTool.setEnabled(canUndo);
            redoTool.setEnabled(canRedo);
        }).notifyUndoRedoStateListener();

        // 创建画笔
        penBrush = new PenBrush(Helper.convertDpToPixels(3), Color.parseColor("#00FF00"));
        // Starts from the 3 dp green pen and widens the copy to 48 dp; initBrush later overwrites
        // only the pen's size and color, not the eraser's.
        eraserBrush = (PenBrush) penBrush.copy()
                .setSize(Helper.convertDpToPixels(48))
                .setIsEraser(true);
        // 启用画笔
        drawingView.setBrush(penBrush);
        // The pen must be activated before initBrush runs, because updateBrushToolDrawable picks
        // the tinted icon only when the pen is active.
        penTool.setActivated(true);
        initBrush(penBrush);

        // 隐藏按钮
        View collapse = toolbar.findViewById(R.id.collapse);
        collapse.setOnClickListener(v -> collapseTools());

        // 显示按钮
        View expand = toolbar.findViewById(R.id.expand);
        // The expand button starts invisible; expandTools and collapseTools animate its alpha
        // between 0 and 1.
        expand.setAlpha(0);
        expand.setOnClickListener(v -> expandTools());

        drawingView.setOnDrawingStateListener(new OnDrawingStateListener() {
            @Override
            public void onTouchBegin() {
            }

            @Override
            public void onClick() {
            }

            @Override
            public void onTouchEnd() {
            }

            @Override
            public void onTransform(Matrix matrix) {
            }

            @Override
            public void onFadeLeftEdge(int distance) {

            }

            @Override
            public void onFadeRightEdge(int distance) {

            }

            @Override
            public void onStepCreated(DrawingStep step) {

            }

            @Override
            public void onStepChanged(DrawingStep step) {

            }

            @Override
            public void onStepCancelled(DrawingStep step) {

            }

            @Override
            public void onStepOver(DrawingStep step) {

            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful pick with a non-null URI and an attached activity is first offered to the
        // crop event; only when that returns false is the image set directly, centered inside the
        // view.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            FragmentActivity activity = getActivity();
            Uri uri = data.getData();
            if (uri != null && activity != null) {
                // 调用裁剪
                if (!YKStudent.getEvent().onCropImageFromFragment(activity, this, uri)) {
                    // 没有定义裁剪事件的处理方法，则直接设置
                    setImageURI(uri, ImageView.ScaleType.CENTER_INSIDE);
                }
            }
        } else {
            // Every other result, including a cancelled pick, goes to onCropImageResult, which
            // yields a cropped image URI or null.
            Uri uri = YKStudent.getEvent().onCropImageResult(requestCode, resultCode, data);
            // The file branch may swap the URI for a rotated copy; the final file is then scanned
            // and set through the two-argument setImageURI, which resets the view first so strokes
            // drawn on the old background are dropped.
            if (uri != null) {

                // Only file URIs are checked for orientation, since the angle is read from a
                // filesystem path.
                if ("file".equals(uri.getScheme())) {
                    // 获取图片角度
                    File imageFile = new File(uri.getPath());
                    int degree = BitmapUtil.getBitmapDegree(imageFile.getAbsolutePath());
                    // A nonzero angle means the image is decoded, rotated and written under the
                    // same name to FileManager.DIR_TEMP, as PNG when the name ends in .png and
                    // JPEG otherwise. The URI changes only if rotation made a new bitmap and the
                    // saved file exists; otherwise the original URI is kept.
                    if (degree != 0) {
                        Log.i("图片旋转了", degree + "度");
                        Bitmap original = BitmapUtil.decodeFile(drawingView.getContext(), imageFile);
                        if (original != null) {
                            Bitmap rotated = BitmapUtil.rotateBitmapByDegree(original, degree);
                            if (rotated != null && original != rotated) {
                                // 保存新图片
                                Bitmap.CompressFormat format = imageFile.getName().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                                imageFile = BitmapUtil.saveBitmap(rotated, FileManager.DIR_TEMP, imageFile.getName(), format);
                                if (imageFile != null && imageFile.exists()) {
                                    uri = Uri.fromFile(imageFile);
                                }
                            }
                            // Both bitmaps go to BitmapUtil.recycle after the save attempt,
                            // because from here on only the URI is used.
                            BitmapUtil.recycle(rotated);
                            BitmapUtil.recycle(original);
                        }
                    }
                }

                // 扫描文件
                FileUtil.fileScan(getContext(), new File(uri.getPath()));

                // 设置背景
                setImageURI(uri, ImageView.ScaleType.CENTER_INSIDE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 设置截图事件处理器的DrawingView
        IRemoteControl remoteControl = YKStudent.getInstance().getRemoteControl();
        // The handler returned by findEventHandler is used without a check, so this relies on one
        // being registered with the remote control.
        if (remoteControl != null) {
            ScreenshotEventHandler eventHandler = remoteControl.findEventHandler(ScreenshotEventHandler.class);
            eventHandler.setDrawingView(drawingView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // 取消设置截图事件处理器的DrawingView
        IRemoteControl remoteControl = YKStudent.getInstance().getRemoteControl();
        // Setting null on pause means the handler does not keep using this fragment's view while
        // it is in the background.
        if (remoteControl != null) {
            ScreenshotEventHandler eventHandler = remoteControl.findEventHandler(ScreenshotEventHandler.class);
            eventHandler.setDrawingView(null);
        }
    }

    @Override
    public void onDestroyView() {
        // The popup is dismissed along with the view, so it does not outlive the pen button it is
        // anchored to.
        super.onDestroyView();

        // 关闭画笔参数设置面板
        hidePalette();
    }

    // 颜色列表
    private int[] colorArray;
    // 画笔尺寸
    private int[] sizeArray;

    /**
     * Applies the stored size and color to the given brush, fills the preset arrays on first use,
     * and then looks for the preset index of each stored value. A value that matches no preset
     * leaves its index at 0.
     */
    private void initBrush(Brush ref) {

        Context context = penTool.getContext();
        Resources res = context.getResources();

        int size = DrawingWindow.getBrushSize(context);
        int color = DrawingWindow.getBrushColor(context);

        ref.setSize(size);
        ref.setColor(color);

        // Filled once and then reused; showPalette indexes these same arrays, so initBrush must
        // run before the palette opens, which onCreateView ensures.
        if (colorArray == null) {
            colorArray = new int[3];
            colorArray[0] = res.getColor(com.rentevio.smartclass.core.R.color.brush_preset_color_1);
            colorArray[1] = res.getColor(com.rentevio.smartclass.core.R.color.brush_preset_color_2);
            colorArray[2] = res.getColor(com.rentevio.smartclass.core.R.color.brush_preset_color_3);
        }

        if (sizeArray == null) {
            sizeArray = new int[3];
            sizeArray[0] = res.getDimensionPixelSize(com.rentevio.smartclass.core.R.dimen.brush_small_size);
            sizeArray[1] = res.getDimensionPixelSize(com.rentevio.smartclass.core.R.dimen.brush_medium_size);
            sizeArray[2] = res.getDimensionPixelSize(com.rentevio.smartclass.core.R.dimen.brush_large_size);
        }

        int colorIndex = 0;
        int sizeIndex = 0;
        // The loop does not break, so if two presets share a value the last match wins.
        for (int i = 0; i < colorArray.length; i++) {
            if (color == colorArray[i]) {
                colorIndex = i;
            }
        }

        for (int i = 0; i < sizeArray.length; i++) {
            if (size == sizeArray[i]) {
                sizeIndex = i;
            }
        }

        updateBrushToolDrawable(colorIndex, sizeIndex);
    }

    /**
     * An active pen gets its icon tinted with the stored brush color; an inactive pen gets the
     * plain student__drawing_tool tint from Util.getTintDrawable.
     */
    private void updateBrushToolDrawable(int paletteIndex, int sizeIndex) {
        Context context = penTool.getContext();

        if (penTool.isActivated()) {
            Drawable drawable = context.getResources().getDrawable(R.mipmap.core__drawing_tool_pen);
            // wrap and mutate give this icon its own drawable state, so the tint does not spread
            // to other users of the same resource.
            drawable = DrawableCompat.wrap(drawable).mutate();

            int[] colors = new int[]{DrawingWindow.getBrushColor(context)};
            // A single empty state set matches every view state, so the icon shows the brush color
            // whatever its pressed or activated state.
            final int[][] states = new int[][]{new int[0]};
            DrawableCompat.setTintList(drawable, new ColorStateList(states, colors));
            penTool.setImageDrawable(drawable);


        } else {
            Drawable drawable = Util.getTintDrawable(context, R.mipmap.core__drawing_tool_pen, R.color.student__drawing_tool);
            penTool.setImageDrawable(drawable);
        }
    }

    private void hidePalette() {
        // Safe to call repeatedly: once the reference is null, nothing further happens.
        if (paletteWindow != null) {
            paletteWindow.dismiss();
            paletteWindow = null;
        }
    }

    /**
     * Builds a popup grid of color and size cells, highlights the one matching the stored values,
     * and shows it just above the anchor. A tap on a cell closes the popup, stores the choice,
     * applies it to the current brush and refreshes the pen icon.
     */
    private void showPalette(View anchor) {
        Context context = anchor.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(com.rentevio.smartclass.core.R.layout.core__view_brush_preset, null);
        GridLayout gridLayout = contentView.findViewById(com.rentevio.smartclass.core.R.id.gridLayout);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePalette();
                // With three sizes per color, index 5 gives color 5 / 3 = 1 and size 5 % 3 = 2.
                // The grid must list its children in that order and hold at most nine, or
                // colorArray is indexed past its end.
                int index = gridLayout.indexOfChild(v);
                int paletteIndex = index / 3;
                int sizeIndex = index % 3;
                int color = colorArray[paletteIndex];
                int size = sizeArray[sizeIndex];

                // 保存画笔默认参数
                DrawingWindow.setBrushColor(v.getContext(), color);
                // The choice is stored before the icon refresh, because updateBrushToolDrawable
                // reads the tint color back from DrawingWindow.
                DrawingWindow.setBrushSize(v.getContext(), size);

                // 更新画笔属性
                Brush brush = drawingView.getBrush();
                // The change goes to whatever brush the view holds now; the palette opens only
                // while the pen is active, so that is expected to be the pen brush.
                brush.setSize(size);
                brush.setColor(color);

                // 更新画笔图标
                updateBrushToolDrawable(paletteIndex, sizeIndex);
            }
        };

        // 当前画笔参数
        float density = anchor.getResources().getDisplayMetrics().density;
        int currentSize = DrawingWindow.getBrushSize(context);
        int currentColor = DrawingWindow.getBrushColor(context);
        int gridCount = gridLayout.getChildCount();
        // Every cell gets the same listener, which works out the cell's pair from its index, so
        // there is no per-cell state.
        for (int i = 0; i < gridCount; i++) {
            int paletteIndex = i / 3;
            int sizeIndex = i % 3;
            View gridChild = gridLayout.getChildAt(i);
            boolean sameColor = currentColor == colorArray[paletteIndex];
            boolean sameSize = currentSize == sizeArray[sizeIndex];
            gridChild.setActivated(sameColor && sameSize);
            gridChild.setOnClickListener(onClickListener);
        }

        // The popup is 200 by 188 dp in pixels; at a density of 2.0 that is 400 by 376.
        int width = Math.round(200 * density);
        int height = Math.round(188 * density);

        paletteWindow = new PopupWindow(contentView, width, height);
        paletteWindow.clearFullscreenFlag();

        // The context is cast to Activity, so the anchor must live in an activity window; the
        // popup follows immersive mode when either immersive flag is set on that window.
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        if ((attrs.systemUiVisibility & View.SYSTEM_UI_FLAG_IMMERSIVE) == View.SYSTEM_UI_FLAG_IMMERSIVE
                || (attrs.systemUiVisibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) {
            paletteWindow.setImmersiveMode();
        }

        paletteWindow.setBackgroundResource(com.rentevio.smartclass.core.R.drawable.core__popup_window_background);
        paletteWindow.setArrow(PopupWindow.Arrow.BOTTOM);
        // Centers the popup over the anchor and lifts it by its own height plus the arrow, so the
        // bottom arrow points at the pen; a 100 px anchor under a 400 px popup gives xOff (100 -
        // 400) / 2 = -150.
        int xOff = (anchor.getWidth() - width) / 2;
        int yOff = -height - paletteWindow.getArrowSize();
        paletteWindow.showAtLocation(anchor, xOff, yOff);
    }

    /**
     * Runs only when the tools panel is laid out and sits below y 0, as it does after collapsing.
     * The expand button first fades out and moves down to the panel's height; then the panel
     * slides back to y 0 while its alpha goes from 0.8 to 1. Each stage lasts 150 ms.
     */
    private void expandTools() {
        View tools = toolbar.findViewById(R.id.tools);
        if (!(tools.getWidth() > 0 && tools.getHeight() > 0 && tools.getY() > 0)) return;

        View expand = toolbar.findViewById(R.id.expand);

        // 透明度
        ObjectAnimator alpha = ObjectAnimator.ofFloat(tools, "alpha", 0.8f, 1);
        // 移动
        ObjectAnimator translation = ObjectAnimator.ofFloat(tools, "y", tools.getHeight(), 0);

        // 按钮隐藏
        ObjectAnimator expandAlpha = ObjectAnimator.ofFloat(expand, "alpha", 1, 0);
        ObjectAnimator expandTranslation = ObjectAnimator.ofFloat(expand, "y", expand.getY(), tools.getHeight());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(150);
        animatorSet.play(expandAlpha).with(expandTranslation).before(alpha).with(translation);
        animatorSet.start();
    }

    /**
     * Runs only when the panel and button are laid out and the panel sits at y 0. The panel slides
     * down by its own height to 0.8 alpha; then the expand button fades in and moves to (h - eh) /
     * 2, for example (120 - 40) / 2 = 40 for a 120 px panel and a 40 px button.
     */
    private void collapseTools() {
        View expand = toolbar.findViewById(R.id.expand);
        View tools = toolbar.findViewById(R.id.tools);

        if (!(tools.getWidth() > 0 && tools.getHeight() > 0 && expand.getHeight() > 0 && tools.getY() == 0))
            return;

        // 透明度
        ObjectAnimator alpha = ObjectAnimator.ofFloat(tools, "alpha", 1, 0.8F);
        // 移动
        ObjectAnimator translation = ObjectAnimator.ofFloat(tools, "y", 0F, tools.getHeight());

        // 按钮显示
        ObjectAnimator expandAlpha = ObjectAnimator.ofFloat(expand, "alpha", 0, 1);
        ObjectAnimator expandTranslation = ObjectAnimator.ofFloat(expand, "y", expand.getY(), (tools.getHeight() - expand.getHeight()) / 2);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(150);
        animatorSet.play(alpha).with(translation).before(expandAlpha).with(expandTranslation);
        animatorSet.start();
    }

    public void setBackgroundResource(@DrawableRes int imageResources) {
        drawingView.setBackgroundResource(imageResources);
    }

    /**
     * Unlike the two-argument version, this does not reset the view, so existing strokes stay.
     */
    public void setImageURI(Uri imageUri) {
        drawingView.setImageURI(imageUri);
    }

    /**
     * Calls reset before loading, so the new image starts on a reset view.
     */
    public void setImageURI(Uri imageUri, ImageView.ScaleType scaleType) {
        drawingView.reset();
        drawingView.setImageURI(imageUri, scaleType);
    }

    public Uri getImageURI() {
        return drawingView.getImageURI();
    }

    public void rotateImage(float degrees) {
        if (getImageURI() != null) {
            drawingView.rotateImage(degrees);
        }
    }

    /**
     * Disabling also removes the whole toolbar layer from the layout, and enabling shows it again.
     */
    public void setDrawingEnabled(boolean enabled) {
        drawingView.setDrawingEnabled(enabled);
        toolbar.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setMarkeMode(boolean enabled) {
        drawingView.setMarkeMode(enabled);
    }

    /**
     * Turns the mode on and hides the image, rotate, eraser, undo and redo buttons; nothing in
     * this class shows them again.
     */
    public void lockMarkeMode() {
        drawingView.setMarkeMode(true);
        disableDrawingTools(DrawingTool.IMAGE, DrawingTool.ROTATE_CCW, DrawingTool.ROTATE_CW, DrawingTool.ERASER,
                DrawingTool.UNDO, DrawingTool.REDO);
    }

    public void resetTransform() {
        drawingView.resetTransform();
    }

    public void reset() {
        drawingView.reset();
    }

    public void clear() {
        drawingView.clear();
    }

    public void screenshot(int quality, ScreenshotCallback callback) {
        drawingView.screenshot(quality, callback);
    }

    /**
     * Inflates with the tools row as parent only for layout params, then appends the view after
     * the built-in buttons and returns it for the caller to wire up.
     */
    public View addDrawingTool(@LayoutRes int toolLayout) {
        LinearLayout tools = toolbar.findViewById(R.id.tools);
        View view = LayoutInflater.from(tools.getContext()).inflate(toolLayout, tools, false);
        tools.addView(view);
        return view;
    }

    /**
     * Names each built-in toolbar button; getDrawingTool maps every constant to its ImageView.
     */
    public enum DrawingTool {
        PEN,
        ERASER,
        UNDO,
        REDO,
        CLEAR,
        ROTATE_CW,
        ROTATE_CCW,
        IMAGE,
        SAVE
    }

    /**
     * Each listed button is hidden, and hiding the eraser also sets the pen's background to the
     * normal drawable. This method only hides buttons and never shows them.
     */
    public void disableDrawingTools(DrawingTool... disabledTools) {
        for (DrawingTool dt : disabledTools) {
            View tool = getDrawingTool(dt);
            if (tool != null) {
                tool.setVisibility(View.GONE);
            }
            if (tool == eraserTool) {
                penTool.setBackgroundResource(R.drawable.student__bg_drawing_tool_normal);
            }
        }
    }

    /**
     * Every constant has a case, so no constant reaches the default branch; the buttons are null
     * until onCreateView has run.
     */
    public final ImageView getDrawingTool(DrawingTool dt) {
        switch (dt) {
            case PEN:
                return penTool;
            case ERASER:
                return eraserTool;
            case UNDO:
                return undoTool;
            case REDO:
                return redoTool;
            case CLEAR:
                return clearTool;
            case IMAGE:
                return imageTool;
            case SAVE:
                return saveTool;
            case ROTATE_CW:
                return rotateCWTool;
            case ROTATE_CCW:
                return rotateCCWTool;
            default:
                return null;
        }
    }
}
