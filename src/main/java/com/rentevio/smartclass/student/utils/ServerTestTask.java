/*
 * Tests one host and port on its own thread with a single TCP connect, using 5-second connect and
 * read timeouts. On success it calls the listener's onSuccuss once; on failure it pings the host
 * through ServerTest.ping. running is true from start() until run() ends, whether or not the
 * connect succeeded.
 */
package com.rentevio.smartclass.student.utils;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 服务器连通测试任务
 */
public class ServerTestTask extends Thread {
    private static final int DEFAULT_CONNECT_TIMEOUT = 5 * 1000;
    private static final int DEFAULT_SO_TIMEOUT = 5 * 1000;
    private AtomicBoolean running = new AtomicBoolean(false);
    private Listener listener;
    private String host;
    private int port;

    public ServerTestTask(String host, int port, Listener listener) {
        this.listener = listener;
        this.host = host;
        this.port = port;
    }

    /**
     * Becomes false only at the end of run(). It stays true while the connect is in progress,
     * which can last up to the 5-second timeout.
     */
    public synchronized boolean isRunning() {
        return running.get();
    }

    @Override
    public synchronized void start() {
        running.set(true);
        super.start();
    }

    /**
     * Works the same way as ScanTask.read: it stops when the buffer is full, the stream ends or
     * the timeout has passed, and returns the bytes gathered.
     */
    private static int read(InputStream in, byte[] buffer, long timeout) throws IOException {
        long startTime = SystemClock.uptimeMillis();
        int total;
        int n;
        for (total = 0; (SystemClock.uptimeMillis() - startTime) < timeout && total < buffer.length; total += n) {
            n = in.read(buffer, total, buffer.length - total);
            if (n == -1) {
                break;
            }
        }
        return total;
    }

    @Override
    public void run() {
        Socket s = null;
        boolean connected = false;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(host, port), DEFAULT_CONNECT_TIMEOUT);
            s.setSoTimeout(DEFAULT_SO_TIMEOUT);
            // Reached only when both connect and setSoTimeout succeed; any exception skips it, so
            // no report is made.
            connected = true;
        } catch (Exception e) {
            ServerTest.ping(this.host);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (Exception e2) {
                }
            }
            if (listener != null) {
                if (connected) {
                    Log.i("AcmeSoft", "发现有效服务 " + host);
                    listener.onSuccuss(host, port);
                }
                // Nulled after the first run, so the listener hears from this task at most once.
                listener = null;
            }
        }
        // Runs after finally, so it is cleared on both success and failure.
        running.set(false);
    }

    public interface Listener {
        void onSuccuss(String host, int port);
    }
}
