package com.rentevio.smartclass;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.stubs.console.Console;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support: the stand-in teacher's console on loopback, and the student service of the app
 * connected to it as the app connects (YKStudent.startService, then connect).
 */
public final class Classroom implements AutoCloseable {
    public final Console console;
    public final Application app = RuntimeEnvironment.getApplication();

    private Classroom(Console console) {
        this.console = console;
    }

    /** Runs the main looper until the condition holds (at most 10 s), then asserts it. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Like idleUntil, and moves the main clock on 1 s each round (for delayed tasks). */
    public static void advanceUntil(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A console on free loopback ports, with files served from root; not yet connected. */
    public static Console newConsole(File root) throws IOException {
        return newConsole(root, 0);
    }

    /**
     * As {@link #newConsole(File)}, with the controller port given (the demonstration's controller
     * connects only to YKController.getEcServerPort()).
     */
    public static Console newConsole(File root, int controllerPort) throws IOException {
        int queryPort;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            queryPort = probe.getLocalPort();
        }
        Console console = new Console(queryPort, 0, root);
        console.setOut(new PrintStream(OutputStream.nullOutputStream()));
        console.setHttpPort(0);
        console.setSaveDir(RuntimeEnvironment.getApplication().getCacheDir());
        console.setStreamPort(0);
        console.setControllerPort(controllerPort);
        console.start();
        YKStudent.config(console.getServerPort(), queryPort);
        return console;
    }

    /**
     * Starts the service with the shared class and user u1, connects it to a new console; the app's
     * own handlers, if any, are registered once the service has started (as stuapp.MainActivity
     * registers them), before connecting.
     */
    public static Classroom start(EventHandlerCompat... handlers) throws IOException {
        return start(0, handlers);
    }

    /** As {@link #start(EventHandlerCompat...)}, with the console's controller port given. */
    public static Classroom start(int controllerPort, EventHandlerCompat... handlers) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Classroom room = new Classroom(newConsole(new File(app.getFilesDir(), "console"), controllerPort));
        startService(YKStudent.ClassConfig.PUBLIC_CLASS_ID, false, handlers);
        YKStudent.getInstance().connect("127.0.0.1");
        // The console lists the student only after it has sent the session info.
        idleUntil(() -> YKStudent.getInstance().isConnected() && room.console.isConnected());
        return room;
    }

    /** Starts the student service as the app does, and waits until it has started. */
    public static void startService(String classId, boolean discovery, EventHandlerCompat... handlers) {
        Application app = RuntimeEnvironment.getApplication();
        forgetFileProviderRoots();
        boolean[] started = new boolean[1];
        YKStudent.ClassConfig config = new YKStudent.ClassConfig(new File(app.getFilesDir(), "Student"),
                classId, "u1", "Ann", null);
        YKStudent.getInstance().startService(app, config, new YKStudent.ServiceStateListener() {
            @Override
            public void onServiceStarted(YKStudent manager) {
                for (EventHandlerCompat h : handlers) {
                    manager.getRemoteControl().registerEventHandler(h);
                }
                started[0] = true;
            }

            @Override
            public void onServiceStoped(YKStudent manager) {
            }
        }, discovery);
        idleUntil(() -> started[0]);
    }

    /**
     * FileProvider keeps the folders of the first test that used it (a static cache that lives as
     * long as the sandbox), while each test gets its own app folders.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the console to receive a message of the type, running the main looper meanwhile. */
    public <T extends Msg> T received(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            T msg = console.awaitMessage(type, 10);
            if (msg != null) {
                return msg;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("nothing received");
    }

    public IRemoteControl rc() {
        return Config.getRemoteControl();
    }

    @Override
    public void close() {
        if (Config.getRemoteControl() != null) {
            YKStudent.getInstance().stopService(app);
        }
        console.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
