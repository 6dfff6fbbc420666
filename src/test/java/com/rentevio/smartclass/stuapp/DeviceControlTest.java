package com.rentevio.smartclass.stuapp;

import static org.junit.Assert.assertEquals;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.student.YKStudent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    @After
    public void tearDown() {
        YKStudent.getInstance().setEventListener(null);
    }

    @Test
    public void teacherShutsTheDeviceDown() throws Exception {
        DeviceControl device = DeviceControl.install();
        DeviceControl.launchApp();
        try (Classroom room = Classroom.start()) {
            room.console.command("shutdown");
            assertEquals(List.of("3004"), device.await(1));
        }
    }
}
