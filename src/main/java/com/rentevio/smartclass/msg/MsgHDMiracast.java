package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * Console to student: start (action 1) or stop (action 0) showing a screen the console casts to
 * this device. A start carries the H.264 video configuration; the frames follow as
 * {@link com.rentevio.ik.msg.MsgLiveData} on the same connection.
 */
public class MsgHDMiracast extends Msg {
    public static final int ACTION_STOP = 0;
    public static final int ACTION_START = 1;

    public int action;
    /**
     * Name of the cast source (e.g. the student whose screen is shown), may be null.
     */
    public String name;
    public int width;
    public int height;
    public int frameRate;
    public int bitRate;
    /**
     * Codec-specific data (SPS, PPS), fed to the decoder before the frames.
     */
    public byte[][] csd;
}
