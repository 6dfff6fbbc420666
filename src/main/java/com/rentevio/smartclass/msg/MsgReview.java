package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * The teacher's praise (category 0) or criticism of the student.
 */
public class MsgReview extends Msg {
    /** the text shown */
    public String optionTag;
    public int category;
}
