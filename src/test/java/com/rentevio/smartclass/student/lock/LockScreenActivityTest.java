/*
 * Checks that the teacher's lock command starts LockScreenActivity showing the current time and
 * weekday, and that destroying the page clears the app's lock state. shown builds the expected
 * text with an English weekday name. The test reads the clock before and after creating the page,
 * so crossing a minute boundary during setup still passes.
 */
package com.rentevio.smartclass.student.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.smartclass.student.R;

import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {

    /** "H:mm weekday" as the lock screen should show it at that time. */
    private static String shown(LocalDateTime t) {
        // The hour is unpadded and the minute is padded to two digits, so 9:05 on a Monday gives
        // "9:05 Monday". Locale.ROOT keeps the digits plain.
        return String.format(Locale.ROOT, "%d:%02d %s", t.getHour(), t.getMinute(),
                t.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
    }

    @Test
    public void teachersLockShowsTimeAndWeekDay() throws Exception {
        try (Classroom room = Classroom.start()) {
            room.console.command("lock");
            // Pages.next yields the intent the command started; it is checked, then used to build
            // the page.
            Intent intent = Pages.next();
            assertEquals(LockScreenActivity.class.getName(), intent.getComponent().getClassName());

            LocalDateTime before = LocalDateTime.now();
            ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class, intent).setup();
            LockScreenActivity page = controller.get();
            LocalDateTime after = LocalDateTime.now();

            String time = ((TextView) page.findViewById(R.id.time)).getText().toString();
            String date = ((TextView) page.findViewById(R.id.date)).getText().toString();
            // Only the last space-separated word of the date view is kept and appended to the
            // time. For "... Monday" after "9:05", this gives "9:05 Monday".
            String seen = time + " " + date.substring(date.lastIndexOf(' ') + 1);
            // The seen text is the failure message, and either clock reading counts as a match.
            assertTrue(seen, seen.equals(shown(before)) || seen.equals(shown(after)));
            // The page goes, and with it the app's lock state.
            controller.pause().stop().destroy();
            assertFalse(YKStudent.getEvent().isLockScreen());
        }
    }
}
