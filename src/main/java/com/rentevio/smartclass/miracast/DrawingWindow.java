package com.rentevio.smartclass.miracast;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.rentevio.smartclass.core.R;

/**
 * The brush size and colour last chosen for drawing, shared by every drawing screen and kept
 * across restarts. Until one is chosen, the first preset colour and the small preset size apply.
 */
public final class DrawingWindow {
    private static final String PREFS = "drawing_window";
    private static final String KEY_BRUSH_SIZE = "brush_size";
    private static final String KEY_BRUSH_COLOR = "brush_color";

    private DrawingWindow() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Brush size in pixels.
     */
    public static int getBrushSize(Context context) {
        int def = context.getResources().getDimensionPixelSize(R.dimen.brush_small_size);
        return prefs(context).getInt(KEY_BRUSH_SIZE, def);
    }

    public static void setBrushSize(Context context, int size) {
        prefs(context).edit().putInt(KEY_BRUSH_SIZE, size).apply();
    }

    public static int getBrushColor(Context context) {
        int def = ContextCompat.getColor(context, R.color.brush_preset_color_1);
        return prefs(context).getInt(KEY_BRUSH_COLOR, def);
    }

    public static void setBrushColor(Context context, int color) {
        prefs(context).edit().putInt(KEY_BRUSH_COLOR, color).apply();
    }
}
