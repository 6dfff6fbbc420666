// Stands in for the teacher-side controller program's facade (the real controller SDK is not available).
package com.rentevio.smartclass.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rentevio.ik.compat.YK;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one TCP connection to a console's controller port ({@link #getEcServerPort()}). Every
 * callback runs on the main thread.
 */
public final class YKController {
    private static final String TAG = "YKController";
    private static final int EC_SERVER_PORT = 39129;
    private static final int CONNECT_TIMEOUT = 5000;
    // Passed to onInterceptSearchServer: the controller looks for a classroom console.
    private static final int SERVER_TYPE_CLASSROOM = 0;

    private static final YKController INSTANCE = new YKController();

    public interface ClientStateListener {
        void onClientConnected(String host);

        void onClientDisconnected(String host);
    }

    public interface OnEventListener {
        /**
         * The connection was lost and the controller is about to search for a console.
         *
         * @return true if the listener takes care of it
         */
        boolean onInterceptSearchServer(Context context, int serverType);

        /**
         * A photo taken on the controller is about to be sent.
         *
         * @return true if the listener takes care of it
         */
        boolean onInterceptTakePhotoData(Uri uri);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ClientStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile OnEventListener eventListener;
    private Context context;
    private boolean serviceActivated;
    private Socket socket;
    // Counts connect and disconnect calls, so a connection thread knows when it is outdated.
    private int generation;

    private YKController() {
    }

    public static YKController getInstance() {
        return INSTANCE;
    }

    /**
     * The console port the controller connects to.
     */
    public static int getEcServerPort() {
        return EC_SERVER_PORT;
    }

    public synchronized void startService(Context context, File workingDirectory, boolean discoveryService) {
        this.context = context.getApplicationContext();
        serviceActivated = true;
    }

    public synchronized void stopService(Context context) {
        disconnect();
        serviceActivated = false;
    }

    public synchronized boolean isServiceActivated() {
        return serviceActivated;
    }

    public void addClientStateListener(ClientStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeClientStateListener(ClientStateListener listener) {
        listeners.remove(listener);
    }

    public void setEventListener(OnEventListener listener) {
        eventListener = listener;
    }

    /**
     * Drops the current connection, then tries the hosts in order on a background thread.
     */
    public void connect(String... hosts) {
        int g;
        synchronized (this) {
            close(socket);
            socket = null;
            g = ++generation;
        }
        new Thread(() -> run(g, hosts), TAG).start();
    }

    public synchronized void disconnect() {
        generation++;
        close(socket);
        socket = null;
    }

    /**
     * @param g the connect call this runs for; a later connect or disconnect ends it
     */
    private void run(int g, String[] hosts) {
        IOException error = new IOException("No host");
        for (String host : hosts) {
            Socket s = new Socket();
            synchronized (this) {
                if (g != generation) {
                    return;
                }
                socket = s;
            }
            try {
                s.connect(new InetSocketAddress(host, EC_SERVER_PORT), CONNECT_TIMEOUT);
            } catch (IOException e) {
                Log.w(TAG, "cannot connect to " + host + ":" + EC_SERVER_PORT, e);
                error = e;
                continue;
            }
            hold(g, s, host);
            return;
        }
        synchronized (this) {
            if (g != generation) {
                return;
            }
            socket = null;
        }
        IOException e = error;
        mainHandler.post(() -> YK.dispatchClientException(e));
    }

    private void hold(int g, Socket s, String host) {
        mainHandler.post(() -> {
            for (ClientStateListener l : listeners) {
                l.onClientConnected(host);
            }
        });
        // The stand-in exchanges no messages: it only holds the connection until either side
        // closes it.
        try (InputStream in = s.getInputStream()) {
            byte[] buf = new byte[1024];
            while (in.read(buf) != -1) {
                // discard
            }
        } catch (IOException e) {
            Log.i(TAG, "connection to " + host + " ended: " + e);
        }
        close(s);
        boolean lost;
        synchronized (this) {
            lost = g == generation;
            if (lost) {
                socket = null;
            }
        }
        mainHandler.post(() -> {
            for (ClientStateListener l : listeners) {
                l.onClientDisconnected(host);
            }
            // Only a connection the console dropped makes the controller search again.
            OnEventListener l = eventListener;
            if (lost && l != null) {
                l.onInterceptSearchServer(context, SERVER_TYPE_CLASSROOM);
            }
        });
    }

    private static void close(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.w(TAG, "close", e);
            }
        }
    }
}
