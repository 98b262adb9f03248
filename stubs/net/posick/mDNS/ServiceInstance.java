// Replaces mdnsjava (net.posick.mDNS), written here because that library is not served: only the
// members the app calls, with the work handed on to jmdns.
package net.posick.mDNS;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.ServiceInfo;

import org.xbill.DNS.Name;

/**
 * A service instance: its name, SRV data, addresses and text attributes. When registered through
 * jmdns the host name and addresses are jmdns's own, those of the interface it is bound to.
 */
public class ServiceInstance {
    private final ServiceName name;
    private final int priority;
    private final int weight;
    private final int port;
    private final Name host;
    private final InetAddress[] addresses;
    private final Map<String, String> textAttributes;

    public ServiceInstance(ServiceName name, int priority, int weight, int port, Name host, InetAddress[] addresses, Map<String, String> textAttributes) {
        this.name = name;
        this.priority = priority;
        this.weight = weight;
        this.port = port;
        this.host = host;
        this.addresses = addresses;
        this.textAttributes = textAttributes;
    }

    ServiceInstance(ServiceInfo info) throws IOException {
        this(ServiceName.fromJmDNS(info.getName(), info.getType()), info.getPriority(), info.getWeight(), info.getPort(),
                info.getServer() == null || info.getServer().isEmpty() ? null : new Name(info.getServer()),
                addresses(info), textAttributes(info));
    }

    /**
     * jmdns lists a null for an address family it has none of.
     */
    private static InetAddress[] addresses(ServiceInfo info) {
        List<InetAddress> addresses = new ArrayList<>();
        for (InetAddress address : info.getInetAddresses()) {
            if (address != null) {
                addresses.add(address);
            }
        }
        return addresses.toArray(new InetAddress[addresses.size()]);
    }

    private static Map<String, String> textAttributes(ServiceInfo info) {
        Map<String, String> attributes = new HashMap<>();
        for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements(); ) {
            String key = names.nextElement();
            attributes.put(key, info.getPropertyString(key));
        }
        return Collections.unmodifiableMap(attributes);
    }

    ServiceInfo toServiceInfo() {
        return ServiceInfo.create(name.getServiceTypeName(), name.getInstanceForJmDNS(), port, weight, priority, textAttributes);
    }

    public ServiceName getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public InetAddress[] getAddresses() {
        return addresses;
    }

    public Map<String, String> getTextAttributes() {
        return textAttributes;
    }

    @Override
    public String toString() {
        return name + " on " + host + ":" + port + " " + Arrays.toString(addresses) + " " + textAttributes;
    }
}
