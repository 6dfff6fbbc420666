package com.rentevio.smartclass.student.album;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Describes one image or video entry in an album. equals looks only at url. compareTo orders by
 * lastModifiedTime text, newest first, when both items have one, and by name otherwise. Parcel
 * support lets lists of items travel in fragment arguments.
 */
public class AlbumItem implements Comparable<AlbumItem>, Parcelable
{
    public final String name;
    public final String url;
    public final String mimeType;
    public final String thumbnail;
    public final String lastModifiedTime;
    public final String duration;

    public AlbumItem(String name, String mimeType, String url, String thumbnail)
    {
        this(name, mimeType, url, thumbnail, null, null);
    }

    public AlbumItem(String name, String mimeType, String url, String thumbnail, String lastModifiedTime, String duration)
    {
        this.name = name;
        this.url = url;
        this.mimeType = mimeType;
        this.thumbnail = thumbnail;
        this.lastModifiedTime = lastModifiedTime;
        // A missing duration becomes "--:--:--", so the adapter always has text for the time
        // label.
        this.duration = duration == null ? "--:--:--" : duration;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof AlbumItem)
        {
            // Only the url decides equality; two items pointing at the same url are equal even
            // when name or times differ.
            return ((AlbumItem) obj).url.equals(url);
        }
        return super.equals(obj);
    }

    @Override
    public int compareTo(@NonNull AlbumItem o)
    {
        if (lastModifiedTime != null && o.lastModifiedTime != null)
        {
            // Plain text comparison with the arguments reversed, so the larger text sorts first;
            // the camera entry's "9999" beats any formatted time whose year starts with a lower
            // digit, which puts it at the front.
            return o.lastModifiedTime.compareTo(lastModifiedTime);
        }
        // Used when either item lacks a time: ascending by name.
        return this.name.compareTo(o.name);
    }

    private AlbumItem(Parcel in)
    {
        // Fields must be read in exactly the order writeToParcel writes them, which is not the
        // constructor's argument order.
        name = in.readString();
        url = in.readString();
        thumbnail = in.readString();
        mimeType = in.readString();
        lastModifiedTime = in.readString();
        duration = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(name);
        parcel.writeString(url);
        parcel.writeString(thumbnail);
        parcel.writeString(mimeType);
        parcel.writeString(lastModifiedTime);
        parcel.writeString(duration);
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written into the parcel.
        return 0;
    }

    public static final Creator<AlbumItem> CREATOR = new Creator<AlbumItem>()
    {
        @Override
        public AlbumItem createFromParcel(Parcel in)
        {
            return new AlbumItem(in);
        }

        @Override
        public AlbumItem[] newArray(int size)
        {
            return new AlbumItem[size];
        }
    };
}
