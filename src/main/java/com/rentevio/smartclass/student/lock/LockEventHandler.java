/*
 * Turns incoming lock messages into opening or closing the lock screen page, and reports both
 * through YKStudent's event object. A MsgHDLock with lock set opens LockScreenActivity, and any
 * other MsgHDLock closes the page, with the switch run on the UI thread.
 */
package com.rentevio.smartclass.student.lock;

import android.content.Context;
import android.content.Intent;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgHDLock;
import com.rentevio.smartclass.student.YKStudent;

public class LockEventHandler extends EventHandlerCompat {

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl remoteControl, Msg msg) {
        // Returns true only for MsgHDLock; any other message type is reported as not handled.
        if (msg instanceof MsgHDLock) {
            final MsgHDLock lock = (MsgHDLock) msg;
            runOnUiThread(() -> {
                if (lock.lock) lockScreen();
                else unlockScreen();
            });
            return true;
        }
        return false;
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
        // SINGLE_TOP keeps a repeated lock message from stacking a second lock screen on top of an
        // existing one, and NEW_TASK lets the start come from a context that is not an activity.
        openPage(LockScreenActivity.class, null, null
                , Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, null);
    }

    private void unlockScreen() {
        closePage();
    }
}
