package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * The student's user info, sent to the console on joining and whenever it changes.
 */
public class MsgHDStudentInfo extends Msg {
    public String classId;
    /** the user's id */
    public String uniqueId;
    /** the user's name */
    public String name;
    public String studentId;
    /** photo URL; null when the photo is sent in data */
    public String photo;
    /** the photo's bytes when it is a local file */
    public byte[] data;
}
