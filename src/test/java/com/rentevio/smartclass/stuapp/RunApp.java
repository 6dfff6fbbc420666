package com.rentevio.smartclass.stuapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rentevio.smartclass.RegisterManager;
import com.rentevio.stub.licence.LicenceServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test (surefire's default includes skip it, and it asserts nothing): runs the app under
 * Robolectric as Android starts it, the Application ({@link App}) first, then the launcher
 * activity from the manifest, and keeps it running. Every screen that comes up is written to
 * {@code run.out} as a PNG (and a .txt of its texts).
 * <pre>
 * mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Drun.seconds=120
 * </pre>
 * Properties: {@code run.seconds} (default 60; it also stops when the file {@code run.out/stop}
 * appears or the launcher closes), {@code run.out} (default target/run), {@code run.code} (a
 * licence code typed into the register screen once it is up). The licence stand-in is started
 * and the app pointed at it, unless {@code com.rentevio.reg.LICENCE_SERVER} names another server.
 * The app uses the default classroom ports, so a console started in another terminal is reachable.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private final File out = new File(System.getProperty("run.out", "target/run"));
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private int shots;

    @Test
    public void run() throws Exception {
        File stop = new File(out, "stop");
        out.mkdirs();
        stop.delete();
        HttpServer licence = null;
        if (System.getProperty(RegisterManager.SERVER_PROPERTY) == null) {
            licence = LicenceServer.start(0);
            System.setProperty(RegisterManager.SERVER_PROPERTY, "http://127.0.0.1:" + licence.getAddress().getPort() + "/register");
        }
        log("licence server " + System.getProperty(RegisterManager.SERVER_PROPERTY) + "; screens go to " + out.getAbsolutePath());
        try {
            Application app = RuntimeEnvironment.getApplication();
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("run.seconds", "60"));
            String code = System.getProperty("run.code");
            String toast = null;
            while (System.currentTimeMillis() < end && !stop.exists() && !screens.isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    open(next);
                }
                Activity top = screens.get(screens.size() - 1).get();
                if (top.isFinishing()) {
                    screens.remove(screens.size() - 1).pause().stop().destroy();
                    if (!screens.isEmpty()) {
                        screens.get(screens.size() - 1).restart().resume();
                        shoot(screens.get(screens.size() - 1).get());
                    }
                    continue;
                }
                EditText field = top.findViewById(R.id.editText);
                if (code != null && field != null) {
                    log("typing the licence code " + code);
                    field.setText(code);
                    top.findViewById(R.id.login).performClick();
                    code = null;
                }
                String latest = ShadowToast.getTextOfLatestToast();
                if (latest != null && !Objects.equals(latest, toast)) {
                    toast = latest;
                    log("toast: " + toast);
                    shoot(top);
                }
                Thread.sleep(100);
            }
        } finally {
            for (int i = screens.size() - 1; i >= 0; i--) {
                screens.get(i).pause().stop().destroy();
            }
            if (licence != null) {
                licence.stop(0);
                System.clearProperty(RegisterManager.SERVER_PROPERTY);
            }
            log("stopped");
        }
    }

    /**
     * Starts the activity the intent names, if it is one of this app's; other intents (pages in
     * a browser, other apps) are only reported.
     */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws IOException {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls = null;
        try {
            cls = component != null ? (Class<? extends Activity>) Class.forName(component.getClassName()) : null;
        } catch (ClassNotFoundException e) {
            // another app's
        }
        if (cls == null) {
            log("not opened here: " + intent);
            return;
        }
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        log("opening " + cls.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        shoot(controller.get());
    }

    /**
     * Draws the activity's window into a bitmap and writes it as a PNG, with the texts on the
     * screen beside it.
     */
    private void shoot(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        String name = String.format("%02d-%s", ++shots, activity.getClass().getSimpleName());
        ImageIO.write(image, "png", new File(out, name + ".png"));
        try (PrintWriter text = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            texts(root, text);
        }
        boolean plain = true;
        for (int p : pixels) {
            plain &= p == pixels[0];
        }
        log("screen " + name + ".png " + w + "x" + h + (plain ? " (one plain colour: Robolectric's default graphics mode"
                + " draws no text or widgets; " + name + ".txt lists the texts)" : ""));
    }

    private static void texts(View view, PrintWriter text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            text.println(view.getClass().getSimpleName() + ": " + t + (hint != null && t.length() == 0 ? " [" + hint + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static void log(String s) {
        System.out.println("[RunApp] " + s);
    }
}
