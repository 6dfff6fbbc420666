package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * The teacher renamed the class or himself; null fields are unchanged.
 */
public class MsgUpdateServerInfo extends Msg {
    public String className;
    public String teacherName;
}
