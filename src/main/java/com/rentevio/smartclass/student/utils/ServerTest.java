/*
 * Scans a list of addresses on its own thread for a host that accepts TCP connections on one port,
 * and reports each one found to a listener. The constructor copies the addresses and start()
 * raises the run flag before the thread begins. run() calls scanAll, which makes one ScanTask per
 * address and runs them in batches of 256 on a cached thread pool, waiting for each batch to
 * finish. Each task tries a connect, reports success through onFindServer, and pings the address
 * on failure. forceStop lowers the flag so that no further batch starts.
 */
package com.rentevio.smartclass.student.utils;

import android.os.SystemClock;
import android.util.Log;

import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerTest extends Thread {
    /**
     * Raised by start() and lowered only by forceStop. scanAll reads it before each batch, so a
     * stop takes effect only at a batch boundary.
     */
    private AtomicBoolean runing = new AtomicBoolean(false);
    private OnFindServerListener listener;
    private final List<String> ips = new ArrayList<>();
    private final int serverPort;

    public ServerTest(String[] ips, int serverPort) {
        this.ips.addAll(Arrays.asList(ips));
        this.serverPort = serverPort;
    }

    public void setOnFindServerListener(OnFindServerListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        runing.set(true);
        super.start();
    }

    /**
     * getAndSet makes only the first call after start() wait. Waiting covers the whole current
     * batch, so a listener callback, which runs inside that batch, must not call this with join
     * true. An interrupt during the wait is printed and swallowed.
     */
    public void forceStop(boolean join) {
        if (runing.getAndSet(false) && join) {
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        if (runing.get()) {
            scanAll(ips, serverPort, this::onFindServer);
        }
    }

    /**
     * Hands a found server to the listener set at that moment, one report at a time, so a listener
     * that detaches itself hears of no other server.
     */
    private synchronized void onFindServer(ServerInfo info) {
        if (listener != null) {
            listener.onFindServer(info);
        }
    }

    /**
     * invokeAll blocks until every task in a batch has returned, so batches never overlap. The
     * pool is shut down in finally even when the scan throws.
     */
    private void scanAll(List<String> ips, int serverPort, OnFindServerListener listener) {
        ExecutorService executor = null;
        try {
            long startTime = SystemClock.uptimeMillis();
            executor = Executors.newCachedThreadPool();
            final Collection<ScanTask> scanners = new ArrayList<ScanTask>(256);
            int size = ips.size();
            for (int i = 0; i < size; i++) {
                final String ip = ips.get(i);
                ScanTask scanTask = new ScanTask(ip, serverPort, listener);
                scanners.add(scanTask);
                // run the tasks in batches of 256, and the remainder at the end
                if ((i + 1) == size || (i & 0x0FF) == 0x0FF) {
                    if (runing.get()) {
                        // A copy is submitted so that clearing scanners for the next batch leaves
                        // the running batch's collection untouched.
                        executor.invokeAll(new ArrayList<ScanTask>(scanners));
                        scanners.clear();
                        System.gc();
                    } else {
                        break;
                    }
                }
            }
            // This clears the field list passed in, so the addresses are used up by one scan.
            ips.clear();
            scanners.clear();
            long ms = SystemClock.uptimeMillis() - startTime;
            int seconds = (int) (ms / 1000);
            Log.d(getClass().getSimpleName(), String.format("扫描完成,耗时%d秒!", seconds));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "扫描服务出错!");
            e.printStackTrace();
        } finally {
            if (executor != null) {
                executor.shutdown();
            }
        }
    }

    /**
     * Sends three pings with a 3-second timeout each and only logs each result at verbose level.
     * The finish and error callbacks do nothing.
     */
    static void ping(String ip) {
        Ping.onAddress(ip).setTimeOutMillis(3 * 1000).setTimes(3).doPing(new Ping.PingListener() {

            @Override
            public void onResult(PingResult pingResult) {
                Log.v("ping", pingResult != null ? pingResult.toString() : "null");
            }

            @Override
            public void onFinished(PingStats pingStats) {

            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    /**
     * call() always returns null, so a found server is reported only through the listener. Tasks
     * in one batch run at the same time on pool threads; ServerTest passes their reports on one at
     * a time.
     */
    private static final class ScanTask implements Callable<ServerInfo> {
        /**
         * Both limits are 3 seconds: one for the TCP handshake and one for blocking reads on the
         * socket.
         */
        private static final int DEFAULT_CONNECT_TIMEOUT = 3 * 1000;
        private static final int DEFAULT_SO_TIMEOUT = 3 * 1000;
        private ServerInfo info;
        /**
         * Nulled after the first call, so a task reports at most once.
         */
        private OnFindServerListener listener;

        ScanTask(String ip, int port, OnFindServerListener listener) {
            info = new ServerInfo(ip, port);
            this.listener = listener;
        }

        /**
         * Reads until the buffer is full, the stream ends or the timeout has passed. The clock is
         * checked only between reads, so one blocking read is bounded by the socket's read timeout
         * instead.
         */
        private int read(InputStream in, byte[] buffer, long timeout) throws IOException {
            long startTime = SystemClock.uptimeMillis();
            int total;
            int n;
            for (total = 0; (SystemClock.uptimeMillis() - startTime) < timeout && total < buffer.length; total += n) {
                n = in.read(buffer, total, buffer.length - total);
                // The break comes before total += n, so -1 is never added. For a 4-byte buffer
                // filled by reads of 3 and then 1, it returns 4.
                if (n == -1) {
                    break;
                }
            }
            return total;
        }

        @Override
        public ServerInfo call() {
            Socket s = null;
            boolean connected = false;
            try {
                s = new Socket();
                // A successful connect is the whole test; no data is sent or read before the
                // socket is closed in finally.
                s.connect(new InetSocketAddress(info.ip, info.port), DEFAULT_CONNECT_TIMEOUT);
                s.setSoTimeout(DEFAULT_SO_TIMEOUT);

                ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
                // Set only after both connect and setSoTimeout succeed, so any exception leaves it
                // false and nothing is reported.
                connected = true;
            } catch (Exception e) {
                e.printStackTrace();
                ping(info.ip);
            } finally {
                if (s != null) {
                    try {
                        s.close();
                    } catch (Exception e) {
                    }
                }
                if (listener != null) {
                    if (connected) {
                        listener.onFindServer(info);
                    }
                    // Cleared whether or not the connect succeeded.
                    listener = null;
                }
            }
            return null;
        }
    }

    /**
     * Instances are created only inside this class; callers receive them through the listener.
     */
    public static final class ServerInfo {
        private static final String DEFAULT_NAME = "unknown";
        public String name, ip;
        public int port;

        private ServerInfo(String ip, int port) {
            this(DEFAULT_NAME, ip, port);
        }

        private ServerInfo(String name, String ip, int port) {
            this.name = name;
            this.ip = ip;
            this.port = port;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Falls back to "unknown" when setName(null) has cleared the field.
         */
        public String getName() {
            return name == null ? DEFAULT_NAME : name;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ServerInfo) {
                ServerInfo other = (ServerInfo) o;
                return ip.equals(other.ip) && port == other.port;
            }
            return super.equals(o);
        }
    }

    public interface OnFindServerListener {
        void onFindServer(ServerInfo info);
    }
}
