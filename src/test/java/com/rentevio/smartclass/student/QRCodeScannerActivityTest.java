/*
 * Exercises how the student reacts to scanned codes, using a console stub set to a given class id.
 * One test delivers a decode result to the real scanner view through its private result handler,
 * which is what the camera's decoder thread would do. The other tests pass the code text straight
 * to YKStudent.decodeQRcode. They cover class switching, refusal of another class, a list of
 * hosts, broken JSON, and codes that are not classroom codes. tearDown stops the singleton service
 * and console and clears Prefs, because a scan that switches class leaves the new class stored.
 */
package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.stuapp.MainActivity;
import com.rentevio.stubs.console.Console;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerActivityTest {
    /**
     * Classroom code template: the first placeholder takes the class id, and the second takes a
     * host or hosts JSON member.
     */
    private static final String ROOM = "{\"action\":\"rentevio.smartclass_classroom_infomation\",\"data\":{\"classId\":\"%s\",%s}}";

    private Console console;

    /**
     * The console keeps its files under a separate console folder inside the app's files
     * directory, and is set to the given class.
     */
    private void console(String classId) throws Exception {
        console = Classroom.newConsole(new File(RuntimeEnvironment.getApplication().getFilesDir(), "console"));
        console.command("classid " + classId);
    }

    @After
    public void tearDown() {
        YKStudent.getInstance().stopService(RuntimeEnvironment.getApplication());
        if (console != null) {
            console.stop();
        }
        // The class a code switched to stays stored: start the next test afresh.
        Prefs.getInstance(RuntimeEnvironment.getApplication()).clear();
    }

    /** What the camera's decoder thread hands the scanner view when it has read a code. */
    private static void scan(QRCodeScannerActivity scanner, String text) throws Exception {
        DecoratedBarcodeView decorated = scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner);
        BarcodeView view = decorated.getBarcodeView();
        // The result handler is private in BarcodeView, so reflection is the only way to post a
        // result as the decoder would.
        Field f = BarcodeView.class.getDeclaredField("resultHandler");
        f.setAccessible(true);
        Handler handler = (Handler) f.get(view);
        // The result carries only the text and the QR format, with no raw bytes or points.
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        // The handler runs on the main looper, so idling it runs the scanner's result code before
        // the method returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedClassroomCodeSwitchesClassAndConnects() throws Exception {
        console("C7");
        Classroom.startService(YKStudent.ClassConfig.PUBLIC_CLASS_ID, false);
        MainActivity main = Pages.launcher().get();
        // The scan button on the main screen starts the scanner activity, and the test builds that
        // activity from the same intent.
        main.findViewById(com.rentevio.smartclass.stuapp.R.id.scanQR).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(QRCodeScannerActivity.class.getName(), intent.getComponent().getClassName());
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, intent).create().get();

        scan(scanner, String.format(ROOM, "C7", "\"host\":\"127.0.0.1\""));
        // Reading a valid classroom code finishes the scanner and switches the student to the
        // code's class.
        assertTrue(scanner.isFinishing());
        assertEquals("C7", YKStudent.getInstance().getClassId());
        Classroom.idleUntil(() -> YKStudent.getInstance().isConnected());
    }

    @Test
    public void classroomCodeOfAnotherClassIsRefusedAndAHostListFindsTheConsole() throws Exception {
        console("A");
        Classroom.startService("A", false);
        YKStudent student = YKStudent.getInstance();
        // decodeQRcode returns true because the code was recognised, even though the class
        // mismatch refuses it and shows a toast.
        assertTrue(student.decodeQRcode(String.format(ROOM, "B", "\"host\":\"127.0.0.1\"")));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.student__class_info_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(student.isConnected());

        // Nothing answers on 127.0.0.2; the console answers on 127.0.0.1.
        assertTrue(student.decodeQRcode(String.format(ROOM, "A", "\"hosts\":[\"127.0.0.2\",\"127.0.0.1\"]")));
        Classroom.idleUntil(student::isConnected);
        // Hosts are tried in list order, and the first one that answers becomes the server
        // address.
        assertEquals("127.0.0.1", student.getServerIp());
        assertEquals("A", student.getClassId());
    }

    @Test
    public void connectCodeConnectsBadJsonShowsTheErrorAndOtherCodesAreIgnored() throws Exception {
        console(Console.PUBLIC_CLASS_ID);
        Classroom.startService(YKStudent.ClassConfig.PUBLIC_CLASS_ID, false);
        YKStudent student = YKStudent.getInstance();
        // A truncated classroom code still counts as handled: it returns true and shows the scan
        // error toast.
        assertTrue(student.decodeQRcode("{\"action\":\"smartclass_classroom_infomation\",\"data\":"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.student__saoyisao_error), ShadowToast.getTextOfLatestToast());

        // A plain URL and a connect code with an http address both return false and show no toast,
        // so the count stays at one.
        assertFalse(student.decodeQRcode("https://example.com/connect"));
        assertFalse(student.decodeQRcode("{\"action\":\"connect\",\"data\":\"http://127.0.0.1\"}"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(student.isConnected());

        // A connect code with a tcp address is accepted and connects to the console.
        assertTrue(student.decodeQRcode("{\"action\":\"connect\",\"data\":\"tcp://127.0.0.1\"}"));
        Classroom.idleUntil(student::isConnected);
    }
}
