package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * The teacher asks the student device to shut down.
 */
public class MsgShutdown extends Msg {
}
