package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * Race to answer. Actions: 0 prepare, 1 start, 2 the student's answer (sent), 3 result, 4 close, 5 score.
 */
public class MsgHDRaceAnswer extends Msg {
    public int action;
    /** race session id */
    public long id;
    /** the winner's user id */
    public String uniqueId;
    /** the winner's name */
    public String name;
    /** the winner's photo URL */
    public String icon;
    /** score */
    public int counter;
    /** full score */
    public int total;
}
