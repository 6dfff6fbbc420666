/*
 * Installs a bundled e-schoolbag app and its resource zip from the APK's assets. install compares
 * the newest installed version of the listed packages with VERSION_CODE and, if that version is
 * older, starts this thread. The thread copies the asset APK into FileManager.DIR_TEMP and hands
 * it to FileManager.openFile on the main thread. installEschoolbagResource copies the resource zip
 * to the external storage root, extracts it there and deletes the zip. existsApk and
 * existsResource report whether those assets are bundled at all.
 */
package com.rentevio.smartclass.stuapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rentevio.smartclass.student.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

class ESchoolbag extends Thread {

    /**
     * A comma-separated list of package names; the checks split it, while the asset file name uses
     * it whole.
     */
    private static final String PACKAGE_NAME = com.rentevio.smartclass.stuapp.BuildConfig.ESCHOOLBAG_PACKAGE_NAME;

    private static final int VERSION_CODE = com.rentevio.smartclass.stuapp.BuildConfig.ESCHOOLBAG_VERSION_CODE;

    private final Context context;

    private ESchoolbag(Context context) {
        this.context = context;
    }

    /**
     * PACKAGE_NAME lists the e-schoolbag's packages, comma-separated; any of them counts. Any
     * failure, including an unknown package, counts as not installed.
     */
    static boolean isInstalled(Context context) {
        // Returns on the first listed package found, so one installed package is enough.
        for (String packageName : PACKAGE_NAME.split(",")) {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    static void install(Context context) {
        // Each call makes a new thread object; needUpdate runs on the caller's thread, and only
        // the copy runs in the background.
        ESchoolbag eSchoolbag = new ESchoolbag(context);
        // 判断是否需要安装
        if (eSchoolbag.needUpdate()) {
            eSchoolbag.start();
        }
    }

    @Override
    public void run() {
        // Locking on the class object makes two install threads run one after the other, so they
        // never write the same temp APK at once.
        synchronized (ESchoolbag.class) {
            installCoreLibrary();
        }
    }

    /**
     * A missing package counts as version 0, so any bundled VERSION_CODE of 1 or more triggers an
     * install. The newest of the installed packages in PACKAGE_NAME counts.
     */
    private boolean needUpdate() {
        int versionCode = 0;
        for (String packageName : PACKAGE_NAME.split(",")) {
            try {
                // A missing package is skipped, leaving the running maximum unchanged. With no
                // package installed the maximum stays 0, so VERSION_CODE 1 gives 1 > 0 and an
                // install follows.
                versionCode = Math.max(versionCode, context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return VERSION_CODE > versionCode;
    }

    private void install(File apk) {
        // run executes on the worker thread, so opening the APK is posted to the main looper
        // instead.
        new Handler(Looper.getMainLooper()).post(() -> FileManager.openFile(context, apk));
    }

    static boolean existsApk(Context context) {
        // The asset name is the whole PACKAGE_NAME string, commas included, followed by '_',
        // VERSION_CODE and ".apk"; with version 1 it ends in "_1.apk".
        return exists(context, PACKAGE_NAME + '_' + VERSION_CODE + ".apk");
    }

    static boolean existsResource(Context context) {
        return exists(context, com.rentevio.smartclass.stuapp.BuildConfig.ESCHOOLBAG_RESOURCE_ZIP);
    }

    private static boolean exists(Context context, String fileName) {
        String[] files = null;
        try {
            // Only the asset root is listed, so files in subfolders are never matched; an
            // IOException counts as absent.
            files = context.getAssets().list("");
            if (files != null && files.length > 0) {
                for (String file : files) {
                    if (fileName.equals(file)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void installCoreLibrary() {
        File tempDir = FileManager.DIR_TEMP;
        // If the temp directory cannot be created, the method returns without installing or
        // reporting anything.
        if (!tempDir.isDirectory()) {
            if (!tempDir.mkdirs()) {
                return;
            }
        }
        File installFile = new File(tempDir, PACKAGE_NAME + '_' + VERSION_CODE + ".apk");
        // 判断APK是否存在
        if (!installFile.exists()) {
            InputStream fis = null;
            try {
                fis = context.getAssets().open(PACKAGE_NAME + '_' + VERSION_CODE + ".apk");
                if (copyFileTo(fis, installFile)) {
                    // The installer is opened only after a complete copy; copyFileTo removes
                    // partial files, so a later run will not reuse a truncated APK.
                    install(installFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            install(installFile);
        }
    }

    // 判断教育包资源是否安装
    static boolean isEschoolbagResourceInstalled() {
        File externalDir = Environment.getExternalStorageDirectory();
        File resourceDir = new File(externalDir, com.rentevio.smartclass.stuapp.BuildConfig.ESCHOOLBAG_RESOURCE_DIR);
        return resourceDir.exists();
    }

    // 安装教育包资源
    static boolean installEschoolbagResource(Context context) {
        File externalDir = Environment.getExternalStorageDirectory();
        // The zip is staged in the external storage root under its asset name.
        File installFile = new File(externalDir, com.rentevio.smartclass.stuapp.BuildConfig.ESCHOOLBAG_RESOURCE_ZIP);
        InputStream fis = null;
        try {
            fis = context.getAssets().open(com.rentevio.smartclass.stuapp.BuildConfig.ESCHOOLBAG_RESOURCE_ZIP);
            if (copyFileTo(fis, installFile)) {
                // Extracts into the external storage root, where isEschoolbagResourceInstalled
                // later looks for ESCHOOLBAG_RESOURCE_DIR.
                if (uncompressZip4j(installFile.getAbsolutePath(), externalDir.getAbsolutePath())) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The staged zip is deleted in finally, after both success and failure.
            if (installFile.exists()) {
                installFile.delete();
            }
        }
        // Reached only when the copy or the extraction failed, or when opening the asset threw.
        File resourceDir = new File(externalDir, com.rentevio.smartclass.stuapp.BuildConfig.ESCHOOLBAG_RESOURCE_DIR);
        if (resourceDir.exists()) {
            resourceDir.delete();
        }
        return false;
    }

    // 解压缩
    private static boolean uncompressZip4j(String source, String dest) {
        final File sourceFileZip = new File(source);
        final File destFileFolder = new File(dest);
        try {
            // dest's parent must already exist, since mkdir creates just one level.
            if (!destFileFolder.isDirectory() && !destFileFolder.mkdir()) {
                throw new ZipException("创建目录失败" + destFileFolder.getAbsolutePath());
            }
            final ZipFile zipFile = new ZipFile(sourceFileZip);
            // An invalid archive is turned into a ZipException, so every failure goes through the
            // single catch that returns false.
            if (zipFile.isValidZipFile()) {
                zipFile.extractAll(dest);
            } else {
                throw new ZipException("压缩文件不合法,可能被损坏.");
            }
            Log.i(MainActivity.class.getSimpleName(), "uncompressZip4j: 解压成功");
            return true;
        } catch (ZipException e) {
            Log.e(MainActivity.class.getSimpleName(), "uncompressZip4j: 异常：" + e);
            return false;
        }
    }

    private static boolean copyFileTo(InputStream in, File out) {
        // A directory at the target path is refused, since it cannot be opened as an output
        // stream.
        if (out.isDirectory()) {
            return false;
        }
        File parentDir = out.getParentFile();
        if (!parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                return false;
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            // Copies in 1 KB chunks until read returns -1; a 2500-byte stream takes writes of
            // 1024, 1024 and 452 bytes.
            byte[] buff = new byte[1024];
            while (true) {
                int read = in.read(buff);
                if (read == -1) {
                    break;
                }
                fos.write(buff, 0, read);
            }
            fos.flush();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the stream is closed and the partial file deleted, so exists checks do
            // not mistake it for a finished copy.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (out.exists()) {
                out.delete();
            }
        }
        return false;
    }
}
