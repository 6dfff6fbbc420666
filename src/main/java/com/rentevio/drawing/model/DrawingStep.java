package com.rentevio.drawing.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.rentevio.drawing.brush.Brush;

/**
 * One stroke: the brush's colour or eraser and its path, in content coordinates.
 */
public class DrawingStep {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private float lastX;
    private float lastY;

    /**
     * @param brush       read now, so later changes to it do not touch this stroke
     * @param strokeWidth width in content coordinates
     */
    public DrawingStep(Brush brush, float strokeWidth, float x, float y) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth);
        if (brush.isEraser()) {
            paint.setColor(0xFF000000);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setColor(brush.getColor());
        }
        // A zero-length segment with a round cap draws a dot, so a tap leaves a mark.
        path.moveTo(x, y);
        path.lineTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * Extends the stroke, smoothed through the midpoints of the touch points.
     */
    public void addPoint(float x, float y) {
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
    }

    /**
     * Runs the stroke to its last touch point.
     */
    public void finish() {
        path.lineTo(lastX, lastY);
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
