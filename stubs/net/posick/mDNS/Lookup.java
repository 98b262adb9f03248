// Replaces mdnsjava (net.posick.mDNS), written here because that library is not served: only the
// members the app calls, with the work handed on to jmdns.
package net.posick.mDNS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.ServiceInfo;

/**
 * A one-shot lookup of the instances of some service types ("_http._tcp.local.").
 */
public class Lookup {
    private final Querier querier;
    private final String[] names;

    public Lookup(Querier querier, String... names) {
        this.querier = querier;
        this.names = names;
    }

    /**
     * Blocks while jmdns asks: until answers come, for at most its 6 second timeout per type.
     */
    public ServiceInstance[] lookupServices() throws IOException {
        List<ServiceInstance> found = new ArrayList<>();
        for (String name : names) {
            for (ServiceInfo info : querier.getJmDNS().list(name)) {
                found.add(new ServiceInstance(info));
            }
        }
        return found.toArray(new ServiceInstance[found.size()]);
    }

    /**
     * Holds nothing of its own: the querier is closed by whoever made it.
     */
    public void close() {
    }
}
