// Stand-in for AndroidNetworkTools (com.stealthcopter.networktools), written from its call sites in student/utils/ServerTest.
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Pings an address a number of times on a background thread, through
 * {@link InetAddress#isReachable(int)} (ICMP echo where allowed, otherwise a TCP probe of port 7).
 * <p>
 * Usage: {@code Ping.onAddress(host).setTimeOutMillis(ms).setTimes(n).doPing(listener)}.
 */
public class Ping {
    private static final int DELAY_BETWEEN_PINGS_MILLIS = 1000;

    private final String address;
    private int timeOutMillis = 1000;
    private int times = 1;

    private Ping(String address) {
        this.address = address;
    }

    /**
     * The host name or IP address to ping; it is resolved when the pings start.
     */
    public static Ping onAddress(String address) {
        return new Ping(address);
    }

    public Ping setTimeOutMillis(int timeOutMillis) {
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    /**
     * How many pings are sent, one a second.
     */
    public Ping setTimes(int times) {
        this.times = times;
        return this;
    }

    /**
     * Starts pinging on a new thread. The listener is called on that thread: once per ping, then
     * once when done, or once with the error when the address cannot be resolved.
     */
    public Ping doPing(final PingListener listener) {
        new Thread(() -> {
            final InetAddress ia;
            try {
                ia = InetAddress.getByName(address);
            } catch (UnknownHostException e) {
                listener.onError(e);
                return;
            }

            for (int i = 0; i < times; i++) {
                listener.onResult(pingOnce(ia));
                if (i < times - 1) {
                    try {
                        Thread.sleep(DELAY_BETWEEN_PINGS_MILLIS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            listener.onFinished(new PingStats());
        }, "Ping " + address).start();
        return this;
    }

    private PingResult pingOnce(InetAddress ia) {
        final PingResult result = new PingResult(ia);
        final long start = System.nanoTime();
        try {
            result.isReachable = ia.isReachable(timeOutMillis);
            if (!result.isReachable) {
                result.error = "Timed Out";
            }
        } catch (IOException e) {
            result.isReachable = false;
            result.error = "IOException: " + e.getMessage();
        }
        result.timeTaken = (System.nanoTime() - start) / 1e6f;
        return result;
    }

    public interface PingListener {
        void onResult(PingResult pingResult);

        void onFinished(PingStats pingStats);

        void onError(Exception e);
    }
}
