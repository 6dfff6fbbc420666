package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * Screen broadcast: one H.264 access unit.
 */
public class MsgLiveData extends Msg {
    public byte[] data;
    /** valid bytes in data */
    public int dataLength;
    public boolean keyFrame;
}
