// Replaces mdnsjava (net.posick.mDNS), written here because that library is not served: only the
// members the app calls, with the work handed on to jmdns.
package net.posick.mDNS;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import javax.jmdns.JmDNS;

import org.xbill.DNS.Resolver;

/**
 * A Querier over one jmdns instance. The system property mdns.interface, when set, names the
 * address to bind to (e.g. 127.0.0.1 keeps all traffic on loopback) in place of the bindings;
 * otherwise the first binding's interface is used, and with no binding (the wildcard case) jmdns
 * picks this host's address. jmdns answers over multicast only and picks IPv4 or IPv6 by the
 * address, so ipv6 and unicastResolvers are not used.
 */
public class MulticastDNSQuerier extends Querier {
    private static final String INTERFACE_PROPERTY = "mdns.interface";
    private final JmDNS jmdns;

    public MulticastDNSQuerier(List<BindInfo> bindings, boolean wildcard, boolean ipv6, Resolver... unicastResolvers) throws IOException {
        String setting = System.getProperty(INTERFACE_PROPERTY);
        if (setting != null && !setting.isEmpty()) {
            jmdns = JmDNS.create(InetAddress.getByName(setting));
        } else if (!bindings.isEmpty()) {
            jmdns = JmDNS.create(bindings.get(0).getInterfaceAddress());
        } else {
            jmdns = JmDNS.create();
        }
    }

    @Override
    JmDNS getJmDNS() {
        return jmdns;
    }

    @Override
    public void close() throws IOException {
        jmdns.close();
    }
}
