/*
 * Static file helpers for reading, writing, copying and deleting files, for asking the media
 * scanner to index them, and for finding a MIME type from an extension. Write and copy first
 * create the target's folder through makeParent. Every failure is logged and reported as null or
 * false instead of being thrown. getFileExt yields a lower-case extension without the dot, which
 * is the form getMIMEType looks up.
 */
package com.rentevio.common.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FileUtil {
    private static final String TAG = "FileUtil";

    private FileUtil() {
    }

    /**
     * The whole file, or null if it cannot be read.
     */
    public static byte[] file2Bytes(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the length at opening time. One read may return fewer bytes
            // than asked, so the loop repeats until the buffer is full or the stream ends.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // If the file shrank in the meantime, only the bytes read are returned: a length of
            // 100 with 60 bytes read gives a 60-byte array.
            if (read < bytes.length) {
                byte[] shorter = new byte[read];
                System.arraycopy(bytes, 0, shorter, 0, read);
                return shorter;
            }
            return bytes;
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + file, e);
            return null;
        }
    }

    /**
     * Writes the bytes to the file, creating its folder.
     */
    public static boolean bytes2File(File file, byte[] bytes) {
        // The null checks run first, so makeParent only sees a real file and no folder is created
        // for a call that would fail anyway.
        if (file == null || bytes == null || !makeParent(file)) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + file, e);
            return false;
        }
    }

    /**
     * Copies src to dst (replacing it), creating dst's folder.
     */
    public static boolean copyFileTo(File src, File dst) {
        // The source is checked before dst's folder is made, so a missing source leaves the file
        // system unchanged.
        if (src == null || dst == null || !src.isFile() || !makeParent(dst)) {
            return false;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            // The loop stops only at end of stream (-1). An existing dst was already truncated
            // when its stream opened.
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "cannot copy " + src + " to " + dst, e);
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @return true if nothing is left at that path
     */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        }
        // Children are deleted first because deleting a folder that still has entries fails. Their
        // own results are not checked; the final test covers them.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        // This is also true when the path never existed, since exists() is then false.
        return file.delete() || !file.exists();
    }

    /**
     * Asks the media scanner to index the file, so galleries see it.
     */
    public static void fileScan(Context context, File file) {
        if (context == null || file == null) {
            return;
        }
        // No MIME type and no completion callback are passed, so the scanner works out the type
        // itself and nothing reports when it is done.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * As {@link #fileScan(Context, File)}; a URI that is not a file URI is announced to the
     * scanner by broadcast.
     */
    @SuppressWarnings("deprecation")
    public static void fileScan(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            fileScan(context, new File(uri.getPath()));
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }
    }

    /**
     * The extension after the last dot, lower case, without the dot; "" if there is none.
     */
    public static String getFileExt(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, so "a.b/c" has no extension.
        // "photo." also gives "", since nothing follows its dot.
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * This table is checked before the platform's MimeTypeMap, and its keys are all lower case.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("apk", "application/vnd.android.package-archive");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("mkv", "video/x-matroska");
        MIME_TYPES.put("avi", "video/x-msvideo");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("aac", "audio/aac");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("zip", "application/zip");
    }

    /**
     * The MIME type for a file extension (without the dot); never null, "*&#47;*" when unknown.
     */
    public static String getMIMEType(String ext) {
        if (ext == null || ext.isEmpty()) {
            return "*/*";
        }
        // The extension is lower-cased once for both lookups, so "JPG" finds "image/jpeg".
        String lower = ext.toLowerCase(Locale.ROOT);
        String type = MIME_TYPES.get(lower);
        if (type == null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lower);
        }
        return type != null ? type : "*/*";
    }

    private static boolean makeParent(File file) {
        // The absolute form gives a bare name such as "out.txt" a parent; dir is null only for a
        // root path.
        File dir = file.getAbsoluteFile().getParentFile();
        // True when there is no parent, when it already exists, or when mkdirs made it.
        return dir == null || dir.isDirectory() || dir.mkdirs();
    }
}
