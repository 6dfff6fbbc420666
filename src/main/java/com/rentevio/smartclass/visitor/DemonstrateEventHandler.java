/*
 * Opens or closes the visitor control page when a demonstration message arrives. For action 1 it
 * opens MainControlForVisitor with the message's host list, but only if the message port equals
 * the controller's server port. Any other action closes the page. Both steps are posted to the UI
 * thread, and the method returns true only for MsgHDDemon messages.
 */
package com.rentevio.smartclass.visitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.controller.YKController;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgHDDemon;

public class DemonstrateEventHandler extends EventHandlerCompat {
    @Override
    public boolean onHandleMessage(Context context, IRemoteControl remoteHost, Msg msg) {
        if (msg instanceof MsgHDDemon) {
            MsgHDDemon demon = (MsgHDDemon) msg;
            // The true below is returned before this block runs, so a message dropped for a port
            // mismatch is still reported as handled.
            runOnUiThread(() ->{
                    if(demon.action == 1){
                        // 开始示范教学
                        if(YKController.getEcServerPort() != demon.port){
                            Log.e("DemonstrateEventHandler", "端口不匹配：" + demon.port);
                            return;
                        }
                        // The host array takes priority; a single host reaches the varargs
                        // startDemon as a one-element array.
                        if(demon.hosts != null){
                            startDemon(demon.hosts);
                        }else{
                            startDemon(demon.host);
                        }
                    }else{
                        // 结束示范教学
                        stopDemon();
                    }
            });
            return true;
        }
        return false;
    }


    private void startDemon(String... hosts){
        Bundle arguments = new Bundle();
        // This is the key that MainControlForVisitor.connect reads its host list from.
        arguments.putStringArray(MainControlForVisitor.ARG_REMOTE_HOSTS, hosts);
        openPage(MainControlForVisitor.class, null, null, Intent.FLAG_ACTIVITY_NEW_TASK, arguments);
    }

    private void stopDemon(){
        closePage();
    }
}
