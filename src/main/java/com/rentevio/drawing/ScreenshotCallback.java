package com.rentevio.drawing;

import java.io.File;

/**
 * Result of {@link DrawingView#screenshot}; both methods are called on the main thread.
 */
public interface ScreenshotCallback {
    void onScreenshotSuccessful(File savedFile);

    void onScreenshotFailure();
}
