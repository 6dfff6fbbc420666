package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * Starts (action 1) or stops (action 0) the teacher's screen broadcast.
 */
public class MsgHDDesktopLive extends Msg {
    public int action;
    /** stream server, used when hosts is null */
    public String host;
    /** candidate stream servers, the first reachable one is used */
    public String[] hosts;
    /** stream server port */
    public int port;
}
