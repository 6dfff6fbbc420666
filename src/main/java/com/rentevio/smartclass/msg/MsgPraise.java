package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * The student praises the race winner.
 */
public class MsgPraise extends Msg {
    /** the praised user's id */
    public String uniqueId;
}
