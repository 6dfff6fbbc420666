package com.rentevio.smartclass.fss;

import com.rentevio.smartclass.Config;

import java.io.File;

/**
 * File sharing with the teacher's console. The student side only needs where shared files are
 * kept locally.
 */
public final class FileShareEventHander {
    private static final String CACHE_DIRECTORY_NAME = "FileShare";

    private FileShareEventHander() {
    }

    /**
     * The folder for shared files under the working directory; null before the working directory
     * is known.
     */
    public static File getCacheDirectory() {
        final File workingDirectory = Config.getWorkingDirectory();
        return workingDirectory != null ? new File(workingDirectory, CACHE_DIRECTORY_NAME) : null;
    }
}
