package com.rentevio.smartclass.student;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.smartclass.student.album.AlbumFragment;
import com.rentevio.smartclass.student.album.AlbumItem;
import com.rentevio.smartclass.student.album.AlbumSelectListener;
import com.rentevio.smartclass.student.util.AccountManager;
import com.rentevio.smartclass.student.util.FileOpener;
import com.stfalcon.chatkit.R;

import java.util.ArrayList;
import java.util.List;

public class CloudMediaActivity extends BaseActivity implements AlbumSelectListener, AccountManager.CloudMediaListener {
    private static final String albumTag = AlbumFragment.class.getName();

    private String category, mimeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // String.valueOf shows a missing title extra as the text "null" instead of failing.
        setTitle(String.valueOf(intent.getStringExtra("page_title")));
        category = intent.getStringExtra("resource_category");
        // A missing extra becomes the string "null", so mimeType is never null and the equals
        // check on selection cannot throw.
        mimeType = String.valueOf(intent.getStringExtra("resource_mime_type"));
        setContentView(com.sddkt.smartclass.student.R.layout.student_activity_cloud_media);

        // 设置标题栏
        Toolbar toolbar = findViewById(com.sddkt.smartclass.student.R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            ((TextView) toolbar.findViewById(R.id.title)).setText(getTitle());
        }

        // 请求获取云媒体资源
        requestResources();
    }

    // 请求获取云媒体资源
    private void requestResources() {
        AccountManager.getInstance().requestCloudMedia(1002, category, this);
    }

    @Override
    public void onResourceProgress(int progress) {

    }

    /**
     * A null body is dropped without feedback, and a parse error is shown as a toast with no album
     * list.
     */
    @Override
    public void onResourcesLoaded(int total, String body) {
        if (body == null) {
            return;
        }
        final ArrayList<AlbumItem> albums = new ArrayList<>();
        final String errorMsg = AccountManager.getInstance().parseCloudMedia(body, albums);
        if (errorMsg != null) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        } else {
            // The album fragment is installed through a posted runnable rather than inside this
            // callback.
            post(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, AlbumFragment.newInstance(albums), albumTag).commit();
                }
            });
        }
    }

    /**
     * Load errors and progress are not shown, so the screen stays empty on failure.
     */
    @Override
    public void onResourceError(int error, String errorMsg) {

    }

    @Override
    public void onAlbumItemSelected(List<AlbumItem> albumItems, int selected) {
        if (mimeType.equals("image/*")) {
            String[] uris = new String[albumItems.size()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = albumItems.get(i).uri;
            }
            FileOpener.openImages(this, uris, selected);
        } else {
            FileOpener.openFile(this, Uri.parse(albumItems.get(selected).uri));
        }
    }
}
