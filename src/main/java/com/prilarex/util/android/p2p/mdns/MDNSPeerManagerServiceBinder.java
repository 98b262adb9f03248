/*
 * Client-facing API of the mDNS peer service: register and unregister advertised services through
 * handles, start and stop browsing, and ask for one service to be resolved.
 */
package com.prilarex.util.android.p2p.mdns;

import android.os.IBinder;

import com.prilarex.util.android.p2p.ServiceHandle;

import java.util.Map;

public interface MDNSPeerManagerServiceBinder extends IBinder {

    ServiceHandle registerService(String instanceName, String serviceType, Map<String, String> textRecords, int port);
    void unregisterService(ServiceHandle handle);

    void startServiceDiscovery(String appName, String protocol, String serviceDomain);
    void stopServiceDiscovery();

    void resolveService(String instanceName, String serviceType);
}
