/*
 * Turns remote MsgHDDesktopLive commands into the student's live view, working on the UI thread.
 * Action 1 launches DesktopLiveActivity with the teacher's host and port, either directly or after
 * a ServerTest finds a reachable host, and shows a floating MediaWindow. Action 0, going offline
 * or teardown closes it all. The activated flag, set on open and cleared on close, gates the rest:
 * an activity registering through setDesktopLivePlayer is finished at once while it is false, and
 * the window's leave and enter actions finish or relaunch the activity with the stored host and
 * port.
 */
package com.rentevio.smartclass.student.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgHDDesktopLive;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.smartclass.student.utils.ServerTest;

import java.lang.ref.WeakReference;

/**
 * 屏幕广播的事件处理器
 *
 */
public class DesktopLiveEventHandler extends EventHandlerCompat implements IMediaAction {

    /**
     * Weak reference to the running activity; cleared when the activity is finished.
     */
    private WeakReference<Activity> wPlayer;
    private MediaWindow window;
    private String host;
    private int port;
    private boolean activated = false;
    /**
     * The current host test. The listener compares against it, so a test dropped by a close or
     * replaced by a newer open cannot open the display.
     */
    private ServerTest serverTest;

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl remoteControl, Msg m) {
        if (m instanceof MsgHDDesktopLive) {
            MsgHDDesktopLive msg = (MsgHDDesktopLive) m;
            // The message counts as handled at once; the actual open or close runs later on the UI
            // thread.
            runOnUiThread(() -> {
                // Action values other than 0 and 1 are ignored.
                switch (msg.action) {
                    /*
                     * 教师端直播
                     */
                    case 0://关闭
                        closeRemoteDisplay();
                        break;
                    case 1://开启
                        // With a host list, ServerTest picks a reachable server. The first hit
                        // stops the test and clears the listener, so the display opens only once.
                        // The hit comes on a scan thread; the display opens on the UI thread, unless
                        // a close has dropped the test meanwhile.
                        if (msg.hosts != null) {
                            ServerTest st = serverTest = new ServerTest(msg.hosts, msg.port);
                            st.setOnFindServerListener((serverInfo) -> {
                                st.forceStop(false);
                                st.setOnFindServerListener(null);
                                runOnUiThread(() -> {
                                    if (serverTest == st) openRemoteDisplay(serverInfo.ip, serverInfo.port);
                                });
                            });
                            st.start();
                        } else {
                            openRemoteDisplay(msg.host, msg.port);
                        }
                        break;
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context, IRemoteControl remoteControl) {
        super.offline(context, remoteControl);
        closeRemoteDisplay();
    }

    @Override
    protected void onTeardown() {
        closeRemoteDisplay();
        super.onTeardown();
    }

    private void closeCurrentPlayer() {
        if (wPlayer != null) {
            Activity player = wPlayer.get();
            if (player != null) {
                /*
                 * 当前使用DesktopLiveActivity来播放教师端的屏幕广播源
                 */
                player.finish();
            }
            wPlayer = null;
        }
    }

    public void setDesktopLivePlayer(Activity player) {
        // An activity that is already finishing is neither stored nor finished again.
        if (player.isFinishing())
            return;
        if (activated) {
            wPlayer = new WeakReference<>(player);
        } else {
            // An activity resumed without an active broadcast (for example after a close) finishes
            // itself through this path.
            player.finish();
        }
    }

    private void openRemoteDisplay(String host, int port) {
        Context context = getContext();
        // Without a context nothing happens and activated stays unchanged.
        if (context == null)
            return;
        {//收到屏幕广播的开启通知
            YKStudent.getEvent().onRecvScreenBroadcastBegin();
        }
        Intent intent = new Intent(context, DesktopLiveActivity.class);
        // NEW_TASK is needed when starting from a non-activity context. With SINGLE_TOP, an
        // activity already on top gets onNewIntent instead of a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(DesktopLiveActivity.ARG_HOST, host);
        intent.putExtra(DesktopLiveActivity.ARG_PORT, port);
        context.startActivity(intent);
        activated = true;
        this.host = host;
        this.port = port;
        // The floating button that leaves and re-enters the player.
        if (window == null) {
            window = new MediaWindow(context, this);
        }
        window.show();
    }

    /**
     * Stops a host test that is still looking, then does nothing unless open has run, so repeated
     * close, offline and teardown calls are harmless.
     */
    private void closeRemoteDisplay() {
        if (serverTest != null) {
            serverTest.forceStop(false);
            serverTest = null;
        }
        if (!activated) return;
        activated = false;
        if (window != null) {
            window.hide();
            window = null;
        }
        // Finishes the activity, whose onPause and texture callbacks then stop playback.
        closeCurrentPlayer();
        {//收到屏幕广播的关闭通知
            YKStudent.getEvent().onRecvScreenBroadcastEnd();
        }
    }

    @Override
    public void leaveMediaPlayer() {
        if (activated) {
            // Leaving only finishes the activity; activated, the window and the stored host and
            // port stay, so enterMediaPlayer can relaunch it.
            closeCurrentPlayer();
        }
    }

    @Override
    public void enterMediaPlayer() {
        Context context = getContext();
        // The activity is relaunched only while a broadcast is active and a context exists.
        if (activated && context != null) {
            Intent intent = new Intent(context, DesktopLiveActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(DesktopLiveActivity.ARG_HOST, this.host);
            intent.putExtra(DesktopLiveActivity.ARG_PORT, this.port);
            context.startActivity(intent);
        }
    }
}
