package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Root of a floating window that the user drags around. It does not move itself: while dragged it
 * reports where its top-left corner should go on screen, and the owner moves the window. Taps
 * still reach the children.
 */
public class FloatFrameLayout extends FrameLayout {

    public interface OnUpdateViewPositionListener {
        /**
         * @param x the new screen x of the view's left edge
         * @param y the new screen y of the view's top edge
         */
        void onUpdateViewPosition(View view, int x, int y);
    }

    private OnUpdateViewPositionListener listener;
    private final int touchSlop;
    private final int[] location = new int[2];
    private float downRawX;
    private float downRawY;
    private int downViewX;
    private int downViewY;
    private boolean dragging;

    public FloatFrameLayout(Context context) {
        this(context, null);
    }

    public FloatFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnUpdateViewPositionListener(OnUpdateViewPositionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(ev.getRawX() - downRawX, ev.getRawY() - downRawY) > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch: the whole gesture is ours.
                startDrag(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(ev.getRawX() - downRawX, ev.getRawY() - downRawY) > touchSlop) {
                    dragging = true;
                }
                if (dragging && listener != null) {
                    int x = downViewX + Math.round(ev.getRawX() - downRawX);
                    int y = downViewY + Math.round(ev.getRawY() - downRawY);
                    listener.onUpdateViewPosition(this, x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startDrag(MotionEvent ev) {
        downRawX = ev.getRawX();
        downRawY = ev.getRawY();
        getLocationOnScreen(location);
        downViewX = location[0];
        downViewY = location[1];
        dragging = false;
    }
}
