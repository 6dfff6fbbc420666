/*
 * Downloads one URL into a file under FileManager.DIR_DOWNLOAD, optionally inside a child folder,
 * and tracks size, progress and state for it. The constructor fixes the target file from the URL's
 * last segment, and start() queues a request with the DownloadManager. The nested Callback holds
 * the task weakly and writes size and progress into its fields, posting success and failure to the
 * listener on the main thread. size doubles as the failure flag (-1), and a progress of 100 means
 * completed. Because the manager is held weakly, start, cancel and isDownloading do nothing once
 * it is gone.
 */
package com.rentevio.smartclass.student.file;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.smartclass.student.utils.FileManager;
import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

public class FileTask implements Comparable {
    private final String name, url;
    private final File file;
    /**
     * Context and manager are held weakly so a queued task does not keep them alive; methods that
     * need them return early or skip their work once either has been collected.
     */
    private final WeakReference<Context> wContext;
    private final WeakReference<DownloadManager> wDownloadManager;

    private boolean canceled;
    /**
     * downloadId stays 0 until start() queues a request and is reset to 0 by cancel(); progress is
     * a percentage from 0 to 100.
     */
    private int downloadId, progress;
    private long size;

    private Listener listener;

    private static String getFileName(String url) {
        if (url != null) {
            int pos = url.lastIndexOf(File.separator);
            if (pos != -1 && ++pos < url.length()) {
                String name = url.substring(pos);
                try {
                    name = URLDecoder.decode(name, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Decoding can produce separators from "%2F", so only the part after the last one
                // is kept, e.g. "x%2F..%2Fy" decodes to "x/../y" and yields "y".
                name = name.substring(name.lastIndexOf(File.separatorChar) + 1);
                if (!name.isEmpty() && !".".equals(name) && !"..".equals(name)) {
                    return name;
                }
            }
        }
        // Reached for a null URL, a URL ending in a separator, or a name that is empty, "." or
        // ".."; the nanosecond clock gives a digits-only name.
        return String.valueOf(System.nanoTime());
    }

    public FileTask(DownloadManager downloadManager, Context context, String url, String childPath, Listener listener) {
        this.wDownloadManager = new WeakReference<>(downloadManager);
        this.wContext = new WeakReference<>(context);
        this.url = url;
        this.name = getFileName(url);
        // With a childPath the file goes to DIR_DOWNLOAD/childPath/name, otherwise straight into
        // DIR_DOWNLOAD.
        if (childPath != null) {
            File directory = new File(FileManager.DIR_DOWNLOAD, childPath);
            file = new File(directory, name);
        } else {
            file = new File(FileManager.DIR_DOWNLOAD, name);
        }
        this.listener = listener;
    }

    private Context getContext() {
        return wContext.get();
    }

    public void start() {
        DownloadManager downloadManager = wDownloadManager.get();
        if (downloadManager == null) return;

        // A second start for a URL the manager is already fetching is ignored, so no duplicate
        // request or new downloadId is made.
        if (downloadManager.isDownloading(url)) {
            return;
        }

        // The parent folder must exist before the request is queued; if mkdirs fails, start
        // returns without queuing anything.
        final File directory = file.getParentFile();
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                return;
            }
        }

        // The manager returns the id that cancel() and compareTo() use; it retries up to 10 times,
        // 15 seconds apart, and reports progress once per second.
        downloadId = downloadManager.add(
                new DownloadRequest.Builder()
                        .url(url)
                        .retryTime(10)
                        .retryInterval(15, TimeUnit.SECONDS)
                        .progressInterval(1, TimeUnit.SECONDS)
                        .destinationFilePath(file.getAbsolutePath())
                        .downloadCallback(new Callback(this))
                        .build()
        );

        canceled = false;
    }

    public void cancel() {
        DownloadManager downloadManager = wDownloadManager.get();
        if (downloadManager == null) return;
        // Only a queued task (id above 0) is cancelled, so calling cancel before start or twice in
        // a row changes nothing.
        if (downloadId > 0) {
            downloadManager.cancel(downloadId);
            canceled = true;
            downloadId = 0;
        }
    }

    public boolean isCancelled() {
        return canceled;
    }

    /**
     * size comes from onStart's totalBytes; onFailure sets it to -1, which marks the task failed,
     * and progress and success callbacks are then ignored until a new start.
     */
    public boolean isFailure() {
        return size == -1L;
    }

    public boolean isDownloading() {
        DownloadManager downloadManager = wDownloadManager.get();
        if (downloadManager == null) return false;
        return downloadManager.isDownloading(this.url);
    }

    public boolean isCompleted() {
        return this.progress == 100;
    }

    public int getProgress() {
        return progress;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public File getFile() {
        return file;
    }

    @Override
    public int compareTo(Object other) {
        if (other instanceof FileTask) {
            return ((FileTask) other).downloadId - this.downloadId;
        }
        return 0;
    }

    /**
     * Static class with a weak task reference, so a download still in flight does not keep the
     * FileTask alive; each callback returns early once the task has been collected.
     */
    private static class Callback implements DownloadCallback {
        private WeakReference<FileTask> wTask;
        private final Handler handler;

        Callback(FileTask task) {
            wTask = new WeakReference<>(task);
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void onStart(int downloadId, long totalBytes) {
            FileTask task = wTask.get();
            if (task == null) return;
            task.size = totalBytes;
        }

        @Override
        public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
            FileTask task = wTask.get();
            if (task == null) return;
            // After onFailure has set size to -1, late progress reports cannot overwrite the
            // failed state.
            if (task.isFailure()) return;

            if (task.size == bytesWritten) { // 避免由于总大小计算问题导致文件下载完毕进度却小于100
                task.progress = 100;
            } else {
                // Uses the totalBytes passed with this report, e.g. 512 of 2048 bytes gives 25.
                task.progress = (int) (bytesWritten * 100L / totalBytes);
            }
            if (task.listener != null) {
                // Called directly on whatever thread delivers the callback, unlike success and
                // failure, which are posted to the main thread.
                task.listener.onDownloadProgress(task.progress);
            }
        }

        @Override
        public void onRetry(int downloadId) {

        }

        @Override
        public void onSuccess(int downloadId, String filePath) {
            FileTask task = wTask.get();
            if (task == null) return;
            if (task.isFailure()) return;

            task.progress = 100;
            // The file scan and the listener call are posted to the main looper, so both run there
            // and in that order.
            handler.post(() -> {
                Context context = task.getContext();
                if (context != null) {
                    FileUtil.fileScan(context, task.getFile());
                }
            });

            if (task.listener != null) {
                handler.post(() -> task.listener.onDownloadSuccess(task.getFile()));
            }
        }

        @Override
        public void onFailure(int downloadId, int statusCode, String errMsg) {
            FileTask task = wTask.get();
            if (task == null) return;

            // Marks the task failed (see isFailure); progress is left as it was.
            task.size = -1L;
            final Listener listener = task.listener;
            if (listener != null) {
                handler.post(() -> listener.onDownloadFailure());
            }
        }
    }

    public interface Listener {
        void onDownloadProgress(int progress);

        void onDownloadSuccess(File file);

        void onDownloadFailure();
    }
}
