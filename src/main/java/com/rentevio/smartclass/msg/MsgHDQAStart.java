package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * Starts a quiz question.
 */
public class MsgHDQAStart extends Msg {
    /** quiz session id */
    public long id;
    /** question type index */
    public int type;
    public int choiceCount;
    public int questionCount;
    public int maxChoice;
    /** question picture, used when data is null */
    public String imageUrl;
    /** question picture bytes (JPEG) */
    public byte[] data;
}
