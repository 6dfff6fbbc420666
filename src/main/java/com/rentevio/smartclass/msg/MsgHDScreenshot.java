package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * Console to student: asks for a screenshot (action 0). Student to console: the screenshot
 * (action 1, JPEG bytes in {@link #data}; null when it could not be taken).
 */
public class MsgHDScreenshot extends Msg {
    public static final int ACTION_REQUEST = 0;
    public static final int ACTION_RESULT = 1;

    public int action;
    public byte[] data;
}
