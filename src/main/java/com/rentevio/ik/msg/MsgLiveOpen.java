package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * Screen broadcast: the H.264 stream's parameters, before the first MsgLiveData.
 */
public class MsgLiveOpen extends Msg {
    public int width;
    public int height;
    public int frameRate;
    public int bitrate;
}
