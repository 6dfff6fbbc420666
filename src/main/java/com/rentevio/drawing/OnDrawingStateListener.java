package com.rentevio.drawing;

import android.graphics.Matrix;

import com.rentevio.drawing.model.DrawingStep;

/**
 * Touch, transform and stroke events of a {@link DrawingView}.
 */
public interface OnDrawingStateListener {
    /**
     * The first finger went down.
     */
    void onTouchBegin();

    /**
     * One finger went down and up again without moving.
     */
    void onClick();

    /**
     * The last finger went up, or the gesture was cancelled.
     */
    void onTouchEnd();

    /**
     * The zoom/pan transform changed; the matrix is a copy.
     */
    void onTransform(Matrix matrix);

    /**
     * While drawing is disabled, a one-finger drag pulls the content past its left edge by this
     * many pixels. It goes back to 0 after {@link #onTouchEnd()}.
     */
    void onFadeLeftEdge(int distance);

    /**
     * As {@link #onFadeLeftEdge(int)}, for the right edge.
     */
    void onFadeRightEdge(int distance);

    /**
     * A stroke started.
     */
    void onStepCreated(DrawingStep step);

    /**
     * A stroke got new points.
     */
    void onStepChanged(DrawingStep step);

    /**
     * A stroke was dropped before it was finished (a second finger, or drawing was disabled).
     */
    void onStepCancelled(DrawingStep step);

    /**
     * A stroke was finished and added to the drawing.
     */
    void onStepOver(DrawingStep step);
}
