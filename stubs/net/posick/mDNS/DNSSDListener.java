// Replaces mdnsjava (net.posick.mDNS), written here because that library is not served: only the
// members the app calls, with the work handed on to jmdns.
package net.posick.mDNS;

import org.xbill.DNS.Message;

/**
 * Hears what a Browse finds; id is that Browse. jmdns does not hand on the DNS messages it reads,
 * so receiveMessage is never called.
 */
public interface DNSSDListener {
    /**
     * Called once the instance is resolved (address, port and text known), and again when it
     * changes.
     */
    void serviceDiscovered(Object id, ServiceInstance service);

    /**
     * The instance carries the name only.
     */
    void serviceRemoved(Object id, ServiceInstance service);

    void receiveMessage(Object id, Message message);

    void handleException(Object id, Exception e);
}
