// Replaces mdnsjava (net.posick.mDNS), written here because that library is not served: only the
// members the app calls, with the work handed on to jmdns.
package net.posick.mDNS;

import java.net.InetAddress;

/**
 * One interface for a MulticastDNSQuerier to bind to. jmdns picks the multicast group by the
 * interface address's family (224.0.0.251 for IPv4), so the group given here is only reported.
 */
public class BindInfo {
    private final InetAddress bindAddress;
    private final InetAddress multicastAddress;
    private final InetAddress interfaceAddress;

    public BindInfo(InetAddress bindAddress, InetAddress multicastAddress, InetAddress interfaceAddress) {
        this.bindAddress = bindAddress;
        this.multicastAddress = multicastAddress;
        this.interfaceAddress = interfaceAddress;
    }

    InetAddress getInterfaceAddress() {
        return interfaceAddress;
    }

    @Override
    public String toString() {
        return "BindInfo[bind=" + bindAddress + ", multicast=" + multicastAddress + ", interface=" + interfaceAddress + "]";
    }
}
