package com.rentevio.smartclass.stuapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.student.YKStudent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support: a stand-in for the device's control service (another app), bound through the
 * shadow application, which records each command it gets as "what" or "what key=value".
 */
public final class DeviceControl extends Handler {
    private final List<String> commands = new ArrayList<>();

    private DeviceControl() {
        super(Looper.getMainLooper());
    }

    /** Makes the control service available to bindService. */
    public static DeviceControl install() {
        DeviceControl service = new DeviceControl();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.example.edcationcloud", "com.example.edcationcloud.ccs.remote.RemoteConnectServerService"),
                new Messenger(service).getBinder());
        return service;
    }

    /**
     * Launches MainActivity and sets its event listener, as it does once the classroom service has
     * started (behind the licence check, which a test does not pass).
     */
    public static ActivityController<MainActivity> launchApp() throws ReflectiveOperationException {
        ActivityController<MainActivity> main = Pages.launcher();
        Field listener = MainActivity.class.getDeclaredField("eventListener");
        listener.setAccessible(true);
        YKStudent.getInstance().setEventListener((YKStudent.OnEventListener) listener.get(main.get()));
        return main;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        String command = String.valueOf(msg.what);
        for (String key : data.keySet()) {
            command += " " + key + "=" + data.get(key);
        }
        commands.add(command);
    }

    /** Waits for the commands, and takes them. */
    public List<String> await(int count) {
        Classroom.idleUntil(() -> commands.size() >= count);
        List<String> taken = new ArrayList<>(commands);
        commands.clear();
        return taken;
    }
}
