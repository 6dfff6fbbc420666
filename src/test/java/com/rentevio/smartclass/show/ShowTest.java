/*
 * Checks the praise and criticism popups. The test sends review commands from the console and
 * waits for one view to appear in the shadow window manager. It reads the popup's title and text,
 * and lets the main clock run so the popup removes itself.
 */
package com.rentevio.smartclass.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.lock.LockEventHandler;
import com.rentevio.smartclass.visitor.DemonstrateEventHandler;
import com.sddkt.smartclass.student.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ShowTest {

    @Test
    public void teacherPraisesAndCriticises() throws Exception {
        try (Classroom room = Classroom.start(new LockEventHandler(), new ShowEventHandler(), new DemonstrateEventHandler())) {
            // The shadow window manager lists the views added to windows, which is where the popup
            // appears.
            ShadowWindowManagerImpl wm = Shadow.extract(room.app.getSystemService(Context.WINDOW_SERVICE));
            room.console.command("review praise Well done");
            Classroom.idleUntil(() -> wm.getViews().size() == 1);
            assertPopup(wm.getViews(), room.app.getString(R.string.student__show_positive), "Well done");
            // It goes away by itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(wm.getViews().isEmpty());

            room.console.command("review criticism Too loud");
            // The criticism popup is checked only after the first has gone, so index 0 is the new
            // one.
            Classroom.idleUntil(() -> wm.getViews().size() == 1);
            assertPopup(wm.getViews(), room.app.getString(R.string.student__show_negative), "Too loud");
        }
    }

    /**
     * The layout is assumed to hold the title TextView as its first child and the message in the
     * view with the info id.
     */
    private static void assertPopup(List<android.view.View> views, String title, String text) {
        ViewGroup popup = (ViewGroup) views.get(0);
        assertEquals(title, ((TextView) popup.getChildAt(0)).getText().toString());
        assertEquals(text, ((TextView) popup.findViewById(R.id.info)).getText().toString());
    }
}
