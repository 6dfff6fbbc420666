/*
 * Reuses Page1's browser with only a different fixed root folder under /sdcard.
 */
package com.rentevio.smartclass.student.elight;

import java.io.File;

public class Page2 extends Page1 {
    @Override
    protected File getRootDir() {
        return new File("/sdcard/国学资源/经典音乐");
    }
}
