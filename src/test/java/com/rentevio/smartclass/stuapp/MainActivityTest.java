/*
 * Runs the student main screen under Robolectric in two situations. The first test starts the
 * local licence stub and points the register call at it through a system property. It then checks
 * that an empty code is rejected in the field, and that a well-formed code the stub refuses keeps
 * the app unregistered on the register screen. The second test skips the licence step by calling
 * the register success callback directly. It then joins a console by QR code: first with a class
 * mismatch that drops the session, then with a match that fills the labels and opens a page.
 */
package com.rentevio.smartclass.stuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.rentevio.reg.Reg;
import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.RegisterManager;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDStudentInfo;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.stub.licence.LicenceServer;
import com.rentevio.stubs.console.Console;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheRegisterScreenAndTheLicenceServersRefusal() throws Exception {
        // Port 0 lets the system pick a free port; the chosen port is read back from the server
        // address in the next line.
        HttpServer licence = LicenceServer.start(0);
        System.setProperty(RegisterManager.SERVER_PROPERTY, "http://127.0.0.1:" + licence.getAddress().getPort() + "/register");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof RegisterFragment);
            // Starting the activity asks for external storage write permission, so the first
            // requested permission is the one checked.
            assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            EditText code = activity.findViewById(R.id.editText);
            activity.findViewById(R.id.login).performClick();
            // Tapping login with nothing typed only sets an error on the field; the licence server
            // is not contacted.
            assertEquals(activity.getString(R.string.toast_invalid_auth_code), String.valueOf(code.getError()));

            code.setText("ABCD-1234");
            activity.findViewById(R.id.login).performClick();
            // The register request runs off the main thread, so the test waits until the toast
            // shows the stub's refusal text.
            Classroom.idleUntil(() -> LicenceServer.REFUSAL.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(Reg.isRegistered(activity));
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof RegisterFragment);
        } finally {
            // Clearing the property and stopping the stub in finally keeps later tests from
            // sending requests to a dead port.
            System.clearProperty(RegisterManager.SERVER_PROPERTY);
            licence.stop(0);
        }
    }

    /** Begins behind the licence: the register screen's success callback. */
    @Test
    public void behindTheLicenceTheMainScreenJoinsOnlyItsClass() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Console console = Classroom.newConsole(activity.getFilesDir());
            // Discovery listens elsewhere: here the student joins by the class's QR code.
            try (DatagramSocket free = new DatagramSocket(0)) {
                // The console's server port is used for the connection, while the query port is a
                // port that was free a moment ago and is now closed.
                YKStudent.config(console.getServerPort(), free.getLocalPort());
            }
            console.setClassId("B");
            // Calling the success callback directly stands in for a licence the register screen
            // accepted.
            activity.onRegisterSuccess();
            Classroom.idleUntil(() -> YKStudent.getInstance().isServiceActivated());
            // Once the service is running the register fragment is removed, so the container holds
            // no fragment.
            assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
            try {
                String qr = "{\"action\":\"smartclass_classroom_infomation\",\"data\":{\"classId\":\"A\",\"host\":\"127.0.0.1\"}}";
                assertTrue(YKStudent.getInstance().decodeQRcode(qr));
                // Before the class check the student registers with the console, and the unique id
                // it sends is the stored user id.
                assertEquals(User.getInstance(activity).getUserId(), console.awaitMessage(MsgHDRegisterInfo.class, 5000).uniqueId);
                // Class B is not class A: the student drops the session.
                Classroom.idleUntil(() -> !console.isConnected());
                assertFalse(YKStudent.getInstance().isConnected());

                // With the console switched to class A, the same QR code is scanned again and now
                // passes the class check.
                console.command("classid A");
                YKStudent.getInstance().decodeQRcode(qr);
                TextView state = activity.findViewById(R.id.connectState);
                Classroom.idleUntil(() -> activity.getString(R.string.main_connected).contentEquals(state.getText()));
                assertEquals(User.getInstance(activity).getUserName(), console.awaitMessage(MsgHDStudentInfo.class, 5000).name);
                console.command("class Class 7");
                console.command("credit 12");
                console.command("open /page.html");
                TextView className = activity.findViewById(R.id.className);
                TextView credit = activity.findViewById(R.id.credit);
                // All three console commands act asynchronously, so the test waits for both labels
                // and the started page together.
                Classroom.idleUntil(() -> className.getText().toString().endsWith(": Class 7")
                        && credit.getText().toString().endsWith(": 12")
                        && shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
                // The teacher label combines the label string with the console's teacher name.
                assertEquals(activity.getString(R.string.main_teacher_name) + ": Teacher",
                        ((TextView) activity.findViewById(R.id.teacherName)).getText().toString());
                Intent page = shadowOf(activity.getApplication()).getNextStartedActivity();
                // The page path from the console is resolved against the console's own HTTP port
                // on the host taken from the QR code.
                assertEquals("http://127.0.0.1:" + console.getHttpPort() + "/page.html", page.getDataString());
            } finally {
                // Both the student singleton and the console are stopped so the next test starts
                // with no live connection.
                YKStudent.getInstance().stopService(activity);
                console.stop();
            }
        }
    }
}
