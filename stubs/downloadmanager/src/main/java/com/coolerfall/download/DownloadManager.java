// Stand-in for the coolerfall HTTP download manager (com.coolerfall.download), written from its call sites in student/file/FileTask.
package com.coolerfall.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads over HTTP on a pool of background threads. Each request is written to
 * "destination.tmp" and renamed to its destination when complete; a failed attempt is tried
 * again, from the start, up to the request's retry time, waiting the retry interval in between,
 * unless the server answered with an HTTP error status. Callbacks arrive on the main thread; a cancelled download gets none after the cancel.
 */
public final class DownloadManager {
    private static final int DEFAULT_THREAD_POOL_SIZE = 3;
    private static final int CONNECT_TIMEOUT_MILLIS = 15 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 20 * 1000;
    private static final int BUFFER_SIZE = 8 * 1024;

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    public DownloadManager() {
        executor = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
    }

    /**
     * Queues the request.
     *
     * @return the download id (above 0), or -1 when the url is already being downloaded
     */
    public int add(DownloadRequest request) {
        if (isDownloading(request.url)) {
            return -1;
        }
        final Task task = new Task(NEXT_ID.getAndIncrement(), request);
        tasks.put(task.id, task);
        executor.execute(task);
        return task.id;
    }

    /**
     * True while a request for this url is queued or running.
     */
    public boolean isDownloading(String url) {
        for (Task task : tasks.values()) {
            if (task.request.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the download and drops its partial file; unknown ids are ignored.
     */
    public void cancel(int downloadId) {
        final Task task = tasks.remove(downloadId);
        if (task != null) {
            task.cancelled = true;
        }
    }

    /**
     * Cancels every download and stops the threads; the manager cannot be used afterwards.
     */
    public void release() {
        for (Task task : tasks.values()) {
            task.cancelled = true;
        }
        tasks.clear();
        executor.shutdownNow();
    }

    private final class Task implements Runnable {
        final int id;
        final DownloadRequest request;
        volatile boolean cancelled;
        private int statusCode = -1;

        Task(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        private void deliver(Runnable r) {
            mainHandler.post(() -> {
                if (!cancelled) {
                    r.run();
                }
            });
        }

        @Override
        public void run() {
            final DownloadCallback callback = request.downloadCallback;
            final File destination = new File(request.destinationFilePath);
            final File tmp = new File(request.destinationFilePath + ".tmp");
            String error = null;
            for (int attempt = 0; attempt <= request.retryTime && !cancelled; attempt++) {
                if (attempt > 0) {
                    if (callback != null) {
                        deliver(() -> callback.onRetry(id));
                    }
                    try {
                        Thread.sleep(request.retryIntervalMillis);
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (cancelled) break;
                }
                try {
                    download(tmp, callback);
                    if (cancelled) break;
                    if (destination.exists() && !destination.delete()) {
                        throw new IOException("cannot replace " + destination);
                    }
                    if (!tmp.renameTo(destination)) {
                        throw new IOException("cannot rename " + tmp + " to " + destination);
                    }
                    tasks.remove(id);
                    if (callback != null) {
                        deliver(() -> callback.onSuccess(id, destination.getAbsolutePath()));
                    }
                    return;
                } catch (IOException e) {
                    error = e.toString();
                    if (statusCode >= 300) {
                        // The server's answer: asking again would get the same one.
                        break;
                    }
                }
            }
            tmp.delete();
            if (!cancelled) {
                tasks.remove(id);
                if (callback != null) {
                    final int code = statusCode;
                    final String msg = error != null ? error : "interrupted";
                    deliver(() -> callback.onFailure(id, code, msg));
                }
            }
        }

        private void download(File tmp, DownloadCallback callback) throws IOException {
            statusCode = -1;
            HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
            try {
                conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                conn.setReadTimeout(READ_TIMEOUT_MILLIS);
                conn.setInstanceFollowRedirects(true);
                statusCode = conn.getResponseCode();
                if (statusCode < 200 || statusCode >= 300) {
                    throw new IOException("HTTP " + statusCode + " for " + request.url);
                }
                final long total = conn.getContentLengthLong();
                if (callback != null) {
                    deliver(() -> callback.onStart(id, Math.max(total, 0)));
                }
                long written = 0;
                long lastProgress = System.currentTimeMillis();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    int len;
                    while (!cancelled && (len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        written += len;
                        final long now = System.currentTimeMillis();
                        if (callback != null && now - lastProgress >= request.progressIntervalMillis) {
                            lastProgress = now;
                            final long bytes = written;
                            deliver(() -> callback.onProgress(id, bytes, total >= 0 ? total : bytes));
                        }
                    }
                }
                if (cancelled) {
                    return;
                }
                if (total >= 0 && written != total) {
                    throw new IOException("got " + written + " of " + total + " bytes");
                }
                if (callback != null) {
                    final long bytes = written;
                    deliver(() -> callback.onProgress(id, bytes, total >= 0 ? total : bytes));
                }
            } finally {
                conn.disconnect();
            }
        }
    }
}
