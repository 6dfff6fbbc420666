package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * Closes the web test.
 */
public class MsgEcomTestStop extends Msg {
}
