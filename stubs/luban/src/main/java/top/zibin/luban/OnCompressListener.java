// Stand-in for the Luban image compression library (top.zibin.luban), written from its call sites in student/utils/ImageCompressor.
package top.zibin.luban;

import java.io.File;

/**
 * Progress of one {@link Luban} compression. All three are called on the main thread.
 */
public interface OnCompressListener {
    /**
     * The compression is about to start.
     */
    void onStart();

    /**
     * The compressed file, or the source file itself when it was below the ignore size.
     */
    void onSuccess(File file);

    void onError(Throwable e);
}
