package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * A picture to annotate. Console to student: open (action 1) the drawing page with the picture
 * ({@link #data}, else {@link #imageUrl}), or with the camera when {@link #capture} is set; close
 * it (action 0). Student to console: the annotated picture (action 2, in {@link #data}).
 */
public class MsgHDDrawing extends Msg {
    public static final int ACTION_CLOSE = 0;
    public static final int ACTION_OPEN = 1;
    public static final int ACTION_SUBMIT = 2;

    public int action;
    public boolean capture;
    /**
     * JPEG or PNG bytes, may be null.
     */
    public byte[] data;
    /**
     * Picture address on the console, used when data is null; may be null.
     */
    public String imageUrl;
}
