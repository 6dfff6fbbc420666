package com.rentevio.smartclass;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The app's file provider: other apps get content Uris of its files. The paths it serves are in
 * the manifest's FILE_PROVIDER_PATHS meta-data.
 */
public class CFileProvider extends FileProvider {
    private static final String TAG = "CFileProvider";

    public static final String AUTHORITY = "com.sddkt.smartclass.student.fileprovider";

    /**
     * Opens the Uri in another app that views this MIME type. A file Uri is first turned into
     * this provider's content Uri, with read access granted to the viewer; a content Uri is
     * passed on as it is. Nothing happens when no app can view it.
     */
    public static void openUri(Context context, Uri uri, String mimeType) {
        Uri data = uri;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            data = getUriForFile(context, AUTHORITY, new File(uri.getPath()));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(data, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app opens " + mimeType + ": " + uri);
        }
    }
}
