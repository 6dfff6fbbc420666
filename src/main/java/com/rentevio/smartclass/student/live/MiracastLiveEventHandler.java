package com.rentevio.smartclass.student.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgHDMiracast;
import com.rentevio.smartclass.student.YKStudent;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Event handler for a screen the console casts to this device, shown in MiracastLiveActivity.
 */
public class MiracastLiveEventHandler extends EventHandlerCompat implements IMediaAction {

    /**
     * Whether the cast tools are offered; set through YKStudent.setMiracastToolsEnabled. The tool
     * is the floating button that leaves and re-enters the player (MediaWindow).
     */
    public static boolean TOOLS_ENABLED = false;

    private WeakReference<Activity> wPlayer;
    private MediaWindow window;
    private boolean activated = false;
    // The last start message, handed to a listener that attaches after it arrived.
    private MsgHDMiracast config;
    private volatile OnMiracastLiveListener listener;

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl remoteControl, Msg m) {
        if (m instanceof MsgHDMiracast) {
            MsgHDMiracast msg = (MsgHDMiracast) m;
            if (msg.action == MsgHDMiracast.ACTION_START) {
                OnMiracastLiveListener l;
                synchronized (this) {
                    config = msg;
                    l = listener;
                }
                if (l != null) {
                    notifyConfig(l, msg);
                }
                runOnUiThread(() -> openMiracast(msg.name));
            } else {
                synchronized (this) {
                    config = null;
                }
                runOnUiThread(this::closeMiracast);
            }
            return true;
        } else if (m instanceof MsgLiveData) {
            MsgLiveData msg = (MsgLiveData) m;
            OnMiracastLiveListener l = listener;
            if (l != null && msg.data != null) {
                l.onRecvMiracastData(msg.dataLength == msg.data.length ? msg.data : Arrays.copyOf(msg.data, msg.dataLength));
            }
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context, IRemoteControl remoteControl) {
        super.offline(context, remoteControl);
        closeMiracast();
    }

    @Override
    protected void onTeardown() {
        closeMiracast();
        super.onTeardown();
    }

    /**
     * Called from the activity's onResume. If the cast is not active, for example after it was
     * stopped, the activity finishes instead of being tracked.
     */
    public void setMiracastLivePlayer(Activity player) {
        if (player.isFinishing())
            return;
        if (activated) {
            wPlayer = new WeakReference<>(player);
        } else {
            player.finish();
        }
    }

    /**
     * The listener gets the current configuration at once, then the data as it arrives; null
     * detaches it.
     */
    public void setOnMiracastLiveListener(OnMiracastLiveListener l) {
        synchronized (this) {
            // The configuration is handed over before the listener is set, so no data can reach
            // it first.
            if (l != null && config != null) {
                notifyConfig(l, config);
            }
            listener = l;
        }
    }

    private static void notifyConfig(OnMiracastLiveListener l, MsgHDMiracast msg) {
        List<byte[]> csd = msg.csd != null ? Arrays.asList(msg.csd) : Collections.emptyList();
        l.onMiracastConfig(msg.width, msg.height, msg.frameRate, msg.bitRate, csd);
    }

    private void openMiracast(String name) {
        Context context = getContext();
        if (context == null)
            return;
        YKStudent.getEvent().onRecvMiracastBegin();
        startPlayer(context, name);
        activated = true;
        if (TOOLS_ENABLED) {
            if (window == null) {
                window = new MediaWindow(context, this);
            }
            window.show();
        }
    }

    private static void startPlayer(Context context, String name) {
        Intent intent = new Intent(context, MiracastLiveActivity.class);
        // With SINGLE_TOP, an instance already on top receives onNewIntent instead of a new one
        // being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MiracastLiveActivity.SOURCE_NAME, name);
        context.startActivity(intent);
    }

    /**
     * Does nothing unless open has run, so repeated stop, offline and teardown calls are
     * harmless.
     */
    private void closeMiracast() {
        if (!activated) return;
        activated = false;
        if (window != null) {
            window.hide();
            window = null;
        }
        closeCurrentPlayer();
        YKStudent.getEvent().onRecvMiracastEnd();
    }

    private void closeCurrentPlayer() {
        if (wPlayer != null) {
            Activity player = wPlayer.get();
            if (player != null) {
                player.finish();
            }
            wPlayer = null;
        }
    }

    /**
     * Finishes the activity but keeps the cast active; the stream data is dropped until
     * enterMediaPlayer shows it again.
     */
    @Override
    public void leaveMediaPlayer() {
        if (activated) {
            closeCurrentPlayer();
        }
    }

    @Override
    public void enterMediaPlayer() {
        Context context = getContext();
        MsgHDMiracast c;
        synchronized (this) {
            c = config;
        }
        if (activated && context != null && c != null) {
            startPlayer(context, c.name);
        }
    }
}
