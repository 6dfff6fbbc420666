package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * Replaces the quiz question picture.
 */
public class MsgHDQAUpdate extends Msg {
    public String imageUrl;
}
