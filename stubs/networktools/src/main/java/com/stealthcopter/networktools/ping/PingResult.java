// Stand-in for AndroidNetworkTools (com.stealthcopter.networktools), written from its call sites in student/utils/ServerTest.
package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

/**
 * The outcome of one ping.
 */
public class PingResult {
    public final InetAddress ia;
    public boolean isReachable;
    /**
     * Why the ping got no answer; null when it did.
     */
    public String error = null;
    /**
     * Milliseconds the ping took.
     */
    public float timeTaken;

    public PingResult(InetAddress ia) {
        this.ia = ia;
    }

    @Override
    public String toString() {
        return "PingResult{" +
                "ia=" + ia +
                ", isReachable=" + isReachable +
                ", error='" + error + '\'' +
                ", timeTaken=" + timeTaken +
                '}';
    }
}
