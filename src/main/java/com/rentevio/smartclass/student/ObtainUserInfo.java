/*
 * An activity that does all its work in onCreate and then finishes at once. It reads the current
 * student's id, name and photo from the AccountManager singleton, writes them as one JSON object
 * to a fixed file, and broadcasts the same three values as intent extras. sendUserInfo is static
 * and package-visible, so other classes in this package can run the same save-and-broadcast
 * without starting the activity.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.JsonWriter;

import com.rentevio.common.utils.MediaUtils;
import com.rentevio.smartclass.student.account.AccountManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class ObtainUserInfo extends AppCompatActivity {

    /**
     * Fixed absolute, dot-prefixed path; each sendUserInfo call passes the whole serialized JSON
     * to MediaUtils.writeBytes for this file.
     */
    private static final File USER_INFO_FILE = new File("/sdcard/.smartclass_student_userinfo.txt");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saving and broadcasting both happen synchronously here, so calling finish right after is
        // enough; the activity exists only to trigger sendUserInfo.
        sendUserInfo(this);
        finish();
    }

    /**
     * 保存并广播学生信息
     */
    static void sendUserInfo(Context context) {
        final AccountManager accountManager = AccountManager.getInstance();
        String id = accountManager.getUserId();
        String name = accountManager.getUserName();
        String photo = accountManager.getPhotoUrl();
        if (photo != null && photo.startsWith("file://")) {
            final int i = photo.lastIndexOf("?");
            if (i != -1) photo = photo.substring(7, i);
            else photo = photo.substring(7);
        }

        // 保存学生信息
        saveUserInfo(id, name, photo);

        // 发送学生信息广播
        final String action = "com.rentevio.smartclass.student.info";
        final Intent intent = new Intent(action);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("photo", photo);
        // The photo extra may be null, since the check above allows a null photo.
        context.getApplicationContext().sendBroadcast(intent);
    }

    private static void saveUserInfo(String id, String name, String photo) {
        // 序列化数据
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The JSON is built in memory first, so the file write happens only after serialization
        // succeeds. The bytes use the device's default charset.
        final OutputStreamWriter osw = new OutputStreamWriter(baos, Charset.defaultCharset());
        final JsonWriter jw = new JsonWriter(osw);
        try {
            jw.beginObject();
            jw.name("id").value(id);
            jw.name("name").value(name);
            jw.name("photo").value(photo);
            jw.endObject();
            // flush pushes the buffered characters through both writers into baos; without it,
            // toByteArray could return incomplete JSON.
            jw.flush();
            MediaUtils.writeBytes(USER_INFO_FILE, baos.toByteArray());
        } catch (IOException e) {
            // A failure in serialization or in the file write is only printed. The broadcast in
            // sendUserInfo still goes out afterwards.
            e.printStackTrace();
        } finally {
            // Each writer is closed in its own try, so a failure while closing one does not skip
            // closing the other.
            try {
                jw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                osw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
