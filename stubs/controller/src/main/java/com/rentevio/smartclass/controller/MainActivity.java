// Stands in for the teacher-side controller program's main screen (the real controller SDK is not available).
package com.rentevio.smartclass.controller;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.rentevio.smartclass.BaseActivity;

/**
 * The controller's screen: here only a label while {@link YKController} holds the connection.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView label = new TextView(this);
        label.setGravity(Gravity.CENTER);
        label.setText("Teacher controller (stand-in)");
        setContentView(label);
    }
}
