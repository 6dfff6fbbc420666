package com.rentevio.smartclass;

import static org.junit.Assert.assertEquals;

import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.student.YKStudent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassroomTest {
    @Test
    public void studentRegistersAndHearsClassInfo() throws Exception {
        try (Classroom room = Classroom.start()) {
            MsgHDRegisterInfo reg = room.console.awaitMessage(MsgHDRegisterInfo.class, 5000);
            assertEquals("u1", reg.uniqueId);
            room.console.command("class Class 7");
            Classroom.idleUntil(() -> "Class 7".equals(YKStudent.getInstance().getClassName()));
        }
    }
}
