// Stand-in for the coolerfall HTTP download manager (com.coolerfall.download), written from its call sites in student/file/FileTask.
package com.coolerfall.download;

import java.util.concurrent.TimeUnit;

/**
 * What to download and where, built with {@link Builder}.
 */
public final class DownloadRequest {
    final String url;
    final int retryTime;
    final long retryIntervalMillis;
    final long progressIntervalMillis;
    final String destinationFilePath;
    final DownloadCallback downloadCallback;

    private DownloadRequest(Builder builder) {
        this.url = builder.url;
        this.retryTime = builder.retryTime;
        this.retryIntervalMillis = builder.retryIntervalMillis;
        this.progressIntervalMillis = builder.progressIntervalMillis;
        this.destinationFilePath = builder.destinationFilePath;
        this.downloadCallback = builder.downloadCallback;
    }

    public static final class Builder {
        private String url;
        private int retryTime = 1;
        private long retryIntervalMillis = 3000;
        private long progressIntervalMillis = 100;
        private String destinationFilePath;
        private DownloadCallback downloadCallback;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * How many times a failed download is tried again.
         */
        public Builder retryTime(int retryTime) {
            this.retryTime = retryTime;
            return this;
        }

        public Builder retryInterval(long interval, TimeUnit unit) {
            this.retryIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder progressInterval(long interval, TimeUnit unit) {
            this.progressIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder destinationFilePath(String destinationFilePath) {
            this.destinationFilePath = destinationFilePath;
            return this;
        }

        public Builder downloadCallback(DownloadCallback downloadCallback) {
            this.downloadCallback = downloadCallback;
            return this;
        }

        public DownloadRequest build() {
            if (url == null) throw new IllegalArgumentException("url == null");
            if (destinationFilePath == null) throw new IllegalArgumentException("destinationFilePath == null");
            return new DownloadRequest(this);
        }
    }
}
