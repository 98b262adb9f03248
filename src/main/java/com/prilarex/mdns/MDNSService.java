/*
 * Read-only view of an mDNS service's address, full name, port and properties.
 */
package com.prilarex.mdns;

import java.net.InetAddress;
import java.util.Map;

public interface MDNSService {
    InetAddress getAddress();

    String getFQServiceName();

    int getPort();

    Map<String, String> getProperties();
}
