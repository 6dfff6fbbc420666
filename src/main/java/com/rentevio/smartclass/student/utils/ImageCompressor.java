package com.rentevio.smartclass.student.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import top.zibin.luban.Luban;

public final class ImageCompressor extends Thread {
    private static final int MAX_CACHE_COUNT = 16;

    /**
     * Held weakly and as the application context. If it has been collected by the time run starts,
     * the thread exits without notifying the listener.
     */
    private final WeakReference<Context> wContext;
    private final Uri image;
    private OnCompressListener listener;

    public ImageCompressor(Context context, Uri image) {
        super();
        this.wContext = new WeakReference<>(context.getApplicationContext());
        this.image = image;
    }

    public ImageCompressor setListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void run() {
        final Context context = wContext.get();

        if (context == null) {
            return;
        }

        final File cacheDir = new File(context.getCacheDir(), "ImageCompressor");
        if (cacheDir.isDirectory() || cacheDir.mkdirs()) {
            // 清空缓存
            final File[] files = cacheDir.listFiles();
            // Pruning starts only above 16 files, and then everything but the six newest is
            // deleted: with 17 files, indices 0 to 10 go and 6 remain. The class lock stops
            // concurrent compressors from pruning at the same time.
            if (files != null && files.length > MAX_CACHE_COUNT) {
                synchronized (ImageCompressor.class) {
                    final List<File> list = new ArrayList<>(Arrays.asList(files));
                    // 按照文件修改时间排序
                    Collections.sort(list, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            return Long.compare(o1.lastModified(), o2.lastModified());
                        }
                    });

                    for (int i = 0; i < list.size() - 6; i++) {
                        FileUtil.deleteFile(list.get(i));
                    }
                }
            }
        }

        // 本地文件
        if ("file".equals(image.getScheme()) && image.getPath() != null) {
            final File file = new File(image.getPath());
            if (file.isFile()) {
                compress(context, file, cacheDir);
                return;
            }
        }

        // nanoTime gives each copy a time-based name inside the shared cache folder.
        final File tmp = new File(cacheDir, String.valueOf(System.nanoTime()));
        final ContentResolver cr = context.getContentResolver();
        try {
            final InputStream is = cr.openInputStream(image);
            // A null stream from the resolver or a failed copy falls through to the error path
            // below.
            if (is != null && copyTo(is, tmp)) {
                compress(context, tmp, cacheDir);
                return;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // As Luban does, the listener hears of the failure on the main thread.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(new FileNotFoundException(image.toString())));
        }
    }

    private void compress(Context context, File theFile, File cacheDir) {
        // 压缩
        Luban.with(context)
                .load(theFile)
                .ignoreBy(768)
                .setTargetDir(cacheDir.getAbsolutePath())
                .setCompressListener(listener)
                .launch();
    }

    /**
     * Copies in 1 KB chunks and closes both streams whether or not the copy succeeds. Returns
     * false when the parent folder cannot be created or an IOException occurs.
     */
    private static boolean copyTo(InputStream is, File to) {
        final File parentDir = to.getParentFile();
        if (parentDir != null && (parentDir.isDirectory() || parentDir.mkdirs())) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(to);
                final byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtil.close(is);
                IOUtil.close(fos);
            }
        }
        return false;
    }

    /**
     * Adapter with empty bodies, so callers override only the Luban callbacks they need.
     */
    public static abstract class OnCompressListener implements top.zibin.luban.OnCompressListener {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(File file) {
        }

        @Override
        public void onError(Throwable e) {
        }
    }
}
