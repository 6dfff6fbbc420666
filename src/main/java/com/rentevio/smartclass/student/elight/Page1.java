/*
 * Browses files under a fixed directory on external storage and opens the file the user chooses.
 * onCreate sets up the toolbar, then either requests write-storage permission or shows the browser
 * straight away. onRequestPermissionsResult shows the browser after a grant, or finishes after a
 * denial. showFileBrowser creates the root directory if needed and places a FileBrowser.Fragment
 * in the container. Subclasses change only the root folder, by overriding getRootDir.
 */
package com.rentevio.smartclass.student.elight;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.ik.fm.FileBrowserFragment;
import com.rentevio.ik.fm.FileItem;
import com.rentevio.smartclass.student.FileBrowser;
import com.rentevio.smartclass.student.util.FileOpener;
import com.stfalcon.chatkit.R;

import java.io.File;

public class Page1 extends AppCompatActivity implements FileBrowserFragment.FileBrowserListener {
    private void showFileBrowser() {
        File rootDir = getRootDir();
        // If the directory neither exists nor can be created, no fragment is added and the screen
        // stays empty.
        if (rootDir.isDirectory() || rootDir.mkdirs()) {
            Bundle args = new Bundle();
            // These arguments tell the fragment its root path and allow selections other than
            // plain files.
            args.putBoolean("only_select_file", false);
            args.putString("root_path", rootDir.getAbsolutePath());
            FileBrowserFragment f = new FileBrowser.Fragment();
            f.setArguments(args);
            // Using replace with a class-name tag means a later call swaps out any fragment
            // already in the container instead of stacking a second one.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f, FileBrowserFragment.class.getName()).commit();
        }
    }

    /**
     * This is the only thing that subclasses override, to point the same screen at a different
     * folder.
     */
    protected File getRootDir() {
        return new File("/sdcard/\u56fd\u5b66\u8d44\u6e90/\u540d\u5bb6\u6717\u8bf5");
    }

    @Override
    public boolean onUriSelected(Uri uri) {
        FileOpener.openUri(this, uri);
        // FileOpener opens the selected URI, and returning true reports the selection as handled.
        return true;
    }

    @Override
    public boolean onFileClick(View v, FileItem fileItem) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.sddkt.smartclass.student.R.layout.student_activity_elight_file_browser);

        Toolbar toolbar = findViewById(com.sddkt.smartclass.student.R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // The title view id comes from the chat library's R, which is the imported class here,
            // while the layout and toolbar use the app's own R.
            TextView title = toolbar.findViewById(R.id.title);
            title.setText(getTitle());
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the value that onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }

        showFileBrowser();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // If any permission is denied, the activity shows a toast for write storage and then
            // finishes. An empty result array, as from a cancelled request, skips the loop and
            // shows the browser.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            Toast.makeText(this, com.sddkt.smartclass.student.R.string.toast_write_permission_denied, Toast.LENGTH_SHORT).show();
                            break;
                    }
                    finish();
                    return;
                }
            }
            showFileBrowser();
        }
    }
}
