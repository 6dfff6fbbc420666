/*
 * Turns MsgHDLock messages into opening or closing a lock-screen page, switching to the UI thread
 * first. The page's open and close hooks report the change to YKStudent's event object. Going
 * online launches an activity in the package named in showBoll, and going offline asks
 * CommonEventHandler to force-stop that same package. Messages of any other type return false, so
 * they are not handled here.
 */
package com.rentevio.smartclass.lock;

import android.content.Context;
import android.content.Intent;

import com.rentevio.common.utils.SystemUtil;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgHDLock;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.smartclass.student.basic.CommonEventHandler;

public class LockEventHandler extends EventHandlerCompat {
    @Override
    public boolean onHandleMessage(Context context, IRemoteControl client, Msg msg) {
        // Only MsgHDLock is consumed, and true is returned at once, before the posted UI work has
        // run.
        if (msg instanceof MsgHDLock) {
            final MsgHDLock m = (MsgHDLock) msg;
            // The lock flag is read inside the UI-thread task: true opens LockScreenActivity and
            // false closes whatever page this handler opened.
            runOnUiThread(() -> {
                if (m.lock) {
                    lockScreen();
                } else {
                    unlockScreen();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    protected int getPriority() {
        return 1;
    }

    @Override
    protected void onPageOpened() {
        super.onPageOpened();
        YKStudent.getEvent().onLockScreen();
    }

    @Override
    protected void onPageClosed() {
        super.onPageClosed();
        YKStudent.getEvent().onUnlockScreen();
    }

    private void lockScreen() {
        // SINGLE_TOP keeps repeated lock messages from stacking a second LockScreenActivity while
        // one is already on top.
        openPage(LockScreenActivity.class, null, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, null);
    }

    private void unlockScreen() {
        closePage();
    }

    @Override
    public void online(Context context, IRemoteControl client) {
        super.online(context, client);
        showBoll(context);
    }

    @Override
    public void offline(Context context, IRemoteControl client) {
        super.offline(context, client);
        closeBoll(context,client);
    }

    private void closeBoll(Context context, IRemoteControl client) {
        // If the client has no CommonEventHandler, nothing is stopped and going offline only runs
        // the base class logic.
        CommonEventHandler eh = client.findEventHandler(CommonEventHandler.class);
        if (eh != null) {
            eh.forceStopApp("com.szhr.rjw.closeboll");
        }
    }
    private void showBoll(Context context) {
        SystemUtil.openApp(context, "com.szhr.rjw.closeboll", "com.szhr.rjw.closeboll.MainActivity");
    }

}
