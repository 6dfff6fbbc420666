package com.rentevio.smartclass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.core.RemoteControl;

import java.io.File;

/**
 * Starts and stops the classroom client (the remote control) and holds its directories.
 */
public final class Config {

    public enum ClientType {
        Custom
    }

    /**
     * Told when the remote control is ready (on the main thread, after {@link #init} returned)
     * and when it has stopped ({@link #uninit}).
     */
    public interface ServiceConnection {
        void onServiceConnected(IRemoteControl rc);

        /**
         * @param reason 0 when stopped by {@link #uninit}
         */
        void onServiceDisconnected(int reason);
    }

    private static volatile RemoteControl remoteControl;
    private static ServiceConnection serviceConnection;
    private static boolean serviceConnected;
    private static volatile File workingDirectory;

    private Config() {
    }

    /**
     * Starts the remote control, unless it is running. Call on the main thread.
     *
     * @param workingDirectory the client's files; null uses the app's files directory
     * @param type             the kind of client
     * @param connection       told when the remote control is ready
     */
    public static synchronized void init(Context ctx, File workingDirectory, ClientType type, ServiceConnection connection) {
        if (remoteControl != null) {
            return;
        }
        Context app = ctx.getApplicationContext();
        Config.workingDirectory = workingDirectory != null ? workingDirectory : app.getFilesDir();
        getTempDirectory();
        final RemoteControl rc = new RemoteControl(app);
        remoteControl = rc;
        serviceConnection = connection;
        serviceConnected = false;
        // Like a bound service, the connection is reported after init has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            ServiceConnection conn;
            synchronized (Config.class) {
                if (remoteControl != rc) {
                    return;
                }
                serviceConnected = true;
                conn = serviceConnection;
            }
            if (conn != null) {
                conn.onServiceConnected(rc);
            }
        });
    }

    /**
     * Stops the remote control: disconnects, tears the event handlers down and reports
     * {@link ServiceConnection#onServiceDisconnected(int)}. Call on the main thread.
     *
     * @param clearServerHistory also forget the consoles joined before
     */
    public static void uninit(Context ctx, boolean clearServerHistory) {
        RemoteControl rc;
        ServiceConnection conn;
        synchronized (Config.class) {
            rc = remoteControl;
            if (rc == null) {
                return;
            }
            remoteControl = null;
            conn = serviceConnected ? serviceConnection : null;
            serviceConnection = null;
            serviceConnected = false;
        }
        if (clearServerHistory) {
            rc.clearServerAddressHistory();
        }
        rc.release();
        if (conn != null) {
            conn.onServiceDisconnected(0);
        }
    }

    /**
     * @return the running remote control, or null
     */
    public static IRemoteControl getRemoteControl() {
        return remoteControl;
    }

    /**
     * @return the directory given to {@link #init} (kept after uninit), or null before
     */
    public static File getWorkingDirectory() {
        return workingDirectory;
    }

    /**
     * @return ".temp" in the working directory, created if missing
     */
    public static File getTempDirectory() {
        File dir = new File(workingDirectory, ".temp");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }
}
