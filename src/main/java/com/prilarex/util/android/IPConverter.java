/*
 * Converts an int IPv4 address whose lowest byte holds the first octet into an InetAddress.
 */
package com.prilarex.util.android;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPConverter {
    public static InetAddress toInetAddress(final int ipAddress) {
        try {
            final byte[] addressBytes = new byte[] {
                    (byte)(0xFF & ipAddress),
                    (byte)((0xFF00 & ipAddress) >> 8),
                    (byte)((0xFF0000 & ipAddress) >> 16),
                    (byte)((0xFF000000 & ipAddress) >> 24)};
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // This should not happen, since we're converting from an integer IP address
            throw new RuntimeException(e);
        }
    }
}
