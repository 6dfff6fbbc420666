/*
 * Tests the lock command end to end. The test registers a launchable companion package and
 * installs the device control service. It launches the app and starts a classroom with the lock,
 * show and demonstration handlers. It then follows lock and unlock through the lock page and the
 * commands the device receives. It ends with the disconnect, which moves the companion to the
 * background.
 */
package com.rentevio.smartclass.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.show.ShowEventHandler;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.smartclass.stuapp.DeviceControl;
import com.rentevio.smartclass.visitor.DemonstrateEventHandler;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    /**
     * The companion's launcher activity; going online should start it.
     */
    private static final ComponentName COMPANION = new ComponentName("com.szhr.rjw.closeboll", "com.szhr.rjw.closeboll.MainActivity");

    @After
    public void tearDown() {
        // launchApp sets a listener on the YKStudent singleton, which outlives the test, so it is
        // cleared here.
        YKStudent.getInstance().setEventListener(null);
    }

    @Test
    public void teacherLocksAndUnlocksTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo companion = new PackageInfo();
        companion.packageName = COMPANION.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(companion);
        // A package, an activity and a MAIN/LAUNCHER filter together let the companion resolve as
        // a launchable app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(COMPANION);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(COMPANION, launcher);
        // With activity checking on, starting an activity that does not resolve fails, so the
        // companion must be registered first.
        shadowOf(app).checkActivities(true);
        // The control service is installed before the app launches and the classroom starts, so
        // the binding finds it.
        DeviceControl device = DeviceControl.install();
        DeviceControl.launchApp();
        try (Classroom room = Classroom.start(new LockEventHandler(), new ShowEventHandler(), new DemonstrateEventHandler())) {
            // Online starts the companion app.
            assertEquals(COMPANION, Pages.next().getComponent());

            room.console.command("lock");
            ActivityController<LockScreenActivity> lock = Pages.open(LockScreenActivity.class);
            assertTrue(YKStudent.getEvent().isLockScreen());
            // The device locks home and power while the lock screen shows.
            assertEquals(Arrays.asList("3002 extra.hide.home.button=true", "3016 extra.power.button.click.enable=false", "3006"),
                    device.await(3));
            // Back and volume-down are both swallowed, and the page must still be open afterwards.
            lock.get().onBackPressed();
            assertTrue(lock.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
            assertFalse(lock.get().isFinishing());

            room.console.command("unlock");
            Pages.closed(lock);
            assertFalse(YKStudent.getEvent().isLockScreen());
            // Unlocking reverses the two settings and sends no third command.
            assertEquals(Arrays.asList("3002 extra.hide.home.button=false", "3016 extra.power.button.click.enable=true"),
                    device.await(2));

            // Offline stops the companion app.
            YKStudent.getInstance().disconnect();
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            // The shadow ActivityManager keeps the package last sent to the background, which is
            // how the companion's stop shows here.
            Classroom.idleUntil(() -> COMPANION.getPackageName().equals(shadowOf(am).getBackgroundPackage()));
        }
    }
}
