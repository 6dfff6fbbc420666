/*
 * Drives the student service against a console on loopback. It covers two things. One is finding
 * an announcing console through discovery. The other is how an incoming message passes through
 * registered handlers in priority order.
 */
package com.rentevio.smartclass;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgCredit;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.stubs.console.Console;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClassroomTest {

    @Test
    public void discoveryFindsAnAnnouncedConsoleAndJoinsIt() throws Exception {
        // The console is created without Classroom.start, so the service must find it by itself;
        // newConsole has already configured the student's ports.
        Console console = Classroom.newConsole(new File(RuntimeEnvironment.getApplication().getFilesDir(), "console"));
        try {
            // The true flag turns discovery on, and connect is never called directly.
            Classroom.startService(YKStudent.ClassConfig.PUBLIC_CLASS_ID, true);
            Classroom.idleUntil(() -> YKStudent.getInstance().isConnected());
            assertEquals("127.0.0.1", YKStudent.getInstance().getServerIp());
            assertEquals("127.0.0.1", YKStudent.getInstance().getLastServerAddress());
        } finally {
            // Without a Classroom, the test itself stops the service and the console, even when an
            // assertion fails.
            YKStudent.getInstance().stopService(RuntimeEnvironment.getApplication());
            console.stop();
        }
    }

    @Test
    public void messagesGoToTheHandlersByPriorityUntilOneHandlesThem() throws Exception {
        try (Classroom room = Classroom.start()) {
            List<Integer> seen = new CopyOnWriteArrayList<>();
            // Handlers are registered out of priority order: 1, 5, 3.
            room.rc().registerEventHandler(probe(1, true, seen));
            room.rc().registerEventHandler(probe(5, false, seen));
            room.rc().registerEventHandler(probe(3, true, seen));
            room.console.command("credit 9");
            // The class command is sent after the credit, so once the class name changes the
            // credit has already been dispatched.
            room.console.command("class Class 9");
            Classroom.idleUntil(() -> "Class 9".equals(YKStudent.getInstance().getClassName()));
            // Priority 5 declines and 3 handles, so dispatch stops there and priority 1 never sees
            // it.
            assertEquals(Arrays.asList(5, 3), seen);
            // The class handler (priority 0) never saw the credit.
            assertEquals(0, YKStudent.getInstance().getScroe());
        }
    }

    /**
     * A handler that records its priority only for credits and returns the given result; it
     * declines every other message, so those go on to the app's handlers.
     */
    private static EventHandlerCompat probe(int priority, boolean handles, List<Integer> seen) {
        return new EventHandlerCompat() {
            @Override
            public boolean onHandleMessage(Context context, IRemoteControl rc, Msg msg) {
                if (msg instanceof MsgCredit) {
                    seen.add(priority);
                    return handles;
                }
                return false;
            }

            @Override
            protected int getPriority() {
                return priority;
            }
        };
    }
}
