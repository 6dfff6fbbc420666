/*
 * Drives the student's Miracast receive path against a Classroom whose console takes text
 * commands, checking the live page, the decoder that LivePlayers records, and the begin and end
 * callbacks. Each test gets a new LivePlayers, which registers a recording H.264 decoder, and
 * counts listener callbacks in two atomic counters. setUp hooks those counters into the shared
 * YKStudent instance. The first test covers a plain cast and its stop; the second covers the
 * floating media button that leaves and re-enters a cast.
 */
package com.rentevio.smartclass.student.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.widget.TextView;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.YKStudent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MiracastLiveTest {
    /**
     * Recreated in setUp, so the decoded frames and the surfaces lists start empty in each test.
     */
    private LivePlayers players;
    /**
     * Atomic, so increments made by the callbacks on any thread are seen by the assertions.
     */
    private final AtomicInteger begins = new AtomicInteger();
    private final AtomicInteger ends = new AtomicInteger();

    @Before
    public void setUp() {
        players = new LivePlayers();
        ShadowSettings.setCanDrawOverlays(true);
        YKStudent.getInstance().setEventListener(new YKStudent.BaseEventHandler() {
            @Override
            public void onRecvMiracastBegin() {
                begins.incrementAndGet();
            }

            @Override
            public void onRecvMiracastEnd() {
                ends.incrementAndGet();
            }
        });
    }

    @After
    public void tearDown() {
        // YKStudent is a singleton, so the listener and the tools flag are reset here; otherwise
        // one test's counters and setting would carry into the next.
        YKStudent.getInstance().setEventListener(null);
        YKStudent.getInstance().setMiracastToolsEnabled(false);
    }

    @Test
    public void castShowsTheSourceAndPlaysUntilStoppedOnce() throws Exception {
        try (Classroom room = Classroom.start()) {
            room.console.command("miracast start Alice");
            ActivityController<MiracastLiveActivity> c = Pages.open(MiracastLiveActivity.class);
            assertEquals(1, begins.get());
            TextView description = c.get().findViewById(R.id.description);
            assertEquals("Alice is sharing the screen", description.getText().toString());
            // With the tools off, no floating button appears during the cast.
            assertNull(LivePlayers.mediaButton());

            // Frames are awaited only after the surface is handed over, and the first configured
            // decoder must render into exactly that SurfaceTexture.
            SurfaceTexture texture = LivePlayers.showSurface(c.get());
            Classroom.idleUntil(() -> players.decoded.size() >= 6);
            assertSame(texture, shadowOf(players.surfaces.get(0)).getSurfaceTexture());
            // The stream configuration first: SPS, then PPS.
            assertEquals(0x67, players.decoded.get(0)[4]);
            assertEquals(0x68, players.decoded.get(1)[4]);

            room.console.command("miracast stop");
            Pages.closed(c);
            // Stopping the console afterwards disconnects the student, but it must not fire a
            // second end callback.
            assertEquals(1, ends.get());
            room.console.stop();
            Classroom.idleUntil(() -> !YKStudent.getInstance().isConnected());
            assertEquals(1, ends.get());
        }
    }

    @Test
    public void toolsLeaveAndReenterTheCastUntilOffline() throws Exception {
        // With the tools on, the cast shows a floating media button whose clicks leave the page
        // and then reopen it.
        YKStudent.getInstance().setMiracastToolsEnabled(true);
        try (Classroom room = Classroom.start()) {
            room.console.command("miracast start Alice");
            ActivityController<MiracastLiveActivity> c = Pages.open(MiracastLiveActivity.class);
            LivePlayers.showSurface(c.get());
            // Waits for both the button and a first frame, so the click happens while the cast is
            // playing.
            Classroom.idleUntil(() -> LivePlayers.mediaButton() != null && players.decoded.size() > 0);

            LivePlayers.mediaButton().performClick();
            Pages.closed(c);
            // Leaving the page does not end the cast: the event state still reports it as active.
            assertTrue(YKStudent.getEvent().isRecvMiracastActivated());

            LivePlayers.mediaButton().performClick();
            ActivityController<MiracastLiveActivity> again = Pages.open(MiracastLiveActivity.class);
            // The reopened page gets the source name back through its intent.
            assertEquals("Alice", again.getIntent().getStringExtra(MiracastLiveActivity.SOURCE_NAME));
            LivePlayers.showSurface(again.get());
            // A second configured decoder shows that the reopened page decodes into its own new
            // surface.
            Classroom.idleUntil(() -> players.surfaces.size() == 2);

            room.console.stop();
            Pages.closed(again);
            assertNull(LivePlayers.mediaButton());
            // Leaving and re-entering fired no end; only going offline fired one.
            assertEquals(1, ends.get());
        }
    }
}
