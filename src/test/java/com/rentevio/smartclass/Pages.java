package com.rentevio.smartclass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.rentevio.smartclass.stuapp.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Test support: the pages the app starts, brought up and taken down under Robolectric as Android
 * would do it.
 */
public final class Pages {
    private Pages() {
    }

    /** Waits for the next activity the app starts, and takes its intent. */
    public static Intent next() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Classroom.idleUntil(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    /** Waits for the app to start the page, and creates it. */
    public static <T extends Activity> ActivityController<T> open(Class<T> cls) {
        Intent intent = next();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Hands the page the next intent the app starts for it (a singleTop / CLEAR_TOP page). */
    public static Intent update(ActivityController<?> page) {
        Intent intent = next();
        assertEquals(page.get().getClass().getName(), intent.getComponent().getClassName());
        page.newIntent(intent);
        return intent;
    }

    /** Launches the app's main screen, for a user who has already answered the register screen's storage request. */
    public static ActivityController<MainActivity> launcher() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Waits for the page to finish itself, then destroys it. */
    public static void closed(ActivityController<?> page) {
        Classroom.idleUntil(() -> page.get().isFinishing());
        page.pause().stop().destroy();
    }
}
