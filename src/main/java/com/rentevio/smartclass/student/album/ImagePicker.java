package com.rentevio.smartclass.student.album;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.Util;
import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.student.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Lets the user choose one image from the device or take a new photo, and returns its Uri as the
 * RESULT_OK data. onCreate reads image paths from MediaStore, groups them by folder, and builds a
 * map from folder name to list, with an "all images" entry first. Every list starts with a camera
 * pseudo-item. showAlbum swaps in an AlbumFragment for the chosen name, and the toolbar title pops
 * up the folder list. The fragment forwards clicks here: the camera item asks for permission and
 * starts a capture, whose photoUri is kept across recreation and returned on success.
 */
public class ImagePicker extends BaseActivity implements AlbumItemClickListener
{
    private static final String TAG_CONTENT = AlbumFragment.class.getName();
    /**
     * Marks the camera pseudo-item; onAlbumItemClick compares against it and never opens it as a
     * file.
     */
    private static final String CAMERA_URI = "device://camera";

    private static final int REQUEST_CODE_PERMISSION = 12;
    private static final int REQUEST_CAMERA = 1;

    private TextView titleTextView;
    private Map<String, ArrayList<AlbumItem>> albums;
    private List<String> names;
    /**
     * Set from startCaptureActivityForResult and read back in onActivityResult.
     */
    private Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student__activity_image_picker);
        if (savedInstanceState != null)
        {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            titleTextView = toolbar.findViewById(R.id.title);
            Toolbar.LayoutParams lp = (Toolbar.LayoutParams) titleTextView.getLayoutParams();
            lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            titleTextView.setLayoutParams(lp);
            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.student__ic_arrow_drop_down_white, 0);
            titleTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // 弹出文件夹列表
                    showAlbums(view);
                }
            });
        }

        // The time "9999" makes AlbumItem sorting place this entry first in each album; its
        // thumbnail is a resource Uri for the camera icon.
        final AlbumItem takePhoto = new AlbumItem("Camera", "image/*", CAMERA_URI,
                Util.resourceIdToUri(ImagePicker.this, R.mipmap.student__ic_camera_place_holder).toString(), "9999", null);

        // This local map is keyed by folder File and shadows the field, which is keyed by folder
        // name.
        HashMap<File, ArrayList<AlbumItem>> albums = getImages(this);
        ArrayList<AlbumItem> allImages = new ArrayList<>();

        Set<File> keys = albums.keySet();
        names = new ArrayList<>();
        this.albums = new HashMap<>();
        for (File folder : keys)
        {
            ArrayList<AlbumItem> images = albums.get(folder);
            // Images are copied into allImages before the camera item is prepended, so the
            // all-images list picks up no camera entry from any folder.
            allImages.addAll(images);
            images.add(0, takePhoto);
            this.albums.put(folder.getName(), images);
            names.add(folder.getName());
        }

        // Folder names are sorted first; the all-images name is inserted afterwards so it stays at
        // index 0, the one shown below.
        Collections.sort(names);

        names.add(0, getString(R.string.student__album_all_images)); // 所有图片文件夹

        allImages.add(0, takePhoto);

        this.albums.put(names.get(0), allImages);

        showAlbum(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The camera app may be in front long enough for this picker to be recreated.
        outState.putParcelable("photoUri", photoUri);
    }

    private void showAlbum(int index)
    {
        String name = names.get(index);
        // 标题
        titleTextView.setText(name);
        // The fragment is replaced under one tag, so only one album is in the container at a time;
        // create re-sorts the chosen list in place.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container,
                        AlbumFragment.create(albums.get(name)),
                        TAG_CONTENT)
                .commit();
    }

    private void showAlbums(View anchorView)
    {
        PopupMenu popupMenu = new PopupMenu(this, anchorView);
        Menu menu = popupMenu.getMenu();
        for (int i = 0; i < names.size(); i++)
        {
            // Every item has Menu.NONE as its id, so the click handler relies on the order value,
            // set to the names index i.
            int groupId = Menu.NONE;
            int itemId = Menu.NONE;
            String name = names.get(i);
            menu.add(groupId, itemId, i, name);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                showAlbum(item.getOrder());
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * The only path that returns a result, used for both picked and captured images.
     */
    private void submitResult(Uri imageUri)
    {
        Intent data = new Intent();
        data.setData(imageUri);
        ImagePicker.this.setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onAlbumItemClick(List<AlbumItem> data, int position)
    {
        AlbumItem item = data.get(position);
        if (CAMERA_URI.equals(item.url))
        {
            // 调起照相机
            int checkSelfPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED)
            {
                // Nothing else happens now; onRequestPermissionsResult starts the camera if the
                // user grants access.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION);
            }
            else
            {
                photoUri = startCaptureActivityForResult(REQUEST_CAMERA);
            }
        }
        else
        {
            submitResult(Uri.parse(item.url));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION)
        {
            // permissions and grantResults are parallel arrays; both are empty when the request is
            // interrupted, and then nothing happens.
            for (int i = 0; i < grantResults.length; i++)
            {
                if (permissions[i].equals(Manifest.permission.CAMERA))
                {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        photoUri = startCaptureActivityForResult(REQUEST_CAMERA);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.student__toast_camera_permission_denied, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves the picker open on the current album.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK)
        {
            // 从拍照得到的数据中构建返回给调用者的数据
            submitResult(photoUri);
            // finish() inside submitResult only marks the activity as finishing, so this line
            // still runs.
            FileUtil.fileScan(this, photoUri);
        }
    }

    private static HashMap<File, ArrayList<AlbumItem>> getImages(Context ctx)
    {
        HashMap<File, ArrayList<AlbumItem>> albums = new HashMap<>();
        ContentResolver resolver = ctx.getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] selection = {MediaStore.Images.Media.DATA};
        // Only the file path column is requested, with no filter or sort order, so rows arrive in
        // the provider's order.
        final Cursor cursor = resolver.query(uri, selection, null, null, null);
        if (cursor == null)
        {
            return albums;
        }
        if (cursor.moveToFirst())
        {
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            do
            {
                String path = cursor.getString(index);
                if (path == null)
                {
                    // In a do-while loop, continue goes straight to moveToNext(), so a row without
                    // a path is skipped without ending the scan.
                    continue;
                }
                File file = new File(path);
                // MediaStore rows can outlive their files, so paths that no longer exist are
                // dropped.
                if (file.exists())
                {
                    // The same file Uri serves as both url and thumbnail, so Glide loads the full
                    // image for each cell.
                    String url = Uri.fromFile(file).toString();
                    File parentFile = file.getParentFile();
                    // Groups by parent directory; File equality compares paths, so each directory
                    // gets exactly one list.
                    ArrayList<AlbumItem> list = albums.get(parentFile);
                    if (list == null)
                    {
                        list = new ArrayList<>();
                        albums.put(parentFile, list);
                    }
                    AlbumItem item = new AlbumItem(file.getName(), "image/*",
                            url, url, datetime(file.lastModified()), null);
                    list.add(item);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return albums;
    }

    /**
     * Formats the date and time so that the text sorts as the time does (AlbumItem compares the
     * text), in any locale.
     */
    private static String datetime(long timemillis)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timemillis);
        // HH is the 24-hour field, so an afternoon time sorts after a morning time of the same
        // day; the default time zone comes from Calendar.getInstance().
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(calendar.getTime());
    }
}
