package com.rentevio.smartclass.fss;

import com.rentevio.common.utils.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;

/**
 * A file or directory shown by a {@link com.rentevio.smartclass.fss.ui.FileView}. A directory can
 * carry its listed children, so going back into it does not list it again.
 */
public class FileInfo {
    /**
     * What a file holds, judged by its extension.
     */
    public enum Type {
        Directory, Image, Video, Audio, Other
    }

    private final File file;
    private final Type type;
    private FileInfo[] children;

    private FileInfo(File file) {
        this.file = file;
        this.type = typeOf(file);
    }

    private static Type typeOf(File file) {
        if (file.isDirectory()) {
            return Type.Directory;
        }
        final String mimeType = FileUtil.getMIMEType(FileUtil.getFileExt(file.getName()));
        if (mimeType.startsWith("image/")) {
            return Type.Image;
        } else if (mimeType.startsWith("video/")) {
            return Type.Video;
        } else if (mimeType.startsWith("audio/")) {
            return Type.Audio;
        }
        return Type.Other;
    }

    public static FileInfo obtainFile(File file) {
        return new FileInfo(file);
    }

    /**
     * The entries of dir that pass the filter, or null when dir is null or cannot be listed.
     */
    public static FileInfo[] getChildren(File dir, FileFilter filter) {
        if (dir == null) {
            return null;
        }
        final File[] files = dir.listFiles(filter);
        if (files == null) {
            return null;
        }
        final FileInfo[] infos = new FileInfo[files.length];
        for (int i = 0; i < files.length; i++) {
            infos[i] = obtainFile(files[i]);
        }
        return infos;
    }

    /**
     * The children set with {@link #setChildren(FileInfo[])}; null when not listed yet.
     */
    public FileInfo[] getChildren() {
        return children;
    }

    public void setChildren(FileInfo[] children) {
        this.children = children;
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public String getName() {
        return file.getName();
    }

    public long length() {
        return file.length();
    }

    public long lastModified() {
        return file.lastModified();
    }

    /**
     * The id the file-share service gives a shared file; null for a plain local file, which is
     * known by its path.
     */
    public String getFileId() {
        return null;
    }

    public Type getType() {
        return type;
    }

    /**
     * Directories first, then by name ignoring case.
     */
    public static class FileComparator implements Comparator<FileInfo> {
        @Override
        public int compare(FileInfo a, FileInfo b) {
            final boolean aDir = a.getType() == Type.Directory;
            final boolean bDir = b.getType() == Type.Directory;
            if (aDir != bDir) {
                return aDir ? -1 : 1;
            }
            final int diff = a.getName().compareToIgnoreCase(b.getName());
            return diff != 0 ? diff : a.getName().compareTo(b.getName());
        }
    }
}
