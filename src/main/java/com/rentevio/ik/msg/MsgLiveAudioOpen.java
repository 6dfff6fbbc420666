package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * Screen broadcast: the AAC audio stream's parameters.
 */
public class MsgLiveAudioOpen extends Msg {
    public int sampleRate;
    public int channels;
}
