/*
 * Robolectric tests of desktop live broadcasts driven by console "live" commands. The student
 * opens DesktopLiveActivity, decodes video onto a shown surface and plays sound, reconnects after
 * a dropped stream and closes on stop or when the console goes offline. setUp counts audio bytes
 * and broadcast begin and end events, which tests compare with expected totals, and tearDown
 * resets the static feature flags. The screenshot test installs two shadows that keep the
 * capture's surface and give images a pixel plane. It also builds a fake capture grant, so it can
 * follow the screenshot from the permission dialog to the saved JPEG.
 */
package com.rentevio.smartclass.student.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Handler;
import android.view.Surface;
import android.view.View;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.core.ScreenCaptureService;
import com.rentevio.smartclass.msg.MsgHDDesktopLive;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.ScreenshotActivity;
import com.rentevio.smartclass.student.YKStudent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DesktopLiveTest {
    /**
     * Made fresh for each test; its decoded and surfaces lists grow as frames are decoded and
     * players receive surfaces.
     */
    private LivePlayers players;
    /**
     * Total bytes written to any AudioTrack; a value above zero shows that sound played.
     */
    private final AtomicInteger audioBytes = new AtomicInteger();
    private final AtomicInteger begins = new AtomicInteger();
    private final AtomicInteger ends = new AtomicInteger();
    /**
     * The SurfaceTexture that openPlayer showed the player with, later compared with the surface
     * the decoder used.
     */
    private SurfaceTexture texture;

    @Before
    public void setUp() {
        players = new LivePlayers();
        // Lets the app pass the overlay permission check that the floating media button relies on.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes.addAndGet(data.length));
        YKStudent.getInstance().setEventListener(new YKStudent.BaseEventHandler() {
            @Override
            public void onRecvScreenBroadcastBegin() {
                begins.incrementAndGet();
            }

            @Override
            public void onRecvScreenBroadcastEnd() {
                ends.incrementAndGet();
            }
        });
    }

    @After
    public void tearDown() {
        YKStudent.getInstance().setEventListener(null);
        // These static flags would otherwise carry into later tests of the same sandbox.
        YKStudent.DesktopLiveDrawingEnabled = false;
        YKStudent.DesktopLiveScreenshotEnabled = false;
    }

    /** Takes the player the handler started and shows it with its surface. */
    private ActivityController<DesktopLiveActivity> openPlayer() {
        ActivityController<DesktopLiveActivity> c = Pages.open(DesktopLiveActivity.class);
        // Keeps the texture so a test can check that the decoder's surface wraps it.
        texture = LivePlayers.showSurface(c.get());
        return c;
    }

    @Test
    public void broadcastPlaysVideoAndSoundUntilClosedOnce() throws Exception {
        try (Classroom room = Classroom.start()) {
            room.console.command("live start");
            ActivityController<DesktopLiveActivity> c = openPlayer();
            // One begin event once the player is open, and no drawing page because the drawing
            // flag is off.
            assertEquals(1, begins.get());
            assertNull(c.get().findViewById(R.id.drawingFragment));

            // Waits for at least six decoded frames and some audio.
            Classroom.idleUntil(() -> players.decoded.size() >= 6 && audioBytes.get() > 0);
            // A single surface, made from the texture openPlayer showed.
            assertEquals(1, players.surfaces.size());
            assertSame(texture, shadowOf(players.surfaces.get(0)).getSurfaceTexture());

            room.console.command("live stop");
            Pages.closed(c);
            assertEquals(1, ends.get());
            // Stopping the broadcast also removes the floating media button.
            assertNull(LivePlayers.mediaButton());
            // Taking the console offline after the stop must not count a second end event.
            room.console.stop();
            Classroom.idleUntil(() -> !YKStudent.getInstance().isConnected());
            assertEquals(1, ends.get());
        }
    }

    @Test
    public void droppedStreamReconnectsAndOfflineCloses() throws Exception {
        try (Classroom room = Classroom.start()) {
            room.console.command("live start");
            ActivityController<DesktopLiveActivity> c = openPlayer();
            Classroom.idleUntil(() -> players.decoded.size() > 0);

            room.console.command("live drop");
            // The player connects again 3 s after the stream ended, with a new decoder.
            Classroom.advanceUntil(() -> players.surfaces.size() == 2);
            // The frame count before the reconnect, so the wait below needs frames from the new
            // decoder.
            int before = players.decoded.size();
            Classroom.idleUntil(() -> players.decoded.size() > before);
            // The player stays open through the reconnect.
            assertFalse(c.get().isFinishing());

            room.console.stop();
            // Going offline closes the player and counts a single end event.
            Pages.closed(c);
            assertEquals(1, ends.get());
        }
    }

    @Test
    public void hostListOpensTheReachableHost() throws Exception {
        try (Classroom room = Classroom.start()) {
            // 127.0.0.2 refuses: the console listens on 127.0.0.1 only.
            room.console.command("live start 127.0.0.2 127.0.0.1");
            ActivityController<DesktopLiveActivity> c = openPlayer();
            // The player was started with the host that accepted, not the first one listed.
            assertEquals("127.0.0.1", c.getIntent().getStringExtra(DesktopLiveActivity.ARG_HOST));
            Classroom.idleUntil(() -> players.decoded.size() > 0);
            assertEquals(1, begins.get());
            room.console.command("live stop");
            Pages.closed(c);
        }
    }

    @Test
    public void hostListClosedBeforeItsTestHitsOpensNothing() throws Exception {
        // ServerSocket(0) listens on a free port, so the host test could reach it.
        try (Classroom room = Classroom.start(); ServerSocket stream = new ServerSocket(0)) {
            DesktopLiveEventHandler handler = room.rc().findEventHandler(DesktopLiveEventHandler.class);
            MsgHDDesktopLive open = new MsgHDDesktopLive();
            // Action 1 asks to open the stream from the listed hosts; the default-built message
            // that follows closes it.
            open.action = 1;
            open.hosts = new String[]{"127.0.0.1"};
            open.port = stream.getLocalPort();
            // Handled on the main thread, the close comes before the host test can report its hit.
            handler.onHandleMessage(room.app, room.rc(), open);
            handler.onHandleMessage(room.app, room.rc(), new MsgHDDesktopLive());
            // Waits a full second of wall-clock time, so a late hit would have had time to start
            // the player.
            long end = System.currentTimeMillis() + 1000;
            Classroom.idleUntil(() -> System.currentTimeMillis() > end);
            // Nothing was started and no begin event was counted.
            assertNull(shadowOf(room.app).peekNextStartedActivity());
            assertEquals(0, begins.get());
        }
    }

    @Test
    public void decoderErrorShowsToast() throws Exception {
        // Set before the classroom starts, so the first decoder made already fails.
        players.broken = true;
        try (Classroom room = Classroom.start()) {
            room.console.command("live start");
            ActivityController<DesktopLiveActivity> c = openPlayer();
            String text = room.app.getString(R.string.student__toast_media_decoder_occur_errors);
            Classroom.idleUntil(() -> ShadowToast.showedToast(text));
            room.console.command("live stop");
            Pages.closed(c);
        }
    }

    @Test
    public void floatingButtonLeavesAndReentersThePlayer() throws Exception {
        try (Classroom room = Classroom.start()) {
            room.console.command("live start");
            ActivityController<DesktopLiveActivity> c = openPlayer();
            // Waits for both the floating button and decoded frames.
            Classroom.idleUntil(() -> LivePlayers.mediaButton() != null && players.decoded.size() > 0);

            // The first click leaves the player while the broadcast stays active.
            LivePlayers.mediaButton().performClick();
            Pages.closed(c);
            assertTrue(YKStudent.getEvent().isRecvScreenBroadcastActivated());

            // A second click opens the player again, and it gets a second surface.
            LivePlayers.mediaButton().performClick();
            ActivityController<DesktopLiveActivity> again = openPlayer();
            Classroom.idleUntil(() -> players.surfaces.size() == 2);

            room.console.command("live stop");
            Pages.closed(again);
            assertNull(LivePlayers.mediaButton());
            assertEquals(1, ends.get());
        }
    }

    /** What the system's capture dialog hands back once the user agrees. */
    private static Intent captureGrant() {
        // A Binder whose local interface is a dynamic proxy of IMediaProjection. The proxy answers
        // asBinder with that Binder, boolean methods with true, int methods with 0 and all other
        // methods with null.
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> r = method.getReturnType();
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    return r == boolean.class ? true : r == int.class ? 0 : null;
                });
        // Attaching under the interface's descriptor lets an AIDL asInterface call get the proxy
        // back from the Binder locally.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Intent data = new Intent();
        // The grant carries the Binder in the extra the system's projection manager reads.
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return data;
    }

    /** Keeps the surface the capture hands to the projection's virtual display (the "screen"): Robolectric keeps none. */
    @Implements(MediaProjection.class)
    public static class ShadowCapturedProjection {
        /**
         * Volatile because the capture thread writes it and the test thread polls it; the test
         * resets it to null first.
         */
        static volatile Surface screen;
        /** the capture's thread, where the display's events arrive */
        static volatile Handler handler;
        @RealObject
        private MediaProjection real;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Records the handler and surface, then runs the real method through the reflector so
            // the display is still made.
            ShadowCapturedProjection.handler = handler;
            screen = surface;
            return reflector(ProjectionReflector.class, real).createVirtualDisplay(name, width, height, dpi, flags,
                    surface, callback, handler);
        }
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                            Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }

    /**
     * Legacy graphics hands out images without pixel planes (a native call): this gives each image
     * one RGBA plane of its size, as the graphics stack does.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowPixelImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            // Reflects the hidden inner plane class, whose constructor takes the outer image, row
            // stride, pixel stride and buffer.
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> plane = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(planeClass, 1);
            int width = getWidth();
            // numPlanes and format are ignored and one plane is returned. The row stride is width
            // × 4 and the pixel stride is 4, and the direct buffer holds width × height × 4 bytes:
            // a 1080×1920 image gets 8,294,400 bytes.
            Array.set(planes, 0, plane.newInstance(image, width * 4, 4,
                    ByteBuffer.allocateDirect(width * getHeight() * 4)));
            return planes;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {ShadowCapturedProjection.class, ShadowPixelImage.class})
    public void screenshotButtonAsksForCaptureAndTakesOne() throws Exception {
        // Both flags on, so the drawing page and the screenshot button appear; screen is cleared
        // so the wait below sees this capture's surface.
        YKStudent.DesktopLiveDrawingEnabled = true;
        YKStudent.DesktopLiveScreenshotEnabled = true;
        ShadowCapturedProjection.screen = null;
        try (Classroom room = Classroom.start()) {
            room.console.command("live start");
            ActivityController<DesktopLiveActivity> c = openPlayer();
            assertNotNull(c.get().getSupportFragmentManager().findFragmentById(R.id.drawingFragment));
            View button = c.get().findViewById(R.id.screenshot);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();

            // The button starts ScreenshotActivity, which then asks for the capture grant.
            ActivityController<ScreenshotActivity> s = Pages.open(ScreenshotActivity.class);
            // The capture service runs in the foreground before the projection is asked for.
            Intent service = shadowOf(room.app).getNextStartedService();
            assertEquals(ScreenCaptureService.class.getName(), service.getComponent().getClassName());
            // Built by hand from the recorded intent, because Robolectric records started services
            // without running them.
            ScreenCaptureService foreground = Robolectric.buildService(ScreenCaptureService.class, service).create().get();
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, foreground.getForegroundServiceType());
            assertNotNull(shadowOf(foreground).getLastForegroundNotification());
            assertNull(room.rc().getMediaProjection());
            // The system's capture dialog, answered with the fake grant.
            Intent dialog = shadowOf(s.get()).getNextStartedActivityForResult().intent;
            shadowOf(s.get()).receiveResult(dialog, Activity.RESULT_OK, captureGrant());
            assertTrue(s.get().isFinishing());
            // The activity finished on the result, so it is taken the rest of the way to destroy.
            s.pause().stop().destroy();
            // The grant reached the remote control and the capture mirrors the screen with it.
            assertNotNull(room.rc().getMediaProjection());
            Classroom.idleUntil(() -> ShadowCapturedProjection.screen != null);
            // The button is hidden while the capture is running.
            assertEquals(View.INVISIBLE, button.getVisibility());

            // The screen draws a frame on the virtual display, once the capture waits for it.
            Surface screen = ShadowCapturedProjection.screen;
            // Posted to the capture's handler so the frame arrives on the thread where the
            // display's events are handled.
            ShadowCapturedProjection.handler.post(() -> {
                Canvas canvas = screen.lockCanvas(null);
                canvas.drawColor(Color.BLUE);
                screen.unlockCanvasAndPost(canvas);
            });
            String saved = room.app.getString(R.string.student__toast_screenshot_successful);
            Classroom.idleUntil(() -> ShadowToast.showedToast(saved));
            // The capture is saved as one non-empty JPEG in "Drawings" under the working
            // directory.
            File[] pictures = new File(Config.getWorkingDirectory(), "Drawings").listFiles();
            assertEquals(1, pictures.length);
            assertTrue(pictures[0].getName().endsWith(".jpg") && pictures[0].length() > 0);
            assertEquals(View.VISIBLE, button.getVisibility());
            // Since Android 14 a grant serves one capture: the projection and its service end.
            assertNull(room.rc().getMediaProjection());
            // The service stopped is the same component that was started for the capture.
            assertEquals(service.getComponent(), shadowOf(room.app).getNextStoppedService().getComponent());

            room.console.command("live stop");
            Pages.closed(c);
        }
    }
}
