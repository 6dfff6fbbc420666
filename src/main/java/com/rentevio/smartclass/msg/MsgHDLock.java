package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * Locks (lock = true) or unlocks the student's screen.
 */
public class MsgHDLock extends Msg {
    public boolean lock;
}
