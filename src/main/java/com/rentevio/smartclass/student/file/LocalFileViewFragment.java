/*
 * Hosts a LocalFileView, sorted by FileInfo.FileComparator, whose root is the ARG_ROOT_PATH
 * argument or else external storage. Filter, back, refresh and delete-all requests are forwarded
 * to the view, and refresh and delete-all only while canUpdateUI() allows it and the view exists.
 */
package com.rentevio.smartclass.student.file;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentevio.smartclass.BaseFragment;
import com.rentevio.smartclass.fss.FileInfo;
import com.rentevio.smartclass.student.R;

import java.io.File;

/**
 * 课堂资料
 */
public class LocalFileViewFragment extends BaseFragment implements IFilter {
    public static final String ARG_ROOT_PATH = "root_path";

    private LocalFileView fileView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.student__fragment_local_files, container, false);

        fileView = view.findViewById(R.id.fileView);
        fileView.setComparator(new FileInfo.FileComparator());
        // External storage is the default; a non-null ARG_ROOT_PATH argument replaces it before
        // setRootDir is called.
        File rootDir = Environment.getExternalStorageDirectory();
        final Bundle args = getArguments();
        if (args != null) {
            final String path = args.getString(ARG_ROOT_PATH, null);
            if (path != null) {
                rootDir = new File(path);
            }
        }
        if (rootDir != null) {
            fileView.setRootDir(rootDir);
        }

        return view;
    }

    @Override
    public void setFilter(String kw) {
        handleTaskInForeground(() -> {
            fileView.setFilterKeywords(kw);
        });
    }

    @Override
    public boolean onBackPressed() {
        if (canUpdateUI() && fileView != null) {
            // The view's answer is returned as is; super.onBackPressed runs only when the UI
            // cannot be updated or the view is missing.
            return fileView.onBackPressed();
        }
        return super.onBackPressed();
    }

    public void refresh() {
        if (canUpdateUI() && fileView != null) {
            fileView.refresh();
        }
    }

    public void deleteFiles() {
        if (canUpdateUI() && fileView != null) {
            fileView.deleteAllFiles();
        }
    }
}
