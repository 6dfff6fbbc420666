/*
 * Tests the YKStudent singleton against a console stub. It covers connecting through a list of
 * addresses, client state listeners (including one added after the connection), connection errors
 * on a closed port, and updates to the class config. Every test shares the one singleton, so
 * tearDown stops the service, stops the console and clears Prefs before the next test. Each
 * listener records its events as text lines in a single list, which the tests compare in order.
 */
package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.msg.MsgHDStudentInfo;
import com.rentevio.stubs.console.Console;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YKStudentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same singleton is used in every test, which is why tearDown must undo what each test
     * starts.
     */
    private final YKStudent student = YKStudent.getInstance();
    /**
     * A copy-on-write list lets callbacks append while the test reads it without a concurrent
     * modification error.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Console console;

    @After
    public void tearDown() {
        student.stopService(app);
        if (console != null) {
            console.stop();
        }
        Prefs.getInstance(app).clear();
    }

    /**
     * Records events as "<name> up <ip>" or "<name> down <ip>", so the order of calls to each
     * listener can be checked.
     */
    private YKStudent.ClientStateListener listener(String name) {
        return new YKStudent.ClientStateListener() {
            @Override
            public void onClientConnected(String serverIp, String serverDeviceId) {
                events.add(name + " up " + serverIp);
            }

            @Override
            public void onClientDisconnected(String serverIp) {
                events.add(name + " down " + serverIp);
            }
        };
    }

    @Test
    public void severalAddressesAreTriedAndStateListenersHearOfTheConnection() throws Exception {
        console = Classroom.newConsole(new File(app.getFilesDir(), "console"));
        Classroom.startService(YKStudent.ClassConfig.PUBLIC_CLASS_ID, false);
        YKStudent.ClientStateListener early = listener("early");
        YKStudent.ClientStateListener late = listener("late");
        student.addClientStateListener(early);
        try {
            // Nothing answers on 127.0.0.2.
            student.connect("127.0.0.2", "127.0.0.1");
            Classroom.idleUntil(() -> events.contains("early up 127.0.0.1"));
            assertTrue(student.isConnected());
            assertEquals("127.0.0.1", student.getLastServerAddress());
            student.addClientStateListener(late);
            // A listener added while already connected is told about the connection at once, after
            // the earlier listener.
            assertEquals(Arrays.asList("early up 127.0.0.1", "late up 127.0.0.1"), events);

            student.disconnect();
            Classroom.idleUntil(() -> events.contains("late down 127.0.0.1"));
            assertFalse(student.isConnected());
            // Clearing the address history leaves no last server address, so the getter returns
            // null.
            student.clearServerAddressHistory();
            assertNull(student.getLastServerAddress());
        } finally {
            student.removeClientStateListener(early);
            student.removeClientStateListener(late);
        }
    }

    @Test
    public void connectErrorsOnTheConfiguredPortReachTheExceptionListenerSetBeforeTheStart() throws Exception {
        int port;
        // Binding to port 0 and closing the socket again gives a port that nothing listens on.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Only the server port changes; the query port keeps its current value.
        YKStudent.config(port, YKStudent.getScQueryPort());
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // The exception listener is set before the service starts, and connection failures still
        // reach it.
        student.setClientExceptionListener(errors::add);
        try {
            Classroom.startService(YKStudent.ClassConfig.PUBLIC_CLASS_ID, false);
            student.connect("127.0.0.1");
            Classroom.idleUntil(() -> !errors.isEmpty());
            assertTrue(errors.get(0) instanceof ConnectException);
        } finally {
            // Setting the listener back to null stops later tests from adding to this list.
            student.setClientExceptionListener(null);
        }
    }

    @Test
    public void classConfigUpdatesKeepClassAndUserAndStopEndsTheService() throws Exception {
        try (Classroom room = Classroom.start()) {
            // The first student info message is consumed so the console's later awaits see only
            // the messages the updates cause.
            room.console.awaitMessage(MsgHDStudentInfo.class, 5000);
            room.console.command("teacher Ms T");
            room.console.command("credit 12");
            Classroom.idleUntil(() -> "Ms T".equals(student.getTeacherName()) && student.getScroe() == 12);
            assertEquals("Class 1", student.getClassName());

            YKStudent.ClassConfig c = student.getClassConfig();
            File dir = c.getWorkingDirectory();
            // Records "ok" or "error" for each update, in call order.
            YKStudent.ResultCallback callback = new YKStudent.ResultCallback() {
                @Override
                public void onSuccess(String msg) {
                    events.add("ok");
                }

                @Override
                public void onError(String error) {
                    events.add("error");
                }
            };
            // A config equal to the current one succeeds.
            student.updateClassConfig(new YKStudent.ClassConfig(dir, c.getClassId(), c.getUserId(), c.getUserName(), c.getUserPhoto()), callback);
            // A new name and photo succeed, and this config becomes the current one.
            student.updateClassConfig(new YKStudent.ClassConfig(dir, c.getClassId(), c.getUserId(), "Zoe", "http://127.0.0.1/zoe.png"), callback);
            YKStudent.ClassConfig updated = student.getClassConfig();
            // A different class id or a different user id is refused, and the current config stays
            // the one from the previous update.
            student.updateClassConfig(new YKStudent.ClassConfig(dir, "another class", c.getUserId(), "Zoe", null), callback);
            student.updateClassConfig(new YKStudent.ClassConfig(dir, c.getClassId(), "u2", "Zoe", null), callback);
            assertEquals(Arrays.asList("ok", "ok", "error", "error"), events);
            assertSame(updated, student.getClassConfig());
            // Only the change reached the console: the name, then the photo.
            assertEquals("Zoe", room.console.awaitMessage(MsgHDStudentInfo.class, 5000).name);
            assertEquals("http://127.0.0.1/zoe.png", room.console.awaitMessage(MsgHDStudentInfo.class, 5000).photo);

            // Stopping the service clears the class name and the score.
            student.stopService(app);
            assertFalse(student.isServiceActivated());
            assertEquals("", student.getClassName());
            assertEquals(0, student.getScroe());
            // After the stop even the last accepted config is refused, so the fifth recorded event
            // is an error.
            student.updateClassConfig(updated, callback);
            assertEquals("error", events.get(4));
        }
    }
}
