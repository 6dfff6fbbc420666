package com.rentevio.smartclass.core;

import java.io.File;

/**
 * Result of {@link IRemoteControl#screenshot(int, OnScreenshotListener)}.
 */
public interface OnScreenshotListener {
    /**
     * Called on the caller's thread before the capture starts.
     */
    void onScreenshotStart();

    /**
     * Called on a background thread with the captured JPEG in the temp directory, or null on
     * failure.
     */
    void onScreenshotResult(File file);
}
