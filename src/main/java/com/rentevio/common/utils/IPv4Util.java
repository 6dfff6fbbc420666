/*
 * Checks IPv4 text by splitting it on dots and testing each of exactly four parts.
 */
package com.rentevio.common.utils;

public final class IPv4Util {
    private IPv4Util() {
    }

    /**
     * True for a dotted-quad IPv4 address such as 192.168.1.10; false for null.
     */
    public static boolean isIPAddress(String address) {
        if (address == null) {
            return false;
        }
        // The limit of -1 keeps trailing empty parts, so "1.2.3.4." yields five parts and is
        // rejected.
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            // A part has at most three digits, so parsing cannot overflow; leading zeros pass,
            // with "010" read as 10.
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
