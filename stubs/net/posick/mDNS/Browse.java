// Replaces mdnsjava (net.posick.mDNS), written here because that library is not served: only the
// members the app calls, with the work handed on to jmdns.
package net.posick.mDNS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * Browses some service types ("_http._tcp.local.") once started by
 * MulticastDNSService.startServiceDiscovery; types added later are browsed too.
 */
public class Browse {
    private final Querier querier;
    private final List<String> names = new ArrayList<>();
    private ServiceListener serviceListener;

    public Browse(Querier querier, String... names) {
        this.querier = querier;
        addNames(names);
    }

    public void addNames(String... names) {
        for (String name : names) {
            this.names.add(name);
            if (serviceListener != null) {
                querier.getJmDNS().addServiceListener(name, serviceListener);
            }
        }
    }

    public Querier getQuerier() {
        return querier;
    }

    void start(final DNSSDListener listener) {
        serviceListener = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                // Found by name only; the listener hears of it once it is resolved.
                event.getDNS().requestServiceInfo(event.getType(), event.getName());
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                try {
                    listener.serviceRemoved(Browse.this, new ServiceInstance(event.getInfo()));
                } catch (IOException e) {
                    listener.handleException(Browse.this, e);
                }
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                try {
                    listener.serviceDiscovered(Browse.this, new ServiceInstance(event.getInfo()));
                } catch (IOException e) {
                    listener.handleException(Browse.this, e);
                }
            }
        };
        for (String name : names) {
            querier.getJmDNS().addServiceListener(name, serviceListener);
        }
    }

    /**
     * Stops browsing; the querier stays open.
     */
    public void close() throws IOException {
        if (serviceListener != null) {
            for (String name : names) {
                querier.getJmDNS().removeServiceListener(name, serviceListener);
            }
            serviceListener = null;
        }
    }
}
