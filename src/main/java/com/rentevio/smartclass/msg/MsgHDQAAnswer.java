package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * The student's answer to a quiz question: the chosen keys, or a picture of the answer.
 */
public class MsgHDQAAnswer extends Msg {
    /** quiz session id */
    public long id;
    public String[] keyCodes;
    /** answer picture bytes (JPEG) */
    public byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }
}
