/*
 * Declares a Brush that passes 0.0f and 0 to the base constructor and leaves all Parcel reading
 * and writing to Brush.
 */
package com.rentevio.drawing.brush;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageBrush extends Brush {
    public ImageBrush() {
        super(0.0f, 0);
    }

    private ImageBrush(Parcel in) {
        super(in);
    }

    /**
     * Rebuilding from a Parcel goes through the private constructor, so Brush(Parcel) alone
     * decides which fields are read back.
     */
    public static final Parcelable.Creator<ImageBrush> CREATOR = new Parcelable.Creator<ImageBrush>() {
        @Override
        public ImageBrush createFromParcel(Parcel in) {
            return new ImageBrush(in);
        }

        @Override
        public ImageBrush[] newArray(int size) {
            return new ImageBrush[size];
        }
    };
}
