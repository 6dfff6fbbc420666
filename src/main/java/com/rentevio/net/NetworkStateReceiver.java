/*
 * Tracks this device's IPv4 address and tells a listener when it changes. Registering subscribes
 * to connectivity broadcasts and posts one check to the main thread. Each broadcast and that
 * posted check compare the current address with the last reported one, so the listener gets the
 * first value once and afterwards only real changes. The registered flag gates both registration
 * and the checks.
 */
package com.rentevio.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Objects;

/**
 * Reports changes of this device's IPv4 address on connectivity changes. The current address is
 * reported once after {@link #registerReceiver(Context)}.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface OnLocalIpChangedListener {
        /**
         * @param localIp the new address, or null without a network
         */
        void onLocalIpChanged(String localIp);
    }

    private OnLocalIpChangedListener listener;
    private boolean registered;
    /**
     * Kept apart from localIp so that the first check still reports a null address, which would
     * otherwise equal the initial null.
     */
    private boolean reported;
    private String localIp;

    public void setOnLocalIpChangedListener(OnLocalIpChangedListener listener) {
        this.listener = listener;
    }

    public void registerReceiver(Context context) {
        if (registered) {
            return;
        }
        registered = true;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Posted rather than called here, so the first report reaches the listener on the main
        // thread after this method returns.
        new Handler(Looper.getMainLooper()).post(this::update);
    }

    public void unregisterReceiver(Context context) {
        if (registered) {
            registered = false;
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        update();
    }

    private void update() {
        // A check posted before unregisterReceiver can still run later; this drops it.
        if (!registered) {
            return;
        }
        String ip = getLocalIpAddress();
        if (!reported || !Objects.equals(ip, localIp)) {
            reported = true;
            localIp = ip;
            if (listener != null) {
                listener.onLocalIpChanged(ip);
            }
        }
    }

    /**
     * @return the first IPv4 address of an active, non-loopback interface, or null
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped, and the first IPv4 address in
                // enumeration order wins.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // No interfaces.
        }
        return null;
    }
}
