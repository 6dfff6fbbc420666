package com.rentevio.smartclass.student.danmaku;

import android.content.Context;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;

/**
 * Bullet comments (danmaku) shown over the screen. They are switched off in this build
 * (stuapp BuildConfig.DANMAKU_ENABLED is false), so this handler claims no message and the
 * console's danmaku messages are left unhandled.
 */
public class DanmakuEventHandler extends EventHandlerCompat {

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl rc, Msg msg) {
        return false;
    }
}
