/*
 * Starts WebBrowser on a fixed partner web address, titled with this activity's label. It then
 * finishes right away, so only the browser screen remains.
 */
package com.rentevio.smartclass.student.elight;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.rentevio.smartclass.student.WebBrowser;

public class Page4 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebBrowser.start(this, "http://www.partner-portal.example/", getTitle().toString());
        finish();
    }
}
