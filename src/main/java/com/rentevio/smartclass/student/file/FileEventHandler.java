package com.rentevio.smartclass.student.file;

import android.content.Context;

import com.coolerfall.download.DownloadManager;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgHDFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 文件下发的事件处理器
 * <p>
 * Each file the console sends becomes a {@link FileTask} downloading into
 * FileManager.DIR_DOWNLOAD. The tasks are kept for the downloads screen; they are only touched on
 * the UI thread.
 */
public class FileEventHandler extends EventHandlerCompat {
    private final List<FileTask> tasks = new ArrayList<>();
    private DownloadManager downloadManager;

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl remoteControl, Msg msg) {
        if (msg instanceof MsgHDFiles) {
            final MsgHDFiles files = (MsgHDFiles) msg;
            runOnUiThread(() -> download(files.urls, safeFolder(files.folder)));
            return true;
        }
        return false;
    }

    /**
     * The folder without empty, "." and ".." parts, so it stays inside the download folder; null
     * when nothing is left.
     */
    private static String safeFolder(String folder) {
        if (folder == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (String part : folder.split("[/\\\\]")) {
            if (!part.isEmpty() && !".".equals(part) && !"..".equals(part)) {
                if (sb.length() > 0) {
                    sb.append(File.separatorChar);
                }
                sb.append(part);
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    private void download(String[] urls, String folder) {
        final Context context = getContext();
        if (context == null || urls == null) {
            return;
        }
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        for (String url : urls) {
            final String realUrl = getRealUrl(url);
            if (realUrl == null) {
                continue;
            }
            final FileTask task = new FileTask(downloadManager, context, realUrl, folder, null);
            // A file sent again replaces its old task, unless that one is still downloading.
            boolean downloading = false;
            for (Iterator<FileTask> it = tasks.iterator(); it.hasNext(); ) {
                final FileTask old = it.next();
                if (old.getFile().equals(task.getFile())) {
                    if (old.isDownloading()) {
                        downloading = true;
                    } else {
                        it.remove();
                    }
                }
            }
            if (!downloading) {
                tasks.add(task);
                task.start();
            }
        }
    }

    /**
     * The download tasks, in the order the files were received. Call on the UI thread.
     */
    public List<FileTask> getTasks() {
        return new ArrayList<>(tasks);
    }

    /**
     * The classroom service stops: the downloads stop with it.
     */
    @Override
    protected void onTeardown() {
        for (FileTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
        if (downloadManager != null) {
            downloadManager.release();
            downloadManager = null;
        }
        super.onTeardown();
    }
}
