package com.rentevio.smartclass.student.basic;

public interface OnOpenUrlListener {
    /**
     * The teacher asks to open a web page.
     */
    void onOpenUrl(String title, String url);
}
