/*
 * Shows a dialog while an APK file, named by the launching intent's data URI, is installed, and
 * closes once the system reports that package as added or replaced. onCreate resolves the path,
 * reads the archive's package info, builds the dialog, registers a receiver and then passes the
 * path to InstallerHelper. Every failure path ends in finish(). The dialog and the activity close
 * each other: dismissing the dialog calls finish(), and finish() dismisses a dialog that is still
 * showing. onDestroy unregisters the receiver that onCreate stored in the field.
 */
package com.rentevio.smartclass.student.custom;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.smartclass.student.BaseActivity;
import com.sddkt.smartclass.student.R;

/**
 * 一个安装app的界面
 */
public class PackageInstallerActivity extends BaseActivity {

    private BroadcastReceiver receiver;
    private AlertDialog dialog;
    private TextView messageView;

    /**
     * When InstallerHelper reports it is not available, nothing is requested, and the dialog stays
     * up until the user cancels it.
     */
    private void reportInstall(String filePath) {
        if (InstallerHelper.isAvailable()) {
            InstallerHelper.getInstance().install(filePath);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The isShowing check means that the second finish() call, caused by the dismiss listener,
        // does not try to dismiss the dialog again.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        Uri uri = i.getData();
        if (uri != null) {
            String path;
            if ("file".equals(uri.getScheme())) {
                path = uri.getPath();
            } else {
                path = uri.getSchemeSpecificPart();
            }

            PackageManager pm = getPackageManager();
            // This is null when the file cannot be parsed as a package, and the code then falls
            // through to finish().
            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                ApplicationInfo appInfo = info.applicationInfo;
                // Pointing both source directories at the archive lets loadIcon and loadLabel read
                // resources from a package that is not installed yet.
                appInfo.sourceDir = path;
                appInfo.publicSourceDir = path;
                try {
                    View rootView = getLayoutInflater().inflate(R.layout.installer_content_view, null);
                    messageView = rootView.findViewById(com.stfalcon.chatkit.R.id.message);
                    messageView.setText(R.string.installing);
                    dialog = new AlertDialog.Builder(this)
                            .setIcon(appInfo.loadIcon(pm))
                            .setTitle(appInfo.loadLabel(pm))
                            .setView(rootView)
                            .create();
                    dialog.setCanceledOnTouchOutside(false);
                    // Touches outside the dialog are ignored, but the back key still cancels it.
                    // Cancelling dismisses the dialog, and the listener then finishes the
                    // activity.
                    dialog.setCancelable(true);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    dialog.show();

                    // 注册安装应用广播
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                    intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                    intentFilter.addDataScheme("package");
                    BroadcastReceiver receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(final Context context, Intent i) {
                            // The receiver captures the package info read from the archive. It
                            // reacts only when the broadcast names that same package and ignores
                            // every other package change.
                            if (i.getData() != null && i.getData().getSchemeSpecificPart().equals(info.packageName)) {
                                // The success text, the toast and the finish() call run through
                                // BaseActivity's postToUiThread rather than directly inside
                                // onReceive.
                                postToUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageView.setText(R.string.install_success);
                                        Toast.makeText(context, R.string.install_success, Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            }
                        }
                    };
                    // The receiver is registered before the install is requested, so an early
                    // broadcast is not missed. Keeping it in the field is what lets onDestroy
                    // unregister it.
                    registerReceiver(this.receiver = receiver, intentFilter);
                    // 调用安装应用
                    reportInstall(path);
                    // Returning here skips the finish() below, so the activity stays alive until
                    // the broadcast arrives or the dialog is dismissed.
                    return;
                } catch (Exception e) {
                    // Any exception while building the dialog or registering the receiver is only
                    // printed, and control then reaches finish().
                    e.printStackTrace();
                }
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            // The field is set only once onCreate has registered the receiver, so early failures
            // skip this step.
            unregisterReceiver(receiver);
        }
    }
}
