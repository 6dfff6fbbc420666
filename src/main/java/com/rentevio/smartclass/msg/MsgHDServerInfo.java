package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * The console's UDP announcement on the query port (see ServerFinder).
 */
public class MsgHDServerInfo extends Msg {
    /** class the console teaches */
    public String classId;
    public String className;
    public String teacherName;
}
