// Stand-in for the coolerfall HTTP download manager (com.coolerfall.download), written from its call sites in student/file/FileTask.
package com.coolerfall.download;

/**
 * Events of one download, all delivered on the main thread.
 */
public interface DownloadCallback {
    /**
     * Connected: totalBytes is the length the server announced, or 0 when it announced none (the
     * progress then counts the bytes so far as the total).
     */
    void onStart(int downloadId, long totalBytes);

    /**
     * An attempt failed and the download is tried again after the retry interval.
     */
    void onRetry(int downloadId);

    /**
     * Called at most once per progress interval while bytes arrive, and once when all have.
     */
    void onProgress(int downloadId, long bytesWritten, long totalBytes);

    void onSuccess(int downloadId, String filePath);

    /**
     * The last attempt failed, or the server answered with an HTTP error status (not tried again);
     * statusCode is the HTTP status, or -1 when there was none.
     */
    void onFailure(int downloadId, int statusCode, String errMsg);
}
