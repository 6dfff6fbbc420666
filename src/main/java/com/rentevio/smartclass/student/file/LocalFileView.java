/*
 * Browses a local directory tree, starting from a root folder that defaults to the
 * FileShareEventHander cache directory and can be replaced by the hosting fragment. Listings go
 * through fileFilter, which hides dot-names, .apk and .tmp files and folders holding a .nomedia
 * marker. Tapping a file opens it through FileManager, while tapping a folder is left to the
 * FileView base class. A long press offers delete and detail, with the download entry hidden.
 * Deletions run on a background thread and post their result back through the view's handler, and
 * deleteTaskRunning lets only one run at a time. Back navigation stops at the root folder.
 */
package com.rentevio.smartclass.student.file;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.bumptech.glide.signature.ObjectKey;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.smartclass.fss.FileInfo;
import com.rentevio.smartclass.fss.FileShareEventHander;
import com.rentevio.smartclass.fss.ui.FileView;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.utils.FileManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class LocalFileView extends FileView {
    /**
     * Upper bound for navigation and the folder that onListFiles and deleteAllFiles work on;
     * LocalFileViewFragment replaces it right after inflating.
     */
    private File rootDir;
    /**
     * Read and written only on the thread that owns the view's handler: it is set after a delete
     * thread starts and cleared by the runnable that thread posts back.
     */
    private boolean deleteTaskRunning;

    public LocalFileView(Context context) {
        super(context);
        rootDir = FileShareEventHander.getCacheDirectory();
        deleteTaskRunning = false;
    }

    public LocalFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootDir = FileShareEventHander.getCacheDirectory();
        deleteTaskRunning = false;
    }

    public LocalFileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rootDir = FileShareEventHander.getCacheDirectory();
        deleteTaskRunning = false;
    }

    final void setRootDir(File rootDir) {
        this.rootDir = rootDir;
    }

    @Override
    protected void onItemClick(View view, FileInfo item) {
        if (item.isFile()) {
            Uri uri = Uri.fromFile(new File(item.getAbsolutePath()));
            FileManager.openUri(getContext(), uri);
        } else {
            super.onItemClick(view, item);
        }
    }

    @Override
    protected void onItemLongClick(View view, FileInfo item) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.core__menu_file_view, popupMenu.getMenu());
        // The shared menu also has a download entry, which makes no sense for files that are
        // already local.
        popupMenu.getMenu().findItem(R.id.download).setVisible(false);
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            final int id = menuItem.getItemId();
            if (R.id.delete == id) {
                deleteFile(item);
                return true;
            } else if (R.id.detail == id) {
                showDetail(item);
                return true;
            }
            return false;
        });
        popupMenu.show();
    }

    @Override
    protected void onBindFileIcon(ImageView imageView, FileInfo item) {
        if (item.getType() == FileInfo.Type.Image || item.getType() == FileInfo.Type.Video) {
            RequestOptions options = new RequestOptions().centerCrop();
            if (item.getType() == FileInfo.Type.Video) {
                options = options
                        .placeholder(R.mipmap.core__file_type_video)
                        .error(R.mipmap.core__file_type_video);
            } else if (item.getType() == FileInfo.Type.Image) {
                options = options
                        .placeholder(R.mipmap.core__file_type_image)
                        .error(R.mipmap.core__file_type_image);
            }
            // A positive lastModified goes into the cache signature, so an edited file gets a new
            // thumbnail; otherwise the file id is the key, and with neither the default signature
            // is used.
            if (item.lastModified() > 0) {
                options = options.signature(
                        new MediaStoreSignature(null, item.lastModified(), 0));// 检测文件是否有修改
            } else if (item.getFileId() != null) {
                options = options.signature(
                        new ObjectKey(item.getFileId()));
            }

            Glide.with(imageView.getContext())
                    .load(item.getAbsolutePath())
                    .apply(options)
                    .into(imageView);
        } else {
            super.onBindFileIcon(imageView, item);
        }
    }

    private final FileFilter fileFilter = new FileFilter() {
        private static final String nomedia = ".nomedia";

        // A directory holding a ".nomedia" file is hidden whatever its name; other checks use the
        // lowercased name, so "Setup.APK" and ".cache" are both hidden.
        private boolean isInvisibleFile(File file) {
            if (file.isDirectory()) {
                if (new File(file.getAbsolutePath(), nomedia).exists()) return true;
            }
            final String name = file.getName().toLowerCase();
            return name.startsWith(".") ||
                    name.endsWith(".apk") ||
                    name.endsWith(".tmp");
        }

        @Override
        public boolean accept(File file) {
            return !isInvisibleFile(file);
        }
    };

    @Override
    protected void onListFiles() {
        final FileInfo[] children = FileInfo.getChildren(rootDir, fileFilter);
        // Both a null result and an empty listing clear the shown data.
        if (children != null && children.length > 0) {
            setData(new ArrayList<>(Arrays.asList(children)));
        } else {
            clearData();
        }
    }

    @Override
    protected void onChangeDirectory(FileInfo directory) {
        // Children are read from disk only when this FileInfo has none yet, so a folder that is
        // already loaded keeps its cached list here.
        if (directory.isDirectory() && directory.getChildren() == null) {
            directory.setChildren(FileInfo.getChildren(new File(directory.getAbsolutePath()), fileFilter));
        }
        super.onChangeDirectory(directory);
    }

    @Override
    protected void onRefreshDirectory() {
        final FileInfo info = getCurrentDirectory();
        if (info != null) {
            // Reloads the current folder if there is one, otherwise the root listing.
            onChangeDirectory(info);
        } else {
            onListFiles();
        }
    }

    @Override
    public boolean onBackPressed() {
        final FileInfo currentDir = getCurrentDirectory();
        if (currentDir != null) {
            File parent = new File(currentDir.getAbsolutePath()).getParentFile();
            // Moves up only while the parent path still starts with the root path, e.g. with root
            // /sdcard/Download, /sdcard/Download/a goes up to the root, but from the root itself
            // the parent /sdcard fails the test and false is returned.
            if (parent.getAbsolutePath().startsWith(rootDir.getAbsolutePath())) {
                onChangeDirectory(FileInfo.obtainFile(parent));
                return true;
            }
        }

        return false;
    }

    private void showDetail(FileInfo item) {
        // The detail string gets path, name and size in bytes as its three format arguments.
        final String msg = String.format(getResources().getString(R.string.student__file_detail_info),
                item.getAbsolutePath(),
                item.getName(),
                String.valueOf(item.length())
        );
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.core__file_action_detail)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void deleteFile(final FileInfo item) {
        final Handler handler = getHandler();
        // getHandler is null while the view is detached, so nothing is deleted then, and a request
        // made while another delete is running is dropped.
        if (handler != null && !deleteTaskRunning) {
            new Thread() {
                @Override
                public void run() {
                    FileUtil.deleteFile(new File(item.getAbsolutePath()));
                    // removeItem runs on the handler's thread after the deletion, so the list
                    // changes only on that thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            deleteTaskRunning = false;
                            removeItem(item);
                        }
                    });
                }
            }.start();

            deleteTaskRunning = true;
        }
    }

    public void deleteAllFiles() {
        final Handler handler = getHandler();
        if (handler != null && !deleteTaskRunning) {
            new Thread() {
                @Override
                public void run() {
                    File file = rootDir;
                    if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        if (files != null) {
                            for (File kid : files) {
                                final String name = kid.getName().toLowerCase();
                                // Every top-level entry of rootDir is deleted except regular files
                                // ending in ".tmp" (any case); folders are deleted even if they
                                // hold .tmp files.
                                if (kid.isFile() && name.endsWith(".tmp")) {
                                    continue;
                                }
                                FileUtil.deleteFile(kid);
                            }
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            deleteTaskRunning = false;
                            // Reloads the listing once the deletion has finished.
                            refresh();
                        }
                    });
                }
            }.start();

            deleteTaskRunning = true;
        }
    }
}
