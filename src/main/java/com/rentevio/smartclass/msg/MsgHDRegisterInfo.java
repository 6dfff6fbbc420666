package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * The client's registration, the first frame it sends after connecting.
 */
public class MsgHDRegisterInfo extends Msg {
    public static final int USER_TYPE_STUDENT = 1;

    /** one of the USER_TYPE_* constants */
    public int userType;
    /** the user's id */
    public String uniqueId;
}
