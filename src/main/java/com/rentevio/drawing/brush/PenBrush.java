/*
 * Adds no settings to Brush; it is a separate type with its own Parcelable creator.
 */
package com.rentevio.drawing.brush;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A round pen; with {@link #setIsEraser(boolean)} it erases instead.
 */
public class PenBrush extends Brush {
    public PenBrush(float size, int color) {
        super(size, color);
    }

    private PenBrush(Parcel in) {
        super(in);
    }

    /**
     * A creator of its own so unparcelling yields a PenBrush; Brush.CREATOR would build a plain
     * Brush.
     */
    public static final Parcelable.Creator<PenBrush> CREATOR = new Parcelable.Creator<PenBrush>() {
        @Override
        public PenBrush createFromParcel(Parcel in) {
            return new PenBrush(in);
        }

        @Override
        public PenBrush[] newArray(int size) {
            return new PenBrush[size];
        }
    };
}
