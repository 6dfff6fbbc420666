package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * Opens a web test.
 */
public class MsgEcomTestStart extends Msg {
    public String url;
    /** query value; $ID and $NAME are replaced by the user's id and name */
    public String sendData;
}
