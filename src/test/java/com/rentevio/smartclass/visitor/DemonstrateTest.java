/*
 * Robolectric tests of the demonstration feature. The start helper builds a Classroom with the
 * lock, show and demonstration handlers and a given console controller port. It also takes the
 * intent the lock handler fires on going online, so later page checks see only demonstration
 * pages. One test runs a full start and stop against the console's controller socket and reads the
 * console's printed log. The other two check the toast shown for an empty host list and the log
 * line written when the console's controller port is not the app's.
 */
package com.rentevio.smartclass.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.controller.YKController;
import com.rentevio.smartclass.lock.LockEventHandler;
import com.rentevio.smartclass.msg.MsgHDDemon;
import com.rentevio.smartclass.show.ShowEventHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DemonstrateTest {

    private static Classroom start(int controllerPort) throws Exception {
        // With port 0 the console binds a free controller port, which then differs from the app's.
        // Passing YKController.getEcServerPort() makes the two match.
        Classroom room = Classroom.start(controllerPort,
                new LockEventHandler(), new ShowEventHandler(), new DemonstrateEventHandler());
        // The lock handler starts the companion app on online.
        assertEquals("com.szhr.rjw.closeboll", Pages.next().getComponent().getPackageName());
        return room;
    }

    @Test
    public void demonstrationConnectsToTheConsole() throws Exception {
        try (Classroom room = start(YKController.getEcServerPort())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The print stream flushes on each line, so each console log line is in out as soon as
            // it is printed; the waits below poll that buffer.
            room.console.setOut(new PrintStream(out, true));
            room.console.command("demon start");
            ActivityController<MainControlForVisitor> demon = Pages.open(MainControlForVisitor.class);
            Classroom.idleUntil(() -> out.toString().contains("controller: 127.0.0.1"));

            room.console.command("demon stop");
            Pages.closed(demon);
            // The console logs the peer's address and port when a controller connection ends, so
            // this waits until closing the page has dropped that connection.
            Classroom.idleUntil(() -> out.toString().matches("(?s).*controller: 127\\.0\\.0\\.1:\\d+ left.*"));
        }
    }

    @Test
    public void emptyHostListShowsToastAndCloses() throws Exception {
        try (Classroom room = start(0)) {
            MsgHDDemon demon = new MsgHDDemon();
            // Action 1 with the app's own controller port leaves the empty hosts array as the only
            // fault in the message.
            demon.action = 1;
            demon.port = YKController.getEcServerPort();
            demon.hosts = new String[0];
            room.console.send(demon);
            ActivityController<MainControlForVisitor> page = Pages.open(MainControlForVisitor.class);
            assertEquals("无效的IP地址", ShadowToast.getTextOfLatestToast());
            Pages.closed(page);
        }
    }

    @Test
    public void wrongPortIsOnlyLoggedAndCloseWithoutOpenDoesNothing() throws Exception {
        // The console's controller port is not the controller's.
        try (Classroom room = start(0)) {
            // The stop comes with no demonstration running and must open nothing. The start then
            // carries the console's free port, which does not match the app's, so the handler only
            // logs it.
            room.console.command("demon stop");
            room.console.command("demon start");
            Classroom.idleUntil(() -> !ShadowLog.getLogsForTag("DemonstrateEventHandler").isEmpty());
            assertEquals("端口不匹配：" + room.console.getControllerPort(), ShadowLog.getLogsForTag("DemonstrateEventHandler").get(0).msg);
            // Neither command started a page.
            assertNull(shadowOf(room.app).peekNextStartedActivity());
        }
    }
}
