/*
 * Talks to an external control service over Android Messenger IPC to lock the device UI, toggle
 * hardware buttons, shut down and fetch an app list. bindService binds to a fixed component, and
 * onServiceConnected then wraps the binder in msgSender and notifies the Callback. Each command
 * goes through sendMessage, which sets msgReceiver as replyTo so the service's answers land in
 * MsgHandler. That handler forwards app-list replies to the listener and logs command errors.
 * Commands issued while msgSender is null are only logged and dropped, so callers should wait for
 * onServiceConnected or check isAvailable first.
 */
package com.rentevio.smartclass.student.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 航智云管控服务
 */
@SuppressWarnings("unused")
public final class HatControlClient implements ServiceConnection {
    private static final String TAG = "航智云管控服务";

    private static final String EXTRA_REQUEST_DESKTOP_APP_LIST_RESULT = "extra.request.desktop.app.list.result";
    private static final String EXTRA_UNDEFINED_COMMAND = "extra.undefined.command";
    private static final String EXTRA_UNSUPPORTED_COMMAND = "extra.unsupported.command";

    private static final String EXTRA_POWER_BUTTON_CLICK_ENABLE = "extra.power.button.click.enable";
    private static final String EXTRA_POWER_BUTTON_LONG_CLICK_ENABLE = "extra.power.button.long.click.enable";
    private static final String EXTRA_POWER_BUTTON_SHORT_CLICK_ENABLE = "extra.power.button.short.click.enable";
    private static final String EXTRA_HIDE_HOME_BUTTON = "extra.hide.home.button";
    private static final String EXTRA_HIDE_BACK_BUTTON = "extra.hide.back.button";
    private static final String EXTRA_VOLUME_DOWN_ENABLE = "extra.volume.down.enable";
    private static final String EXTRA_VOLUME_UP_ENABLE = "extra.volume.up.enable";
    private static final String EXTRA_VOLUME_BUTTON_ENABLE = "extra.volume.button.enable";
    private static final String EXTRA_KILL_PKG_LIST = "extra.kill.pkg.list";

    private static final int MSG_SYNC_HAT_DATA = 201;
    private static final int MSG_UNDEFINED_COMMAND = 101;
    private static final int MSG_UNSUPPORTED_COMMAND = 102;
    private static final int MSG_HIDE_HOME_BUTTON = 3002;
    private static final int MSG_HIDE_BACK_BUTTON = 3001;
    private static final int MSG_POWER_BUTTON_SHORT_CLICK_ENABLE = 3014;
    private static final int MSG_POWER_BUTTON_LONG_CLICK_ENABLE = 3015;
    private static final int MSG_POWER_BUTTON_CLICK_ENABLE = 3016;
    private static final int MSG_KILL_PKG = 3010;
    private static final int MSG_REQUEST_DESKTOP_APP_LIST_RESULT = 4002;
    private static final int MSG_REQUEST_DESKTOP_APP_LIST = 3017;
    private static final int MSG_VOLUME_DOWN_ENABLE = 3012;
    private static final int MSG_VOLUME_UP_ENABLE = 3011;
    private static final int MSG_REBOOT_DEVICE = 3005;
    private static final int MSG_SHUTDOWN_DEVICE = 3004;
    private static final int MSG_WAKEUP_DEVICE = 3006;
    private static final int MSG_SLEEP_DEVICE = 3007;
    private static final int MSG_VOLUME_BUTTON_ENABLE = 3013;

    /**
     * Reply channel: it wraps msgHandler and is attached to every request so the service knows
     * where to answer.
     */
    private final Messenger msgReceiver;
    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or unbindService;
     * while it is null, commands are dropped.
     */
    private Messenger msgSender;
    private final Callback callback;
    private final MsgHandler msgHandler;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "已连接");
        this.msgSender = new Messenger(service);
        if (callback != null) {
            callback.onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "已断开连接");
        this.msgSender = null;
        if (callback != null) {
            callback.onServiceDisconnected();
        }
    }

    /**
     * Handler's no-argument constructor ties MsgHandler to the calling thread's Looper. The client
     * must therefore be built on a Looper thread, and replies are handled on that thread.
     */
    public HatControlClient(Callback callback) {
        this.callback = callback;
        this.msgHandler = new MsgHandler(callback);
        this.msgReceiver = new Messenger(msgHandler);
    }

    public void bindService(Context context) {
        Context appContext = context.getApplicationContext();
        // Binding is skipped once a connection exists. The application context is used so the
        // binding is not tied to a short-lived caller such as an Activity.
        if (msgSender == null) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.example.edcationcloud", "com.example.edcationcloud.ccs.remote.RemoteConnectServerService"));
            appContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbindService(Context context) {
        Context appContext = context.getApplicationContext();
        // Android throws IllegalArgumentException if this connection is not currently bound, so
        // each call must follow an earlier bindService.
        appContext.unbindService(this);
        // No disconnect callback follows an unbind, so the messenger is dropped here.
        msgSender = null;
    }

    /**
     * Locking sends three commands in order: hide the home button, disable power-button clicks,
     * and wake the device. Unlocking sends only the first two, with inverse values, and leaves the
     * screen state alone. For example, setLockApp(false) shows the home button and re-enables the
     * power button.
     */
    public void setLockApp(boolean lock) {
        {
            Bundle data = new Bundle();
            data.putBoolean(EXTRA_HIDE_HOME_BUTTON, lock);
            sendMessage(MSG_HIDE_HOME_BUTTON, data);
        }
        {
            Bundle data = new Bundle();
            data.putBoolean(EXTRA_POWER_BUTTON_CLICK_ENABLE, !lock);
            sendMessage(MSG_POWER_BUTTON_CLICK_ENABLE, data);
        }
        if (lock) {
            sendMessage(MSG_WAKEUP_DEVICE, null);
        }
    }

    public void setVolumeEnabled(boolean enabled) {
        Bundle data = new Bundle();
        data.putBoolean(EXTRA_VOLUME_BUTTON_ENABLE, enabled);
        sendMessage(MSG_VOLUME_BUTTON_ENABLE, data);
    }

    public void shutdown() {
        sendMessage(MSG_SHUTDOWN_DEVICE, null);
    }

    /**
     * The list arrives later as a result message handled by MsgHandler. A listener must be set
     * before that reply comes back, or the list is discarded. A data sync command is sent right
     * after the request.
     */
    public void getAppList() {
        sendMessage(MSG_REQUEST_DESKTOP_APP_LIST, null);
        sendMessage(MSG_SYNC_HAT_DATA, null);
    }

    public void setOnAppListResultListener(OnAppListResultListener listener) {
        msgHandler.appListResultListener = listener;
    }

    public interface OnAppListResultListener {
        void onAppList(List<String> appIDs);
    }

    public boolean isAvailable() {
        return msgSender != null;
    }

    /**
     * data may be null for commands without arguments. A RemoteException is printed and swallowed,
     * so callers get no error signal.
     */
    private void sendMessage(int what, Bundle data) {
        if (msgSender != null) {
            final Message msg = Message.obtain();
            msg.what = what;
            msg.setData(data);
            msg.replyTo = msgReceiver;
            try {
                this.msgSender.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "服务不可用");
        }
    }

    public interface Callback {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    /**
     * Runs on the Looper captured at construction. It holds the app-list listener, which
     * setOnAppListResultListener can replace at any time.
     */
    private static class MsgHandler extends Handler {
        private OnAppListResultListener appListResultListener;
        private HatControlClient.Callback callback;

        MsgHandler(HatControlClient.Callback callback) {
            this.callback = callback;
        }

        @Override
        @SuppressWarnings("all")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_DESKTOP_APP_LIST_RESULT: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        // The list is passed on only when both the listener and the list are
                        // present; otherwise the reply is ignored.
                        ArrayList<String> list = data.getStringArrayList(EXTRA_REQUEST_DESKTOP_APP_LIST_RESULT);
                        if (appListResultListener != null && list != null) {
                            Log.i(TAG, "应用清单：" + list);
                            appListResultListener.onAppList(list);
                        }
                    }
                }
                break;
                case MSG_UNDEFINED_COMMAND: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        // getInt yields 0 when the service left out the command code.
                        Log.e(TAG, "未定义的命令, cmd=" + data.getInt(EXTRA_UNDEFINED_COMMAND));
                    } else {
                        Log.e(TAG, "未定义的命令, cmd=");
                    }
                }
                break;
                case MSG_UNSUPPORTED_COMMAND: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        Log.e(TAG, "不支持的命令, cmd=" + data.getInt(EXTRA_UNSUPPORTED_COMMAND));
                    } else {
                        Log.e(TAG, "不支持的命令, cmd=");
                    }
                }
                break;
            }
        }
    }
}
