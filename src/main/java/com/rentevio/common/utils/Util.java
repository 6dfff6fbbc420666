package com.rentevio.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Util {
    private Util() {
    }

    /**
     * The current date and time as a file-name stem, such as 20240131_142501, after the prefix
     * and an underscore when the prefix is not null.
     */
    public static String addDateTime(String prefix) {
        String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return prefix == null ? dateTime : prefix + "_" + dateTime;
    }

    /**
     * The drawable, mutated and tinted with the colour (or colour state list) resource.
     */
    public static Drawable getTintDrawable(Context context, int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        drawable = DrawableCompat.wrap(drawable).mutate();
        ColorStateList tint = ContextCompat.getColorStateList(context, colorRes);
        DrawableCompat.setTintList(drawable, tint);
        return drawable;
    }

    /**
     * An android.resource:// URI naming the resource, as image loaders take it.
     */
    public static Uri resourceIdToUri(Context context, int resId) {
        Resources res = context.getResources();
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(res.getResourcePackageName(resId))
                .appendPath(res.getResourceTypeName(resId))
                .appendPath(res.getResourceEntryName(resId))
                .build();
    }
}
