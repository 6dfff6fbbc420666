package com.rentevio.common.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class SystemUtil {
    private SystemUtil() {
    }

    /**
     * Starts the given activity of another installed app in a new task.
     *
     * @return false if it could not be started (for example the app is not installed)
     */
    public static boolean openApp(Context context, String packageName, String activityName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(packageName, activityName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w("SystemUtil", "cannot open " + packageName + "/" + activityName, e);
            return false;
        }
    }
}
