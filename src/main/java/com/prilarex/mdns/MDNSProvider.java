/*
 * Contract for an mDNS backend: register and unregister services, start and stop discovery, watch
 * service types through listeners and resolve instances by name.
 */
package com.prilarex.mdns;

import java.net.Inet4Address;
import java.util.Map;
import java.util.concurrent.Future;

public interface MDNSProvider {

    /**
     * Registration completes asynchronously; the future yields the registered service.
     */
    Future<? extends MDNSService> registerService(String instanceName, String appName, String protocol, String parentDomain, Inet4Address address, int port, Map<String, String> properties, String unqualifiedHostname);

    void unregisterService(MDNSService mdnsService);

    void startDiscovery();

    void stopDiscovery();

    void configure(Inet4Address address);

    void addListener(String typeName, MDNSServiceListener listener, Inet4Address address);

    void removeListener(MDNSServiceListener listener);

    void resolveService(String instanceName, String fqTypeName);

    /**
     * These defaults combine through ServiceNames.fqTypeName into "_http._tcp.local.".
     */
    public static final String DEFAULT_APP = "_http";
    public static final String DEFAULT_PROTOCOL = "_tcp";
    public static final String DEFAULT_PARENT_DOMAIN = "local.";
}
