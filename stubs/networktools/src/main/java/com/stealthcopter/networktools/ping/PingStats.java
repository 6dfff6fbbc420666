// Stand-in for AndroidNetworkTools (com.stealthcopter.networktools), written from its call sites in student/utils/ServerTest.
package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

/**
 * Totals of a series of pings. Times are in milliseconds, over the pings that got an answer;
 * they are 0 when none did.
 */
public class PingStats {
    private final InetAddress ia;
    private final long noPings;
    private final long packetsLost;
    private final float averageTimeTaken;
    private final float minTimeTaken;
    private final float maxTimeTaken;

    public PingStats(InetAddress ia, long noPings, long packetsLost, float totalTimeTaken, float minTimeTaken, float maxTimeTaken) {
        this.ia = ia;
        this.noPings = noPings;
        this.packetsLost = packetsLost;
        final long answered = noPings - packetsLost;
        this.averageTimeTaken = answered > 0 ? totalTimeTaken / answered : 0;
        this.minTimeTaken = Math.max(minTimeTaken, 0);
        this.maxTimeTaken = Math.max(maxTimeTaken, 0);
    }

    @Override
    public String toString() {
        return "PingStats{" +
                "ia=" + ia +
                ", noPings=" + noPings +
                ", packetsLost=" + packetsLost +
                ", averageTimeTaken=" + averageTimeTaken +
                ", minTimeTaken=" + minTimeTaken +
                ", maxTimeTaken=" + maxTimeTaken +
                '}';
    }
}
