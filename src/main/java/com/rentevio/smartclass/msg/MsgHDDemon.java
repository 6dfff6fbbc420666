package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * Starts (action 1) or stops demonstration teaching from this device.
 */
public class MsgHDDemon extends Msg {
    public int action;
    /** used when hosts is null */
    public String host;
    public String[] hosts;
    /** the console's controller port */
    public int port;
}
