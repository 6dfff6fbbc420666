package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * Files the teacher's console hands out: each student downloads them into its download folder.
 */
public class MsgHDFiles extends Msg {
    /**
     * Download URLs, absolute or relative to the console's server.
     */
    public String[] urls;
    /**
     * Sub-folder of the download folder the files go into; null for the download folder itself.
     */
    public String folder;
}
