/*
 * Checks the device control binding. The shutdown command should reach the service as a single
 * command. An unbound client should stop reporting itself as available.
 */
package com.rentevio.smartclass.stuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.smartclass.student.utils.HatControlClient;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    @After
    public void tearDown() {
        // Clears the singleton listener that launchApp set, so it does not reach later tests.
        YKStudent.getInstance().setEventListener(null);
    }

    @Test
    public void teacherShutsTheDeviceDown() throws Exception {
        DeviceControl device = DeviceControl.install();
        DeviceControl.launchApp();
        try (Classroom room = Classroom.start()) {
            room.console.command("shutdown");
            // Shutdown sends exactly one command, with no extras.
            assertEquals(List.of("3004"), device.await(1));
        }
    }

    @Test
    public void unboundClientIsNoLongerAvailable() {
        DeviceControl.install();
        HatControlClient client = new HatControlClient(null);
        client.bindService(RuntimeEnvironment.getApplication());
        // Binding completes through the looper, so the test waits for availability before
        // unbinding.
        Classroom.idleUntil(client::isAvailable);
        client.unbindService(RuntimeEnvironment.getApplication());
        // Unbinding takes effect at once, with no idling in between.
        assertFalse(client.isAvailable());
    }
}
