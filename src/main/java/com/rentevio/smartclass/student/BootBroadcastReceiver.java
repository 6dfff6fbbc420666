package com.rentevio.smartclass.student;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Does not check the intent's action, so every broadcast delivered here runs the boot-completed
 * handling.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        App.onBootCompleted();
    }
}
