/*
 * Opens and closes a web-based test on remote command, reporting it through the student event's
 * begin and end calls. ecomTestActivated pairs those calls, so going offline or tearing down ends
 * a running test but fires no end event when none is open.
 */
package com.rentevio.smartclass.student.test;

import android.content.Context;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgEcomTestStart;
import com.rentevio.smartclass.msg.MsgEcomTestStop;
import com.rentevio.smartclass.student.YKStudent;

import java.net.URLEncoder;

public class WebTestEventHandler extends EventHandlerCompat {
    private boolean ecomTestActivated = false;

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl rc, Msg msg) {
        if (msg instanceof MsgEcomTestStart) {
            final MsgEcomTestStart start = (MsgEcomTestStart) msg;
            runOnUiThread(() -> openEcomTest(String.valueOf(start.url), String.valueOf(start.sendData)));
            return true;
        } else if (msg instanceof MsgEcomTestStop) {
            runOnUiThread(this::closeEcomTest);
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context, IRemoteControl rc) {
        super.offline(context, rc);
        closeEcomTest();
    }

    @Override
    protected void onTeardown() {
        super.onTeardown();
        closeEcomTest();
    }

    private void openEcomTest(final String url, String sendData) {
        // The placeholders $ID and $NAME are replaced literally by the current user's id and name.
        sendData = sendData.replace("$ID", YKStudent.getInstance().getUserId()).replace("$NAME", YKStudent.getInstance().getUserName());
        // The payload is URL-encoded and appended after ? or, if the URL already has a query,
        // after &; e.g. page.html with payload id=7 becomes page.html?sendData=id%3D7.
        String realUrl = url + (url.contains("?") ? "&sendData=" : "?sendData=") + URLEncoder.encode(sendData);
        YKStudent.getEvent().onWebTestBegin(realUrl);
        ecomTestActivated = true;
    }

    private void closeEcomTest() {
        if (!ecomTestActivated) {
            return;
        }
        YKStudent.getEvent().onWebTestEnd();
        ecomTestActivated = false;
    }
}
