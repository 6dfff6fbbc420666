/*
 * Robolectric tests of the web test feature, driven through a Classroom started in the test. A
 * console command starts or stops the web test. The first test checks the browser intent the app
 * fires. The second records the begin and end callbacks of a listener set on the YKStudent
 * singleton, and tearDown clears that listener so it cannot record events from later tests.
 */
package com.rentevio.smartclass.student.test;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.smartclass.stuapp.DeviceControl;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebTestTest {

    @After
    public void tearDown() {
        YKStudent.getInstance().setEventListener(null);
    }

    @Test
    public void appOpensTheWebTest() throws Exception {
        DeviceControl.launchApp();
        try (Classroom room = Classroom.start()) {
            // The app replaces $ID and $NAME in the data. The expected URL shows them as u1 and
            // Ann, joined by the colon, which is encoded as %3A and appended as a sendData
            // parameter after the existing q=1.
            room.console.command("webtest start http://127.0.0.1/test.html?q=1 $ID:$NAME");
            Intent browser = Pages.next();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://127.0.0.1/test.html?q=1&sendData=u1%3AAnn", browser.getDataString());
        }
    }

    @Test
    public void stopAndGoingOfflineEndTheTestOnce() throws Exception {
        List<String> events = new ArrayList<>();
        YKStudent.getInstance().setEventListener(new YKStudent.BaseEventHandler() {
            @Override
            public void onWebTestBegin(String url) {
                events.add("begin");
            }

            @Override
            public void onWebTestEnd() {
                events.add("end");
            }
        });
        try (Classroom room = Classroom.start()) {
            room.console.command("webtest start http://127.0.0.1/test.html");
            room.console.command("webtest stop");
            // This stop comes when no web test is running, and the expected list shows it gives no
            // second end event.
            room.console.command("webtest stop");
            room.console.command("webtest start http://127.0.0.1/test.html");
            Classroom.idleUntil(() -> events.size() == 3);
            // Going offline while the second web test runs must end it, which gives the fourth
            // event.
            YKStudent.getInstance().disconnect();
            Classroom.idleUntil(() -> events.size() == 4);
        }
        assertEquals(List.of("begin", "end", "begin", "end"), events);
    }
}
