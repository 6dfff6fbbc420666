package com.rentevio.smartclass.student;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rentevio.common.util.MediaUtils;
import com.rentevio.ik.AppContext;
import com.rentevio.ik.fm.DownloadProgressDialog;
import com.rentevio.ik.fm.FileBrowserFragment;
import com.rentevio.ik.fm.FileDownloadTask;
import com.rentevio.ik.fm.FileDownloader;
import com.rentevio.ik.fm.FileInfo;
import com.rentevio.ik.fm.FileItem;
import com.rentevio.ik.fm.FileListFragment;
import com.rentevio.ik.fm.FileViewer;
import com.rentevio.ik.fm.RemoteFileFragment;
import com.rentevio.smartclass.student.download.FileOpener;
import com.sddkt.smartclass.student.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.List;

/**
 * 文件管理器
 */
public class FileBrowser extends BaseActivity implements com.avast.android.dialogs.c.a_2, com.avast.android.dialogs.c.c_2, FileBrowserFragment.FileBrowserListener, FileBrowserFragment.SelectionListener, DownloadProgressDialog.DownloadListener {
    /**
     * Shown only while in select mode; its tag ("download" or "delete") decides what a click does.
     */
    private FloatingActionButton fab;
    /**
     * True only while a LocalFileFragment is shown and not in select mode; it alone decides
     * whether the clear-all menu item is visible.
     */
    private boolean localMode;

    /**
     * Index is the tab's child position in the RadioGroup: 0 and 1 are the two local roots, 2 is
     * the remote browser. Any other index leaves the current fragment, fab and menu untouched.
     */
    private void showTab(int index) {
        Bundle args = new Bundle();
        args.putBoolean("only_select_file", false);
        FileBrowserFragment fragment = null;
        switch (index) {
            case 0:
                args.putString("root_path", FileOpener.internalDir.getAbsolutePath());
                fragment = new LocalFileFragment();
                break;
            case 1:
                args.putString("root_path", FileOpener.externalDir.getAbsolutePath());
                fragment = new LocalFileFragment();
                break;
            case 2:
                // The remote root is "/" relative to the remote share, not the device root.
                args.putString("root_path", "/");
                fragment = new RemoteFileFragment();
                // Remote root and URL may be null when App.getController() returns null; they are
                // handed on unchanged.
                FileViewer.setup((RemoteFileFragment) fragment, getRemoteRoot(), getRemoteUrl());
                break;
        }
        if (fragment != null) {
            fragment.setArguments(args);
            getSupportFragmentManager().a()
                    .b(com.stfalcon.chatkit.R.id.container, fragment, "content")
                    .b();
            // A fresh tab always starts outside select mode, so the fab is hidden and the menu
            // recomputed.
            fab.setVisibility(View.GONE);
            localMode = fragment instanceof LocalFileFragment;
            invalidateOptionsMenu();
        }
    }

    private void confirmClearAll() {
        com.avast.android.dialogs.b.b_2.a_2 builder = (com.avast.android.dialogs.b.b_2.a_2) com.avast.android.dialogs.b.b_2.a(this, getSupportFragmentManager())
                .b(android.R.string.dialog_alert_title)
                .c(R.string.delete_all_files)
                .d(android.R.string.ok)
                .e(android.R.string.cancel)
                .a(1);
        builder.c();
    }

    private void confirmDeleteSelected() {
        com.avast.android.dialogs.b.b_2.a_2 builder = (com.avast.android.dialogs.b.b_2.a_2) com.avast.android.dialogs.b.b_2.a(this, getSupportFragmentManager())
                .b(android.R.string.dialog_alert_title)
                .c(R.string.delete_selected_files)
                .d(android.R.string.ok)
                .e(android.R.string.cancel)
                .a(2);
        builder.c();
    }

    private void downloadSelected() {
        // Only acts while the "content" fragment is a RemoteFileFragment; from a local tab this is
        // a no-op.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("content");
        if (fragment == null || !(fragment instanceof RemoteFileFragment)) {
            return;
        }
        RemoteFileFragment fragment1 = (RemoteFileFragment) fragment;
        List<FileInfo> selected = fragment1.getSelectedFiles();
        Uri parentUri = getDownloadDir();
        if (selected != null && selected.size() > 0 && parentUri != null) {
            // Sorted with FileInfo.SortComparator before being handed to the downloader.
            Collections.sort(selected, new FileInfo.SortComparator());
            FileInfo parent = new FileInfo(parentUri, true);
            long selectedSize = FileDownloader.getInstance().download(selected, parent);
            // A zero or negative total from the downloader means nothing was queued, so no
            // progress dialog is shown.
            if (selectedSize > 0) {
                ((com.avast.android.dialogs.b.b_2.a_2) ((com.avast.android.dialogs.b.b_2.a_2) DownloadProgressDialog.createBuilder(this, getSupportFragmentManager())
                        .setTotalSize(selectedSize)
                        .a(2)).a("download_task")).c();
            }
        }
        // Select mode is left even when nothing was selected or the download folder could not be
        // created.
        fragment1.setSelectMode(false);
    }

    private Uri getDownloadDir() {
        File downloadDir = new File(AppContext.getStorageDir(), "Download");
        // The exists check comes first because File.mkdirs() also returns false for a directory
        // that is already there.
        if (!downloadDir.exists()) {
            if (!downloadDir.mkdirs()) {
                // Null tells downloadSelected to skip the download.
                return null;
            }
        }
        return Uri.fromFile(downloadDir);
    }

    private String getRemoteRoot() {
        DrawingController smartClient = App.getController();
        return smartClient != null ? smartClient.getRemoteRoot() : null;
    }

    private String getRemoteUrl() {
        DrawingController smartClient = App.getController();
        return smartClient != null ? smartClient.getRemoteUrl() : null;
    }

    /**
     * 删除本地文件
     *
     * @param dialogCode 对话框代号
     */
    @Override
    public void a(int dialogCode) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("content");
        // Ignored unless the current fragment is local.
        if (fragment != null && fragment instanceof LocalFileFragment) {
            LocalFileFragment fragment1 = (LocalFileFragment) fragment;
            if (2 == dialogCode) { // 删除已选择的
                for (FileInfo item : fragment1.getSelectedFiles()) {
                    File file = new File(item.getUri().getPath());
                    MediaUtils.delete(file);
                }
                fragment1.setSelectMode(false);
            } else { // 删除所有
                String fileName = fragment1.getRootPath();
                MediaUtils.delete(new File(fileName));
            }
            fragment1.refresh();
        }
    }

    @Override
    public void onEnterSelectMode(FileBrowserFragment frag) {
        fab.setVisibility(View.VISIBLE);
        // Hides clear-all while selecting, so it cannot be confused with deleting the selection.
        localMode = false;
        invalidateOptionsMenu();
    }

    @Override
    public void onDownloadSuccess(FileDownloadTask fileDownloadTask) {
        Snackbar.make(findViewById(android.R.id.content), R.string.rentevio__download_successful, Snackbar.LENGTH_LONG)
                .f();
    }

    @Override
    public void onDownloadStarted(FileDownloadTask fileDownloadTask) {
    }

    /**
     * 退出选择模式
     *
     * @param dialogCode 对话框代号
     */
    @Override
    public void c(int dialogCode) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("content");
        if (fragment != null && fragment instanceof LocalFileFragment) {
            LocalFileFragment fragment1 = (LocalFileFragment) fragment;
            fragment1.setSelectMode(false);
        }
    }

    @Override
    public void onDownloadCanceled(FileDownloadTask fileDownloadTask) {
        Snackbar.make(findViewById(android.R.id.content), R.string.rentevio__download_canceled, Snackbar.LENGTH_SHORT)
                .f();
    }

    @Override
    public void onDownloadFailed(FileDownloadTask task) {
    }

    @Override
    public boolean onItemLongClick(View view, FileItem item) {
        // Only "ftp" URIs count as remote; every other scheme gets the delete action.
        if ("ftp".equals(item.getUri().getScheme())) {
            // 远程文件
            fab.setImageResource(R.mipmap.rentevio__ic_download);
            fab.setTag("download");
        } else {
            // 本地文件
            fab.setImageResource(R.mipmap.rentevio__ic_clear);
            fab.setTag("delete");
        }
        return false;
    }

    @Override
    public boolean onOpenFile(Uri uri) {
        if ("ftp".equals(uri.getScheme())) {
            String remoteUrl = getRemoteUrl();
            if (remoteUrl != null) {
                // The URI path starts with "/", so a trailing slash is dropped first: base
                // "/share/" and path "/a.pdf" join to "/share/a.pdf", not "/share//a.pdf".
                if (remoteUrl.endsWith("/")) {
                    remoteUrl = remoteUrl.substring(0, remoteUrl.length() - 1);
                }
                // With no remote URL the ftp URI is passed on unchanged.
                uri = Uri.parse(remoteUrl + uri.getPath());
            }
        }
        FileOpener.openUri(this, uri);
        return true;
    }

    @Override
    public void onExitSelectMode(FileBrowserFragment frag) {
        fab.setVisibility(View.GONE);
        // Leaving select mode on a remote tab keeps clear-all hidden.
        localMode = frag instanceof LocalFileFragment;
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_file_browser);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_navigation_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) toolbar.findViewById(com.stfalcon.chatkit.R.id.title)).setText(getTitle());
        // The menu lives on the toolbar, so its clicks are routed through onOptionsItemSelected to
        // share one handler with the options menu.
        toolbar.a(R.menu.student_menu_filebrowser);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.valueOf turns a missing tag into "null", which matches no case; switching
                // on a null String would throw.
                String action = String.valueOf(v.getTag());
                switch (action) {
                    case "download":
                        downloadSelected();
                        break;
                    case "delete":
                        confirmDeleteSelected();
                        break;
                }
            }
        });

        RadioGroup tabLayout = (RadioGroup) findViewById(R.id.tabLayout);
        tabLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, int checkedId) {
                View checked = group.findViewById(checkedId);
                // Index depends on child order in the layout; any non-tab child placed before the
                // tabs shifts every index.
                final int index = group.indexOfChild(checked);
                // The tab switch is posted so it runs after the check-change callback returns.
                group.post(new Runnable() {
                    @Override
                    public void run() {
                        showTab(index);
                    }
                });
            }
        });
        // Must come after the listener is set, so the initial check loads a tab.
        tabLayout.check(R.id.tab1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.student_menu_filebrowser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_refresh) {
            // Consumed without any action; the item is hidden in onPrepareOptionsMenu.
            return true;
        } else if (itemId == R.id.action_clear) {
            confirmClearAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        if (refresh != null) {
            refresh.setVisible(false);
        }
        // Unlike refresh, action_clear is assumed present in the menu.
        menu.findItem(R.id.action_clear).setVisible(localMode);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 本地文件的管理器
     */
    public static class LocalFileFragment extends FileListFragment {
        @Override
        protected FileFilter createFileFilter(String path) {
            return new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Hidden entries, vanished files and .apk files (any letter case) are never
                    // listed; directories are kept whatever their name ends with.
                    return !isHiddenFile(file) && file.exists()
                            && (file.isDirectory() || !file.getName().toLowerCase().endsWith(".apk"));
                }
            };
        }

        @Override
        protected boolean isDirectorySelectable() {
            return false;
        }

        private boolean isHiddenFile(File file) {
            if (file.isDirectory()) {
                // A directory holding a ".nomedia" file is treated as hidden along with its whole
                // contents.
                File nomedia = new File(file, ".nomedia");
                if (nomedia.exists()) return true;
            }
            // 文件名以.开头，即为隐藏文件
            return file.getName().startsWith(".");
        }
    }
}
