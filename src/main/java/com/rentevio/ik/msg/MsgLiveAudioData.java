package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * Screen broadcast: one AAC frame with its 7-byte ADTS header.
 */
public class MsgLiveAudioData extends Msg {
    public byte[] data;
}
