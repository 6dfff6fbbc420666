package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * The student's current credit and level.
 */
public class MsgCredit extends Msg {
    public int credit;
    public int level;
}
