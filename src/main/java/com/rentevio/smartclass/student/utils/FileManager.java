/*
 * Keeps the app's working folders and opens files by MIME type. The three directories sit under
 * the configured working directory: clearCache removes only the temp folder, while clearData
 * removes all three. openUri derives a MIME type from the extension of the URI's last path
 * segment. It then sends package archives to an installer activity in another package, images to
 * the in-app image browser, and everything else to CFileProvider.
 */
package com.rentevio.smartclass.student.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.smartclass.CFileProvider;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.student.test.ImageBrowserActivity;

import java.io.File;

public final class FileManager {
    public static final File DIR_DRAWING_SNAPSHOT = new File(Config.getWorkingDirectory(), "Drawings");
    public static final File DIR_DOWNLOAD = new File(Config.getWorkingDirectory(), "Download");
    public static final File DIR_TEMP = new File(Config.getWorkingDirectory(), ".temp");

    public static void clearCache() {
        FileUtil.deleteFile(DIR_TEMP);
    }

    public static void clearData() {
        FileUtil.deleteFile(DIR_DRAWING_SNAPSHOT);
        FileUtil.deleteFile(DIR_DOWNLOAD);
        FileUtil.deleteFile(DIR_TEMP);
    }

    public static void openUri(Context context, Uri uri) {
        String mimeType = FileUtil.getMIMEType(FileUtil.getFileExt(uri.getLastPathSegment()));
        switch (mimeType) {
            case "application/vnd.android.package-archive":
                Intent intent = new Intent();
                intent.setPackage("com.rentevio.core.system");
                intent.setComponent(new ComponentName("com.rentevio.core.system", "com.rentevio.core.system.PackageInstallerActivity"));
                intent.setDataAndType(uri, mimeType);
                // Passes this app's package name to the installer as the source of the request.
                intent.putExtra("source", context.getApplicationContext().getPackageName());
                // Android refuses to start an activity from a non-Activity context, such as a
                // service or the application context, unless FLAG_ACTIVITY_NEW_TASK is set.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // 默认方式打开
                    CFileProvider.openUri(context, uri, mimeType);
                }
                break;
            default:
                if (mimeType.startsWith("image/")) {
                    Intent i = new Intent(context, ImageBrowserActivity.class);
                    i.setDataAndType(uri, mimeType);
                    if (!(context instanceof Activity)) {
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(i);
                } else {
                    CFileProvider.openUri(context, uri, mimeType);
                }
        }
    }

    public static void openFile(Context context, File file) {
        openUri(context, Uri.fromFile(file));
    }
}
