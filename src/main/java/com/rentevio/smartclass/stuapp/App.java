/*
 * Keeps a weak reference to the running Application so the static getWorkingDirectory can reach
 * it, and sets up RegisterManager and Reg when the process starts.
 */
package com.rentevio.smartclass.stuapp;

import android.app.Application;

import com.rentevio.reg.Reg;
import com.rentevio.smartclass.RegisterManager;

import java.io.File;
import java.lang.ref.WeakReference;

public class App extends Application {
    private static WeakReference<App> weakApp;

    /**
     * Must not be called before onCreate has run, because weakApp is still null until then.
     */
    static File getWorkingDirectory() {
        return User.getWorkingDirectory(weakApp.get());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        weakApp = new WeakReference<>(this);
        RegisterManager.getInstance(this);
        Reg.init(this,"M5000");
    }
}
