/*
 * Implements a finger drawing board over a Glide-loaded background bitmap. onTouchEvent hands each
 * action to a handler that picks a mode (draw, pan or two-finger transform). Drawing builds a
 * DrawingStep in content coordinates through mapToContent and moves it into the steps list when
 * the finger lifts; undo and redo move steps between two lists. Panning and pinching change one
 * shared matrix that is clamped so the content covers the view, and every change is reported to
 * the OnDrawingStateListener. onDraw applies that matrix, then draws the image placed by
 * imageMatrix, then the strokes on their own layer.
 */
package com.rentevio.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.model.DrawingStep;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A drawing board: strokes of the current brush over an optional background image, with undo and
 * redo, pinch zoom and pan, and screenshots.
 * <p>
 * Strokes and the image live in content coordinates (the view's own size); the zoom/pan transform
 * maps them to the screen. One finger draws while drawing is enabled and pans otherwise; two
 * fingers zoom and pan, except in mark mode, where the content never moves.
 */
public class DrawingView extends View {
    private static final String TAG = "DrawingView";
    /**
     * This is the upper bound for pinch zoom. The lower bound is 1, so the content is never
     * smaller than the view.
     */
    private static final float MAX_SCALE = 5f;

    /**
     * The mode is set on the first finger down and changed by further fingers and lifts; in
     * MODE_NONE, moves do nothing.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAW = 1;
    private static final int MODE_PAN = 2;
    private static final int MODE_TRANSFORM = 3;

    /**
     * Reports whether undo and redo are possible.
     */
    public interface OnUndoRedoStateListener {
        void onUndoRedoStateChanged(DrawingView sender, boolean canUndo, boolean canRedo);
    }

    /**
     * Steps are drawn in list order. redoSteps works as a stack whose last entry is the most
     * recently undone step, and finishing a new stroke empties it.
     */
    private final List<DrawingStep> steps = new ArrayList<>();
    private final List<DrawingStep> redoSteps = new ArrayList<>();
    /**
     * This is the stroke in progress; it enters steps only through finishStep.
     */
    private DrawingStep currentStep;
    private Brush brush;

    private boolean drawingEnabled = true;
    private boolean markMode;

    private OnDrawingStateListener drawingStateListener;
    private OnUndoRedoStateListener undoRedoStateListener;

    private Uri imageUri;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private float imageRotation;
    private Bitmap image;
    /**
     * This is the load whose results count; callbacks from any other ImageTarget are ignored.
     */
    private ImageTarget imageTarget;
    private final Matrix imageMatrix = new Matrix();
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    /**
     * Only uniform scales and translations are ever applied to transform, so MSCALE_X is the zoom
     * and MTRANS_X/Y are the pan. values and point are scratch arrays reused on every event.
     */
    private final Matrix transform = new Matrix();
    private final Matrix inverse = new Matrix();
    private final float[] values = new float[9];
    private final float[] point = new float[2];

    private final int touchSlop;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // touch state
    private int mode = MODE_NONE;
    /**
     * This is the pointer whose positions draw the stroke or drive a one-finger pan.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private float downX;
    private float downY;
    /**
     * This stays true until the finger moves past touchSlop or a second finger lands; onLastUp
     * uses it to decide on a click.
     */
    private boolean clickCandidate;
    private float lastX;
    private float lastY;
    private float lastDistance;
    private float lastMidX;
    private float lastMidY;
    /**
     * This is the horizontal pan the left or right edge blocked, kept so the listener can show an
     * over-pull effect. A positive value means a pull past the left edge, a negative one past the
     * right edge.
     */
    private float fadeX;
    /**
     * These hold the last values sent to the listener, so it hears only about changes.
     */
    private int reportedLeftFade;
    private int reportedRightFade;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // ---------------------------------------------------------------- brush and steps

    /**
     * Makes the brush current; later strokes use its settings at the time they start.
     *
     * @return false if the brush is null and nothing changed
     */
    public boolean setBrush(Brush brush) {
        if (brush == null) {
            return false;
        }
        this.brush = brush;
        return true;
    }

    public Brush getBrush() {
        return brush;
    }

    public void undo() {
        if (!steps.isEmpty()) {
            // Only finished steps are undone; a stroke still being drawn stays as it is.
            redoSteps.add(steps.remove(steps.size() - 1));
            invalidate();
            notifyUndoRedoStateListener();
        }
    }

    public void redo() {
        if (!redoSteps.isEmpty()) {
            steps.add(redoSteps.remove(redoSteps.size() - 1));
            invalidate();
            notifyUndoRedoStateListener();
        }
    }

    /**
     * Removes every stroke and the undo/redo history; the background image stays.
     */
    public void clear() {
        // The stroke in progress is cancelled first, so it is dropped and reported instead of
        // being finished later into the emptied history.
        cancelStep();
        steps.clear();
        redoSteps.clear();
        invalidate();
        notifyUndoRedoStateListener();
    }

    /**
     * Clears the strokes, removes the background image and resets the transform.
     */
    public void reset() {
        clear();
        // setImageURI also sets the scale type back to FIT_CENTER and the rotation to 0.
        setImageURI(null);
        resetTransform();
    }

    public DrawingView setOnUndoRedoStateListener(OnUndoRedoStateListener listener) {
        this.undoRedoStateListener = listener;
        return this;
    }

    public void notifyUndoRedoStateListener() {
        if (undoRedoStateListener != null) {
            undoRedoStateListener.onUndoRedoStateChanged(this, !steps.isEmpty(), !redoSteps.isEmpty());
        }
    }

    public void setOnDrawingStateListener(OnDrawingStateListener listener) {
        this.drawingStateListener = listener;
    }

    /**
     * While disabled, one finger pans instead of drawing; a stroke in progress is cancelled.
     */
    public void setDrawingEnabled(boolean enabled) {
        // The cancelled stroke is not kept, and MODE_NONE makes the remaining one-finger moves of
        // this gesture do nothing.
        if (!enabled && mode == MODE_DRAW) {
            cancelStep();
            mode = MODE_NONE;
        }
        drawingEnabled = enabled;
    }

    /**
     * In mark mode the content keeps its place (the board marks up whatever lies under it): the
     * transform is reset and gestures no longer zoom or pan.
     */
    public void setMarkeMode(boolean enabled) {
        markMode = enabled;
        if (enabled) {
            // Turning mark mode off leaves the transform at identity; zooming works again from the
            // next gesture.
            resetTransform();
        }
    }

    // ---------------------------------------------------------------- background image

    public Uri getImageURI() {
        return imageUri;
    }

    public void setImageURI(Uri uri) {
        setImageURI(uri, ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Loads the image (file, content, resource or http URI) as the background, placed by the
     * scale type (FIT_XY, FIT_CENTER, or CENTER_INSIDE for any other) and unrotated. A null URI
     * removes it.
     */
    public void setImageURI(Uri uri, ImageView.ScaleType scaleType) {
        if (imageTarget != null) {
            ImageTarget old = imageTarget;
            // The field is cleared before Glide clears the old target, so that target's callbacks
            // see it is no longer current and are ignored.
            imageTarget = null;
            Glide.with(this).clear(old);
        }
        image = null;
        imageUri = uri;
        this.scaleType = scaleType;
        // Every new image starts unrotated.
        imageRotation = 0;
        invalidate();
        if (uri == null) {
            return;
        }
        // Decoded no larger than the screen's long side, so it fits any rotation.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The target is a size-by-size square; CENTER_INSIDE downsampling keeps the aspect ratio
        // and never enlarges.
        int size = Math.max(dm.widthPixels, dm.heightPixels);
        imageTarget = new ImageTarget(size);
        // With both caches off, each call decodes from the source, and the resulting bitmap is not
        // shared through Glide's memory cache.
        Glide.with(this)
                .asBitmap()
                .load(uri)
                .apply(new RequestOptions()
                        .downsample(DownsampleStrategy.CENTER_INSIDE)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true))
                .into(imageTarget);
    }

    /**
     * Turns the background image by the given degrees (clockwise), on top of earlier turns.
     */
    public void rotateImage(float degrees) {
        // The % keeps the angle inside (-360, 360): 270 plus 180 gives 90, and negative turns stay
        // negative, which Matrix rotates the other way.
        imageRotation = (imageRotation + degrees) % 360;
        updateImageMatrix();
        invalidate();
    }

    private class ImageTarget extends CustomTarget<Bitmap> {
        ImageTarget(int size) {
            super(size, size);
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            // A late result from a load that has since been replaced or cleared is dropped.
            if (imageTarget != this) {
                return;
            }
            image = resource;
            // If the view has no size yet, the matrix stays identity here and onSizeChanged
            // computes it once layout happens.
            updateImageMatrix();
            invalidate();
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            if (imageTarget == this) {
                Log.w(TAG, "failed to load " + imageUri);
            }
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            if (imageTarget != this) {
                return;
            }
            // Glide is taking the bitmap back, so the reference is dropped and onDraw stops
            // drawing it.
            image = null;
            invalidate();
        }
    }

    /**
     * The bitmap is rotated about its own centre, and the rotated bounds, which may have negative
     * coordinates, are then fitted into the view. For a 400×200 bitmap turned 90° the bounds are
     * 100..300 × -100..300; FIT_CENTER in a 1000×1000 view scales them by 2.5 into 250..750 ×
     * 0..1000.
     */
    private void updateImageMatrix() {
        imageMatrix.reset();
        int vw = getWidth();
        int vh = getHeight();
        // Before layout the view size is 0, and without an image there is nothing to place.
        if (image == null || vw == 0 || vh == 0) {
            return;
        }
        float bw = image.getWidth();
        float bh = image.getHeight();
        imageMatrix.setRotate(imageRotation, bw / 2, bh / 2);
        RectF bounds = new RectF(0, 0, bw, bh);
        imageMatrix.mapRect(bounds);
        RectF view = new RectF(0, 0, vw, vh);
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            imageMatrix.postConcat(rectToRect(bounds, view, Matrix.ScaleToFit.FILL));
            return;
        } else if (scaleType == ImageView.ScaleType.FIT_CENTER) {
            imageMatrix.postConcat(rectToRect(bounds, view, Matrix.ScaleToFit.CENTER));
            return;
        }
        // CENTER_INSIDE: never enlarged.
        float scale = Math.min(1f, Math.min(vw / bounds.width(), vh / bounds.height()));
        // In a 1000×1000 view, rotated bounds of 200×400 centred at (200,100) give min(5, 2.5)
        // capped at 1, so the image keeps its size and moves by (300, 400) to sit at the centre.
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate(vw / 2f - scale * bounds.centerX(), vh / 2f - scale * bounds.centerY());
    }

    private static Matrix rectToRect(RectF src, RectF dst, Matrix.ScaleToFit stf) {
        Matrix m = new Matrix();
        m.setRectToRect(src, dst, stf);
        return m;
    }

    // ---------------------------------------------------------------- transform

    /**
     * Back to no zoom and no pan.
     */
    public void resetTransform() {
        // Listeners and redraws are triggered only when something actually changes.
        if (!transform.isIdentity()) {
            transform.reset();
            invalidate();
            notifyTransform();
        }
    }

    private float currentScale() {
        transform.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Keeps the zoomed content covering the whole view.
     */
    private void clampTranslation() {
        // Content scaled by s spans s times the view, so the translation must lie in [size -
        // s·size, 0]. With a width of 1000 and s = 2, tx stays in [-1000, 0]; at s = 1 the range
        // is [0, 0], which allows no pan.
        transform.getValues(values);
        float s = values[Matrix.MSCALE_X];
        float tx = values[Matrix.MTRANS_X];
        float ty = values[Matrix.MTRANS_Y];
        float cx = clamp(tx, getWidth() - s * getWidth(), 0);
        float cy = clamp(ty, getHeight() - s * getHeight(), 0);
        transform.postTranslate(cx - tx, cy - ty);
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private void notifyTransform() {
        if (drawingStateListener != null) {
            // A copy is sent, so the listener cannot change the live matrix.
            drawingStateListener.onTransform(new Matrix(transform));
        }
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Placement and the pan limits both depend on the view size, so both are recomputed.
        updateImageMatrix();
        if (!transform.isIdentity()) {
            clampTranslation();
            notifyTransform();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The one transform moves the image and the strokes together, so the strokes stay on the
        // same image points.
        canvas.concat(transform);
        if (image != null && !image.isRecycled()) {
            canvas.drawBitmap(image, imageMatrix, imagePaint);
        }
        // Strokes go on their own layer, so the eraser clears strokes and not the image.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        // restoreToCount later merges this layer onto the canvas, and the outer restore then
        // removes the transform.
        for (DrawingStep step : steps) {
            step.draw(canvas);
        }
        if (currentStep != null) {
            currentStep.draw(canvas);
        }
        canvas.restoreToCount(layer);
        canvas.restore();
    }

    // ---------------------------------------------------------------- touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onFirstDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onOtherDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onOtherUp(event);
                break;
            case MotionEvent.ACTION_UP:
                onLastUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelStep();
                endTouch();
                break;
        }
        // Returning true keeps every later event of the gesture coming to this view.
        return true;
    }

    private void onFirstDown(MotionEvent event) {
        activePointerId = event.getPointerId(0);
        downX = lastX = event.getX();
        downY = lastY = event.getY();
        clickCandidate = true;
        fadeX = 0;
        if (drawingStateListener != null) {
            drawingStateListener.onTouchBegin();
        }
        // Without a brush a single finger pans, just as when drawing is disabled.
        if (drawingEnabled && brush != null) {
            ViewParent parent = getParent();
            if (parent != null) {
                // This stops an enclosing scrolling parent from taking over the stroke. Panning
                // does not ask for this.
                parent.requestDisallowInterceptTouchEvent(true);
            }
            mode = MODE_DRAW;
            mapToContent(lastX, lastY);
            // The brush size is divided by the zoom so the stroke looks the brush's size on
            // screen: size 20 at 2× zoom is 10 content units, drawn 20 pixels wide.
            currentStep = new DrawingStep(brush, brush.getSize() / currentScale(), point[0], point[1]);
            invalidate();
            if (drawingStateListener != null) {
                drawingStateListener.onStepCreated(currentStep);
            }
        } else {
            // In mark mode with drawing off, one finger neither draws nor pans.
            mode = markMode ? MODE_NONE : MODE_PAN;
        }
    }

    private void onOtherDown(MotionEvent event) {
        clickCandidate = false;
        if (markMode) {
            // The first finger goes on drawing; the others are ignored.
            return;
        }
        if (mode == MODE_DRAW) {
            // A stroke begun by the first finger is dropped, not kept, when the gesture becomes a
            // pinch.
            cancelStep();
        }
        mode = MODE_TRANSFORM;
        startPinch(event, -1);
    }

    private void onOtherUp(MotionEvent event) {
        int upIndex = event.getActionIndex();
        int upId = event.getPointerId(upIndex);
        if (mode == MODE_DRAW) {
            // This is reached only in mark mode, where extra fingers do not pinch. Lifting the
            // drawing finger ends the stroke, and other fingers do nothing until all are up.
            if (upId == activePointerId) {
                finishStep();
                mode = MODE_NONE;
            }
        } else if (mode == MODE_TRANSFORM) {
            if (event.getPointerCount() > 2) {
                // The lifting pointer is still in this event, so it is skipped when choosing the
                // two new pinch fingers.
                startPinch(event, upIndex);
            } else if (!drawingEnabled) {
                // The finger left on the screen goes on panning.
                int index = upIndex == 0 ? 1 : 0;
                activePointerId = event.getPointerId(index);
                // The last position is reset to the remaining finger, so the first pan delta does
                // not jump.
                lastX = event.getX(index);
                lastY = event.getY(index);
                mode = MODE_PAN;
            } else {
                // With drawing enabled, the remaining finger starts no new stroke.
                mode = MODE_NONE;
            }
        } else if (mode == MODE_PAN && upId == activePointerId) {
            // When the panning finger lifts and others stay, panning passes to another one.
            int index = upIndex == 0 ? 1 : 0;
            activePointerId = event.getPointerId(index);
            lastX = event.getX(index);
            lastY = event.getY(index);
        }
    }

    private void onMove(MotionEvent event) {
        // The index is -1 when the active pointer is not in the event, as during a pinch, so each
        // branch checks it.
        int index = event.findPointerIndex(activePointerId);
        if (clickCandidate && index >= 0
                && Math.hypot(event.getX(index) - downX, event.getY(index) - downY) > touchSlop) {
            clickCandidate = false;
        }
        switch (mode) {
            case MODE_DRAW:
                if (index < 0 || currentStep == null) {
                    return;
                }
                // Samples batched since the previous event are added first, so fast strokes keep
                // all their points.
                for (int h = 0; h < event.getHistorySize(); h++) {
                    mapToContent(event.getHistoricalX(index, h), event.getHistoricalY(index, h));
                    currentStep.addPoint(point[0], point[1]);
                }
                mapToContent(event.getX(index), event.getY(index));
                currentStep.addPoint(point[0], point[1]);
                invalidate();
                if (drawingStateListener != null) {
                    drawingStateListener.onStepChanged(currentStep);
                }
                break;
            case MODE_PAN:
                if (index < 0) {
                    return;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                // The deltas are in screen pixels, the same units as the translation.
                pan(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                break;
            case MODE_TRANSFORM:
                if (event.getPointerCount() >= 2) {
                    // pinch always reads pointers 0 and 1.
                    pinch(event);
                }
                break;
        }
    }

    private void onLastUp(MotionEvent event) {
        if (mode == MODE_DRAW) {
            finishStep();
        }
        // A click needs no movement past touchSlop, no second finger, and a lift before the
        // long-press timeout. The listener hears it first, then performClick runs the view's own
        // click handling.
        if (clickCandidate && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
            if (drawingStateListener != null) {
                drawingStateListener.onClick();
            }
            performClick();
        }
        // endTouch comes after the click, so onTouchEnd follows onClick.
        endTouch();
    }

    private void endTouch() {
        mode = MODE_NONE;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (drawingStateListener != null) {
            drawingStateListener.onTouchEnd();
        }
        // The fade is reset and reported as 0, so any edge effect ends when the finger lifts.
        fadeX = 0;
        reportFades();
    }

    private void mapToContent(float x, float y) {
        point[0] = x;
        point[1] = y;
        if (!transform.isIdentity()) {
            // The inverse is recomputed on every call because the transform can change between
            // points; with identity the screen point is already the content point.
            transform.invert(inverse);
            inverse.mapPoints(point);
        }
    }

    private void finishStep() {
        DrawingStep step = currentStep;
        if (step == null) {
            return;
        }
        currentStep = null;
        step.finish();
        // The step goes into the history only after finish(). A new stroke then clears the redo
        // history, since those steps no longer follow on from it.
        steps.add(step);
        redoSteps.clear();
        invalidate();
        if (drawingStateListener != null) {
            drawingStateListener.onStepOver(step);
        }
        notifyUndoRedoStateListener();
    }

    private void cancelStep() {
        DrawingStep step = currentStep;
        if (step == null) {
            return;
        }
        // A cancelled step goes into neither list, so the undo state does not change and is not
        // reported.
        currentStep = null;
        invalidate();
        if (drawingStateListener != null) {
            drawingStateListener.onStepCancelled(step);
        }
    }

    /**
     * Moves the content with one finger. What cannot move because the content already touches
     * that edge is the fade distance of the edge.
     */
    private void pan(float dx, float dy) {
        transform.getValues(values);
        float s = values[Matrix.MSCALE_X];
        float tx = values[Matrix.MTRANS_X];
        float ty = values[Matrix.MTRANS_Y];
        // The blocked amount is carried, so content moves back only once the over-pull is undone.
        // At tx = 0, dragging right by 30 leaves tx at 0 with fadeX 30; dragging left by 10 then
        // gives 20 and still no movement. The vertical pan has no fade.
        float wantX = tx + fadeX + dx;
        float newX = clamp(wantX, getWidth() - s * getWidth(), 0);
        fadeX = wantX - newX;
        float newY = clamp(ty + dy, getHeight() - s * getHeight(), 0);
        if (newX != tx || newY != ty) {
            transform.postTranslate(newX - tx, newY - ty);
            invalidate();
            notifyTransform();
        }
        reportFades();
    }

    private void reportFades() {
        // Only one of the two is non-zero at a time, and it is rounded to whole pixels.
        int left = Math.round(Math.max(fadeX, 0));
        int right = Math.round(Math.max(-fadeX, 0));
        if (left != reportedLeftFade) {
            reportedLeftFade = left;
            if (drawingStateListener != null) {
                drawingStateListener.onFadeLeftEdge(left);
            }
        }
        if (right != reportedRightFade) {
            reportedRightFade = right;
            if (drawingStateListener != null) {
                drawingStateListener.onFadeRightEdge(right);
            }
        }
    }

    /**
     * Takes the first two pointers, skipping the one at skipIndex, as the pinch fingers.
     */
    private void startPinch(MotionEvent event, int skipIndex) {
        int a = -1;
        int b = -1;
        // The loop stops as soon as a second pointer is found.
        for (int i = 0; i < event.getPointerCount() && b < 0; i++) {
            if (i == skipIndex) {
                continue;
            }
            if (a < 0) {
                a = i;
            } else {
                b = i;
            }
        }
        // With fewer than two usable pointers, the previous baseline is kept.
        if (b < 0) {
            return;
        }
        lastDistance = (float) Math.hypot(event.getX(a) - event.getX(b), event.getY(a) - event.getY(b));
        lastMidX = (event.getX(a) + event.getX(b)) / 2;
        lastMidY = (event.getY(a) + event.getY(b)) / 2;
    }

    private void pinch(MotionEvent event) {
        float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        float midX = (event.getX(0) + event.getX(1)) / 2;
        float midY = (event.getY(0) + event.getY(1)) / 2;
        // A zero distance, such as fingers at one point, would divide by zero or collapse the
        // scale, so scaling is skipped.
        if (lastDistance > 0 && distance > 0) {
            float current = currentScale();
            // Scaling about the midpoint keeps the content under the fingers in place. From a zoom
            // of 4, spreading the fingers 1.5 times wants 6, which is clamped to 5, giving a
            // factor of 1.25.
            float target = clamp(current * distance / lastDistance, 1f, MAX_SCALE);
            float factor = target / current;
            transform.postScale(factor, factor, midX, midY);
        }
        // Moving the midpoint pans the content, so two fingers can zoom and pan at once.
        transform.postTranslate(midX - lastMidX, midY - lastMidY);
        clampTranslation();
        lastDistance = distance;
        lastMidX = midX;
        lastMidY = midY;
        invalidate();
        notifyTransform();
    }

    // ---------------------------------------------------------------- screenshot

    /**
     * Saves what the view shows to a new file in the cache directory.
     */
    public void screenshot(int quality, ScreenshotCallback callback) {
        // The ".jpg" name makes the overload below choose JPEG.
        File file = new File(getContext().getCacheDir(), "screenshot_" + System.currentTimeMillis() + ".jpg");
        screenshot(file, quality, callback);
    }

    /**
     * Saves what the view shows (background, image and strokes, as transformed now) to the file:
     * PNG if its name ends in .png, JPEG with the given quality otherwise. The file is written on
     * a background thread; the callback runs on the main thread.
     */
    public void screenshot(File out, int quality, ScreenshotCallback callback) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            Log.w(TAG, "screenshot of an empty view");
            if (callback != null) {
                // Even an immediate failure goes through the handler, so the callback never runs
                // inside this call.
                mainHandler.post(callback::onScreenshotFailure);
            }
            return;
        }
        // The extension check ignores case; any name not ending in .png gives JPEG.
        final Bitmap.CompressFormat format = out.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        final Bitmap bitmap;
        try {
            // The bitmap is drawn on the calling thread, since drawing reads the view's current
            // state; only compression and file writing run on the new thread.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "screenshot", e);
            if (callback != null) {
                mainHandler.post(callback::onScreenshotFailure);
            }
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        if (format == Bitmap.CompressFormat.JPEG) {
            // JPEG has no alpha: transparent parts become white, not black.
            canvas.drawColor(Color.WHITE);
        }
        // draw() paints the view's background and then onDraw, with the current zoom and pan.
        draw(canvas);

        new Thread(() -> {
            boolean ok = false;
            File dir = out.getParentFile();
            // A failure to create the folder is only logged; opening the stream then fails and the
            // result is reported as a failure.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                Log.w(TAG, "cannot create " + dir);
            }
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // For PNG, Bitmap.compress ignores the quality value.
                ok = bitmap.compress(format, quality, fos);
            } catch (IOException e) {
                Log.e(TAG, "screenshot", e);
            }
            // The bitmap belongs only to this thread and is recycled whether or not writing
            // succeeded.
            bitmap.recycle();
            final boolean success = ok;
            if (callback != null) {
                mainHandler.post(() -> {
                    if (success) {
                        callback.onScreenshotSuccessful(out);
                    } else {
                        callback.onScreenshotFailure();
                    }
                });
            }
        }, "DrawingView-screenshot").start();
    }
}
