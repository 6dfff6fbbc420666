/*
 * Shows a MsgReview as a brief overlay on the UI thread and returns true for that type only; every
 * other message returns false.
 */
package com.rentevio.smartclass.show;

import android.content.Context;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgReview;

public class ShowEventHandler extends EventHandlerCompat {
    @Override
    public boolean onHandleMessage(Context context, IRemoteControl client, Msg msg) {
        if (msg instanceof MsgReview) {
            final MsgReview m = (MsgReview) msg;
            runOnUiThread(() ->
                    new ShowWindow(context, m.optionTag, m.category == 0).show());
            return true;
        }
        return false;
    }
}
