/*
 * Holds the requested transport mode and port, read from a Bundle where a missing bundle or
 * missing "port" key gives 8080. It also decides whether another configuration already meets this
 * request.
 */
package com.prilarex.cards.app.jettyandroid;

import android.os.Bundle;

import com.prilarex.cards.app.jettyandroid.JettyService.P2PRequest;

class ServerConfiguration {
    final P2PRequest p2pRequested;
    final int port;

    ServerConfiguration(Bundle config) {
        if (config == null) {
            config = new Bundle();
        }
        p2pRequested = JettyService.isP2p(config);
        port = config.getInt("port", 8080);
    }
    
    /**
     * Turns DONT_CARE into LOOPBACK_ONLY so a running configuration has a concrete mode; the port
     * is copied unchanged.
     */
    private ServerConfiguration(ServerConfiguration config) {
        if (config.p2pRequested == P2PRequest.DONT_CARE) {
            p2pRequested = P2PRequest.LOOPBACK_ONLY;
        } else {
            p2pRequested = config.p2pRequested;
        }
        port = config.port;
    }
    
    static ServerConfiguration runningConfig(ServerConfiguration requested) {
        return new ServerConfiguration(requested);
    }
    
    /**
     * Needs the same port, and a P2P request also needs otherConfig to be P2P. Example: P2P:8080
     * fails against LOOPBACK_ONLY:8080, while DONT_CARE:8080 passes against either; null or port
     * 9090 gives false.
     */
    boolean satisfiedBy(ServerConfiguration otherConfig) {
        boolean satisfied = false;
        if (otherConfig != null && otherConfig.port == port) {
            if (p2pRequested == P2PRequest.P2P) {
                satisfied = otherConfig.p2pRequested == P2PRequest.P2P;
            } else {
                // a non-P2P request is satisfied by any config on the same port.
                satisfied = true;
            }
        }
        return satisfied;
    }
}
