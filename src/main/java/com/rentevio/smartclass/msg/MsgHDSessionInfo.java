package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * The console's answer to the registration: the session the client joins.
 */
public class MsgHDSessionInfo extends Msg {
    public String classId;
    public String className;
    public String teacherName;
    public long sessionId;
    /** port of the console's web server, the base of relative URLs; 0 means 80 */
    public int httpPort;
}
