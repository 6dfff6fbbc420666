// Stand-in for AndroidNetworkTools (com.stealthcopter.networktools), written from its call sites in student/utils/ServerTest.
package com.stealthcopter.networktools.ping;

/**
 * Handed over when a series of pings is done; its one caller reads nothing from it.
 */
public class PingStats {
}
