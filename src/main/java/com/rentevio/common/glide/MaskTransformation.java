/*
 * Makes a Glide transformation that shapes an image with a mask drawable. The image is
 * centre-cropped to the requested size, the mask is drawn onto an empty pooled bitmap, and the
 * crop is drawn over it so that only pixels under the mask's opaque parts remain. The mask
 * resource id is the only thing that tells instances apart, and equals, hashCode and the disk
 * cache key are all built from it.
 */
package com.rentevio.common.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Crops the image to the target size (centre crop) and keeps only the parts where the mask
 * drawable is opaque, for example a round user photo.
 */
public class MaskTransformation extends BitmapTransformation {
    /**
     * Together with maskId this string keys cached results, so changing it stops earlier cached
     * outputs from matching.
     */
    private static final String ID = "com.rentevio.common.glide.MaskTransformation.1";
    private static final byte[] ID_BYTES = ID.getBytes(StandardCharsets.UTF_8);

    private final Context context;
    private final int maskId;

    public MaskTransformation(Context context, int maskId) {
        this.context = context.getApplicationContext();
        this.maskId = maskId;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        Bitmap result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        // Alpha must be kept, or the mask's transparent areas would not stay transparent in the
        // result.
        result.setHasAlpha(true);

        Canvas canvas = new Canvas(result);
        Drawable mask = ContextCompat.getDrawable(context, maskId);
        if (mask != null) {
            mask.setBounds(0, 0, outWidth, outHeight);
            mask.draw(canvas);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps each cropped pixel only as far as the mask drawn there is opaque. With no
        // mask the pooled bitmap stays transparent and the whole image is dropped.
        canvas.drawBitmap(cropped, 0, 0, paint);
        canvas.setBitmap(null);

        // centerCrop can hand back the input itself when it already has the target size, so only a
        // separate intermediate bitmap goes back to the pool.
        if (cropped != toTransform) {
            pool.put(cropped);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MaskTransformation && ((MaskTransformation) o).maskId == maskId;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + maskId * 31;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        messageDigest.update(ByteBuffer.allocate(4).putInt(maskId).array());
    }
}
