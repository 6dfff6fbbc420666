package com.rentevio.smartclass.student.elight;

import android.os.Bundle;
import android.support.v7.app.d;

import com.rentevio.smartclass.student.WebBrowser;

public class Page3 extends d {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebBrowser.start(this, "http://www.guoxue360.cn/", getTitle().toString());
        finish();
    }
}
