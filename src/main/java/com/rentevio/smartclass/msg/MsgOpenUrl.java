package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * Asks the student device to open a web page.
 */
public class MsgOpenUrl extends Msg {
    public String title;
    /** absolute, or relative to the console's web server */
    public String url;
}
