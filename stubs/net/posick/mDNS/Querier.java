// Replaces mdnsjava (net.posick.mDNS), written here because that library is not served: only the
// members the app calls, with the work handed on to jmdns.
package net.posick.mDNS;

import java.io.IOException;

import javax.jmdns.JmDNS;

/**
 * Sends the queries and announcements of Lookup, Browse and MulticastDNSService through one jmdns
 * instance; see MulticastDNSQuerier.
 */
public abstract class Querier {
    abstract JmDNS getJmDNS();

    /**
     * Stops the jmdns instance: services still registered through it are withdrawn.
     */
    public abstract void close() throws IOException;
}
