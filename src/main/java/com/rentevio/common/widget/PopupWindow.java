package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/**
 * A small panel window placed relative to an anchor view, with an optional arrow under it that
 * points at the anchor. It does not take focus (the activity keeps its system-bar state), and a
 * touch outside it dismisses it.
 */
public class PopupWindow {

    public enum Arrow {
        /**
         * Arrow centred under the panel, pointing down.
         */
        BOTTOM
    }

    private final Context context;
    private final Container container;
    private final int width;
    private final int height;
    private boolean fullscreen = true;
    private boolean immersive;
    private boolean showing;

    /**
     * @param width  panel width in pixels
     * @param height panel height in pixels, not counting the arrow
     */
    public PopupWindow(View content, int width, int height) {
        this.context = content.getContext();
        this.width = width;
        this.height = height;
        container = new Container(context);
        container.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Lets the system bars show while the window is up (by default it is laid out full screen).
     */
    public void clearFullscreenFlag() {
        fullscreen = false;
    }

    /**
     * Keeps the system bars hidden (sticky immersive) while the window is up.
     */
    public void setImmersiveMode() {
        immersive = true;
    }

    /**
     * The panel's background; the arrow takes the colour of its middle.
     */
    public void setBackgroundResource(int resId) {
        container.setPanelBackground(resId != 0 ? ContextCompat.getDrawable(context, resId) : null);
    }

    public void setArrow(Arrow arrow) {
        container.setArrow(arrow);
    }

    /**
     * Height of the arrow in pixels, 0 without one.
     */
    public int getArrowSize() {
        return container.arrow != null ? container.arrowSize : 0;
    }

    /**
     * Shows the window with its top-left corner at the anchor's top-left corner plus the offsets.
     */
    public void showAtLocation(View anchor, int xOff, int yOff) {
        if (showing) {
            return;
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        lp.token = anchor.getWindowToken();
        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.x = location[0] + xOff;
        lp.y = location[1] + yOff;
        lp.width = width;
        lp.height = height + getArrowSize();
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        if (fullscreen) {
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        if (immersive) {
            container.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(container, lp);
        showing = true;
    }

    public void dismiss() {
        if (!showing) {
            return;
        }
        showing = false;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.removeViewImmediate(container);
    }

    /**
     * Draws the panel background above the arrow area and the arrow itself.
     */
    private final class Container extends FrameLayout {
        private final int arrowSize;
        private final Path arrowPath = new Path();
        private Drawable panelBackground;
        private Arrow arrow;

        Container(Context context) {
            super(context);
            arrowSize = Math.round(8 * context.getResources().getDisplayMetrics().density);
            setWillNotDraw(false);
        }

        void setPanelBackground(Drawable drawable) {
            panelBackground = drawable;
            updatePadding();
            invalidate();
        }

        void setArrow(Arrow arrow) {
            this.arrow = arrow;
            updatePadding();
            invalidate();
        }

        /**
         * The content sits inside the background's padding and above the arrow.
         */
        private void updatePadding() {
            Rect padding = new Rect();
            if (panelBackground != null) {
                panelBackground.getPadding(padding);
            }
            setPadding(padding.left, padding.top, padding.right, padding.bottom + (arrow != null ? arrowSize : 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (panelBackground == null) {
                return;
            }
            int panelBottom = getHeight() - (arrow != null ? arrowSize : 0);
            panelBackground.setBounds(0, 0, getWidth(), panelBottom);
            panelBackground.draw(canvas);
            if (arrow == Arrow.BOTTOM) {
                float cx = getWidth() / 2f;
                arrowPath.reset();
                arrowPath.moveTo(cx - arrowSize, panelBottom - 1);
                arrowPath.lineTo(cx + arrowSize, panelBottom - 1);
                arrowPath.lineTo(cx, getHeight());
                arrowPath.close();
                // The arrow is painted with the middle of the background: the drawable is laid
                // out well around the arrow and clipped to it.
                canvas.save();
                canvas.clipPath(arrowPath);
                panelBackground.setBounds(Math.round(cx) - 4 * arrowSize, panelBottom - 4 * arrowSize,
                        Math.round(cx) + 4 * arrowSize, getHeight() + 4 * arrowSize);
                panelBackground.draw(canvas);
                canvas.restore();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                // Removed after this event is dispatched, not during it.
                post(PopupWindow.this::dismiss);
                return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
