package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * Screen broadcast: the audio stream ended.
 */
public class MsgLiveAudioClose extends Msg {
}
