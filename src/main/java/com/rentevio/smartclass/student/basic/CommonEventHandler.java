package com.rentevio.smartclass.student.basic;

import android.app.ActivityManager;
import android.content.Context;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgShutdown;
import com.rentevio.smartclass.student.YKStudent;

/**
 * Device-wide commands from the teacher.
 */
public class CommonEventHandler extends EventHandlerCompat {

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl rc, Msg msg) {
        if (msg instanceof MsgShutdown) {
            // The host app decides how to shut down.
            runOnUiThread(() -> YKStudent.getEvent().onShutdown());
            return true;
        }
        return false;
    }

    /**
     * Stops another app's background processes.
     */
    public void forceStopApp(String packageName) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.killBackgroundProcesses(packageName);
        }
    }
}
