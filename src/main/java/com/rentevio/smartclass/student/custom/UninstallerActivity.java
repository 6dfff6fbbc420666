/*
 * Shows a dialog while the installed package named by the launching intent's data URI is removed,
 * and closes once the system reports that package as removed. onCreate looks up the installed app
 * for the dialog's icon and label, shows the dialog, registers a receiver and then asks
 * InstallerHelper to uninstall. The dialog's dismiss listener and finish() close each other.
 * onDestroy unregisters the receiver that onCreate stored.
 */
package com.rentevio.smartclass.student.custom;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.smartclass.student.BaseActivity;
import com.sddkt.smartclass.student.R;

/**
 * 一个删除app的界面
 */
public class UninstallerActivity extends BaseActivity {

    private BroadcastReceiver receiver;
    private TextView messageView;
    private AlertDialog dialog;

    /**
     * If InstallerHelper is not available, no uninstall is requested, and the dialog remains until
     * the user cancels it.
     */
    private void reportUninstall(String filePath) {
        if (InstallerHelper.isAvailable()) {
            InstallerHelper.getInstance().uninstall(filePath);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // This guard stops finish() from dismissing the dialog again when the dismiss listener has
        // already triggered it.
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
            // The scheme-specific part of a package URI is taken as the package name, so
            // package:com.example.app gives com.example.app.
            final String packageName = uri.getEncodedSchemeSpecificPart();
            try {
                PackageManager pm = getPackageManager();
                // getPackageInfo throws for a package that is not installed. The catch below then
                // prints the error, and the activity finishes without a dialog.
                ApplicationInfo appInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).applicationInfo;
                View rootView = getLayoutInflater().inflate(R.layout.installer_content_view, null);
                messageView = rootView.findViewById(com.stfalcon.chatkit.R.id.message);
                messageView.setText(R.string.uninstalling);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(appInfo.loadIcon(pm))
                        .setTitle(appInfo.loadLabel(pm))
                        .setView(rootView)
                        .create();
                dialog.setCanceledOnTouchOutside(false);
                // Outside touches do nothing, while the back key cancels the dialog and so
                // finishes the activity through the listener.
                dialog.setCancelable(true);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog.show();
                // 注册广播接收者，成功卸载应用之后finish掉当前界面
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                intentFilter.addDataScheme("package");
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, Intent i) {
                        // Calling equals on the captured name means a broadcast with a null
                        // scheme-specific part is simply ignored. Only the removal of this one
                        // package counts.
                        if (i.getData() != null && packageName.equals(i.getData().getSchemeSpecificPart())) {
                            postToUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    messageView.setText(R.string.uninstall_success);
                                    Toast.makeText(context, R.string.uninstall_success, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        }
                    }
                };
                // Registration comes before the uninstall request so that a quick removal
                // broadcast is not lost. The field copy lets onDestroy unregister it.
                registerReceiver(this.receiver = receiver, intentFilter);
                // 调用卸载应用
                reportUninstall(packageName);
                // Skips the finish() below, so the screen stays until the removal broadcast
                // arrives or the user dismisses the dialog.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            // Reached only after a successful registration in onCreate; on every early failure the
            // field is still null.
            unregisterReceiver(receiver);
        }
    }
}
