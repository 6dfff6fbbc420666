package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * Stops answering the current quiz question.
 */
public class MsgHDQAStop extends Msg {
}
