/*
 * Keeps one User per process that stores the user id, display name, photo URI and student number
 * in the default SharedPreferences. Each setter also pushes the value into YKStudent. The user id
 * is created on first read: getUUID reuses a UUID parsed from a .uuid file in the working
 * directory, or else makes a random one, and the result is committed so later reads skip the file.
 * getWorkingDirectory picks the app-specific Documents directory on Android 10 and later, or a
 * "Student" folder in public Documents on older versions when storage is mounted. In either case
 * it falls back to internal files.
 */
package com.rentevio.smartclass.stuapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.smartclass.student.YKStudent;

import java.io.File;
import java.util.UUID;

final class User {

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_PHOTO = "user_photo";
    private static final String KEY_STUDENT_ID = "student_id";

    private static File WorkingDirectory;

    private static User instance;

    private final SharedPreferences sp;
    private final File uuidCache;

    /**
     * Recomputed on every call. On older versions with unmounted storage, the static field keeps
     * whatever an earlier call stored and falls back to getFilesDir only if it is still null.
     */
    static synchronized File getWorkingDirectory(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10
            WorkingDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        } else {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                WorkingDirectory = new File(storageDirectory, "Student");
            }
        }
        if (WorkingDirectory == null) {
            WorkingDirectory = context.getFilesDir();
        }
        Log.i("文件根目录", WorkingDirectory.getAbsolutePath());
        return WorkingDirectory;
    }

    private User(Context context) {
        this.sp = PreferenceManager.getDefaultSharedPreferences(context);
        this.uuidCache = new File(getWorkingDirectory(context), ".uuid");
    }

    /**
     * Only the first caller's context matters, and its application context is what reaches the
     * constructor.
     */
    static User getInstance(Context context) {
        if (instance == null) {
            synchronized (User.class) {
                if (instance == null) {
                    instance = new User(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    String getUserId() {
        String id = sp.getString(KEY_USER_ID, null);
        if (id == null) {
            id = getUUID();
            // commit writes synchronously, so the generated id is persisted before it is returned
            // and every later call gets the same value.
            sp.edit().putString(KEY_USER_ID, id).commit();
        }
        return id;
    }

    String getUserName() {
        // The default name is not stored and is derived each call from the id's hashCode as 8
        // lowercase hex digits. For example, 255 gives "000000ff" and -1 gives "ffffffff".
        return sp.getString(KEY_USER_NAME, numToHex32(getUserId().hashCode()));
    }

    User setUserName(String userName) {
        sp.edit().putString(KEY_USER_NAME, userName).commit();
        YKStudent.getInstance().setUserName(userName);
        return this;
    }

    String getUserPhoto() {
        return sp.getString(KEY_USER_PHOTO, null);
    }

    User setUserPhoto(Uri uri) {
        // A null uri stores null, so getUserPhoto reads back null.
        sp.edit().putString(KEY_USER_PHOTO, uri != null ? uri.toString() : null).commit();
        YKStudent.getInstance().setUserPhoto(uri);
        return this;
    }

    String getStudentId() {
        return sp.getString(KEY_STUDENT_ID, null);
    }

    User setStudentId(String id) {
        sp.edit().putString(KEY_STUDENT_ID, id).commit();
        YKStudent.getInstance().setStudentId(id);
        return this;
    }

    private static String numToHex32(int b) {
        return String.format("%08x", b);
    }

    private String getUUID() {
        String uuid = null;
        byte[] bytes = FileUtil.file2Bytes(uuidCache);
        if (bytes != null) {
            try {
                // fromString throws on text that is not a valid UUID, such as trailing whitespace.
                // The exception is caught, so the method falls through to a new random UUID.
                uuid = UUID.fromString(new String(bytes)).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }
}
