package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * Closes the quiz page.
 */
public class MsgHDQAClose extends Msg {
}
