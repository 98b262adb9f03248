/*
 * Receives notices that an mDNS service was added, removed or resolved.
 */
package com.prilarex.mdns;

public interface MDNSServiceListener {
    void onServiceAdded(MDNSService service);
    void onServiceRemoved(MDNSService service);
    void onServiceResolved(MDNSService service);
}
