// Replaces mdnsjava (net.posick.mDNS), written here because that library is not served: only the
// members the app calls, with the work handed on to jmdns.
package net.posick.mDNS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.ServiceInfo;

/**
 * Registers service instances and runs browses over one querier.
 */
public class MulticastDNSService {
    private final Querier querier;
    private final Map<ServiceName, ServiceInfo> registered = new HashMap<>();
    private final List<Browse> browses = new ArrayList<>();

    public MulticastDNSService(Querier querier) {
        this.querier = querier;
    }

    public Querier getQuerier() {
        return querier;
    }

    /**
     * Announces the instance and returns it as announced: jmdns may rename it on a conflict, and
     * gives it its own host name and addresses.
     */
    public ServiceInstance register(ServiceInstance service) throws IOException {
        ServiceInfo info = service.toServiceInfo();
        querier.getJmDNS().registerService(info);
        ServiceInstance announced = new ServiceInstance(info);
        registered.put(announced.getName(), info);
        return announced;
    }

    /**
     * Withdraws an instance that register returned; others are ignored.
     */
    public void unregister(ServiceInstance service) {
        ServiceInfo info = registered.remove(service.getName());
        if (info != null) {
            querier.getJmDNS().unregisterService(info);
        }
    }

    public void startServiceDiscovery(Browse browse, DNSSDListener listener) {
        browse.start(listener);
        browses.add(browse);
    }

    /**
     * Stops the browses started here and withdraws the instances registered here; the querier
     * stays open.
     */
    public void close() throws IOException {
        for (Browse browse : browses) {
            browse.close();
        }
        browses.clear();
        for (ServiceInfo info : registered.values()) {
            querier.getJmDNS().unregisterService(info);
        }
        registered.clear();
    }
}
