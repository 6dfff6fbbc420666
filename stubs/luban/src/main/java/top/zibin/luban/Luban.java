// Stand-in for the Luban image compression library (top.zibin.luban), written from its call sites in student/utils/ImageCompressor.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Compresses an image file to a JPEG: the image is decoded with a power-of-two inSampleSize that
 * brings its longer side down to at most {@link #MAX_SIDE} pixels, turned upright from its EXIF
 * orientation, and written with {@link #QUALITY}. Files smaller than the ignore size are handed
 * back as they are.
 * <p>
 * Usage: {@code Luban.with(context).load(file).ignoreBy(kb).setTargetDir(dir)
 * .setCompressListener(listener).launch()}.
 */
public final class Luban {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;

    /**
     * One worker, so compressions run one at a time in the order they were launched.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private Luban() {
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private File file;
        private int ignoreSizeKb = 100;
        private String targetDir;
        private OnCompressListener listener;

        public Builder load(File file) {
            this.file = file;
            return this;
        }

        /**
         * Files of at most this many kilobytes are not compressed.
         */
        public Builder ignoreBy(int sizeKb) {
            this.ignoreSizeKb = sizeKb;
            return this;
        }

        /**
         * Directory of the compressed files.
         */
        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Compresses on a background thread; the listener hears about it on the main thread.
         */
        public void launch() {
            final Handler handler = new Handler(Looper.getMainLooper());
            final OnCompressListener l = listener;
            if (l != null) {
                handler.post(l::onStart);
            }
            final File source = file;
            final File dir = new File(targetDir);
            final long ignoreBytes = ignoreSizeKb * 1024L;
            EXECUTOR.execute(() -> {
                try {
                    final File result = compress(source, dir, ignoreBytes);
                    if (l != null) {
                        handler.post(() -> l.onSuccess(result));
                    }
                } catch (IOException | RuntimeException e) {
                    if (l != null) {
                        handler.post(() -> l.onError(e));
                    }
                }
            });
        }
    }

    private static File compress(File source, File dir, long ignoreBytes) throws IOException {
        if (source == null || !source.isFile()) {
            throw new IOException("no such file: " + source);
        }
        if (source.length() <= ignoreBytes) {
            return source;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + source);
        }
        int sampleSize = 1;
        int longSide = Math.max(options.outWidth, options.outHeight);
        while (longSide / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + source);
        }

        final int degrees = getOrientationDegrees(source);
        if (degrees != 0) {
            final Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            final Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }

        if (!dir.isDirectory() && !dir.mkdirs()) {
            bitmap.recycle();
            throw new IOException("cannot create " + dir);
        }
        final File target = new File(dir, System.currentTimeMillis() + "" + (int) (Math.random() * 1000) + ".jpg");
        try (OutputStream os = new FileOutputStream(target)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os)) {
                throw new IOException("cannot encode " + source);
            }
        } finally {
            bitmap.recycle();
        }
        return target;
    }

    private static int getOrientationDegrees(File file) {
        try {
            final ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
