/*
 * Activity shown to a visitor during a demonstration, which connects to the demonstrating hosts it
 * was started with. In onCreate it registers for client state callbacks, makes sure the YK service
 * runs and installs an event listener, then connects. A connecting dialog appears when a server
 * search is intercepted. It is hidden on connect, on disconnect or on the first client exception,
 * which also shows an error dialog. finish disconnects and clears listeners, and onDestroy drops
 * the state listener.
 */
package com.rentevio.smartclass.visitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.MainActivity;
import com.rentevio.smartclass.controller.YKController;

import java.io.File;

public class MainControlForVisitor
extends MainActivity
implements YKController.ClientStateListener {
    private static final String TAG = "MainControlForVisitor";
    static final String ARG_REMOTE_HOSTS = "remote_hosts";
    private File getWorkingDirectory(){
        return Config.getWorkingDirectory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        YKController.getInstance().addClientStateListener(this);
        // The service starts if it is inactive. If it is already active, it is restarted only for
        // an admin and otherwise left running.
        if(!YKController.getInstance().isServiceActivated()){
            YKController.getInstance().startService(this, getWorkingDirectory(), false);
        }else{
            if(YK.isAdmin()){
                YKController.getInstance().stopService(this);
                YKController.getInstance().startService(this, getWorkingDirectory(), false);
            }
        }
        YKController.getInstance().setEventListener(new YKController.OnEventListener() {
            @Override
            public boolean onInterceptSearchServer(Context context, int serverType) {
                // 拦截搜索服务，延时后重新连接
                showProgress();
                // Retries after 1000 ms with the same intent hosts, and skips the retry if the
                // activity is closing. Returning true marks the search as intercepted.
                runOnUiThreadDelayed(()->{
                    if(!isFinishing() && !isDestroyed()){
                        connect(getIntent());
                    }
                }, 1000);
                return true;
            }

            @Override
            public boolean onInterceptTakePhotoData(Uri uri) {
                // Photo data is never intercepted here.
                return false;
            }
        });
        super.onCreate(savedInstanceState);
        connect(getIntent());
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish also disconnects, including the early exit for invalid hosts, and drops
        // this page's controller listeners, so the controller keeps no closed page.
        YKController.getInstance().disconnect();
        YKController.getInstance().setEventListener(null);
        YK.setClientExceptionListener(null);
    }

    /**
     * Empty on purpose: the back key cannot leave the page, which closes only through finish, such
     * as when a stop message arrives.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The state listener is removed here rather than in finish, so connect or disconnect
        // callbacks arriving between finish and destroy still reach hideProgress.
        YKController.getInstance().removeClientStateListener(this);
    }

    // 连接回调
    @Override
    public void onClientConnected(String host) {
        handleTaskInForeground(()->{
            hideProgress();
        });
    }

    // 断开连接回调
    @Override
    public void onClientDisconnected(String host) {
        handleTaskInForeground(()->{
            hideProgress();
        });
    }


    private ProgressDialog progressDialog;
    private void showProgress(){
        // Repeated interceptions reuse one dialog while it shows. hideProgress clears the field, and
        // a dialog the user cancelled no longer shows, so the next call builds a new one.
        if(progressDialog == null || !progressDialog.isShowing()){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("正在连接服务...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // The back key can cancel the dialog, but a touch outside it cannot.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    private void hideProgress(){
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void connect(Intent intent){
        // A null or empty host list shows a toast and closes the page right away, before any
        // connection or exception listener is set.
        String[] hosts = intent.getStringArrayExtra(ARG_REMOTE_HOSTS);
        if(hosts == null || hosts.length == 0){
            Log.e(TAG, "无效的host");
            Toast.makeText(this, "无效的IP地址", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 开始连接
        YKController.getInstance().connect(hosts);
        // 监听异常
        YK.setClientExceptionListener(e -> {
            // 如果已经退出了，那么不再接收异常
            if(isFinishing() || isDestroyed()){
                return;
            }
            // The text is captured now because the dialog is built later, on the foreground task.
            final String message = e.toString();
            // After its first exception the listener clears itself, so later exceptions are
            // ignored until connect runs again and installs a new one, for example after an
            // intercepted search retry.
            handleTaskInForeground(()->{
                hideProgress();
                // 弹出错误提示
                new AlertDialog.Builder(this)
                        .setTitle("连接失败")
                        .setMessage(message)
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .show();
            });
            // 只处理一次异常
            YK.setClientExceptionListener(null);
        });
    }
}
