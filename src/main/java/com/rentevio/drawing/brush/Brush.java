/*
 * Holds a brush's size, colour and eraser flag, with each setter returning the same object so
 * calls chain. The three fields travel through a Parcel in one fixed order that writeToParcel and
 * the Parcel constructor must both keep, and copy gives an independent duplicate through clone.
 */
package com.rentevio.drawing.brush;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stroke settings: size in pixels, colour, and whether the stroke erases.
 */
public class Brush implements Parcelable, Cloneable {
    private float size;
    private int color;
    private boolean isEraser;

    /**
     * The eraser flag starts false; set it afterwards with setIsEraser.
     */
    public Brush(float size, int color) {
        this.size = size;
        this.color = color;
    }

    /**
     * Reads in exactly the order writeToParcel writes: size, colour, then the flag stored as an
     * int; changing one side alone misreads every field after it.
     */
    protected Brush(Parcel in) {
        size = in.readFloat();
        color = in.readInt();
        isEraser = in.readInt() != 0;
    }

    public float getSize() {
        return size;
    }

    public Brush setSize(float size) {
        this.size = size;
        return this;
    }

    public int getColor() {
        return color;
    }

    public Brush setColor(int color) {
        this.color = color;
        return this;
    }

    public boolean isEraser() {
        return isEraser;
    }

    public Brush setIsEraser(boolean isEraser) {
        this.isEraser = isEraser;
        return this;
    }

    /**
     * A copy of the same class with the same settings.
     */
    public Brush copy() {
        try {
            // clone keeps the runtime class, so a PenBrush copies as a PenBrush, and since all
            // fields are primitives the copy shares no state with the original.
            return (Brush) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(size);
        dest.writeInt(color);
        dest.writeInt(isEraser ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Brush> CREATOR = new Parcelable.Creator<Brush>() {
        @Override
        public Brush createFromParcel(Parcel in) {
            return new Brush(in);
        }

        @Override
        public Brush[] newArray(int size) {
            return new Brush[size];
        }
    };
}
