package com.rentevio.smartclass.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * Runs in the foreground while the screen may be captured: since Android 10 a media projection is
 * handed out only while such a service (type mediaProjection) runs. Started before the capture
 * permission is asked (Android 10 and later), stopped when the projection ends or is refused.
 */
public class ScreenCaptureService extends Service {
    private static final String CHANNEL_ID = "screen_capture";
    private static final int NOTIFICATION_ID = 7;

    public static void start(Context context) {
        context.startService(new Intent(context, ScreenCaptureService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, ScreenCaptureService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle(label)
                .build();
        startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
