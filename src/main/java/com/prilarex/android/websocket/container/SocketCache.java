package com.prilarex.android.websocket.container;

import com.google.common.collect.Maps;
import com.prilarex.utils.Pair;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;

/**
 * SocketCache provides a simple way of caching socket address lookups by host name.
 * Cached entries are reused for up to an hour before a new DNS lookup is made.
 */
public class SocketCache {
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    public static final int DEFAULT_TTL_MS = 60 * 60 * 1000;
    private static final SocketCache instance = new SocketCache();
    /**
     * Maps host name to the lookup time in milliseconds and the resolved address. One process-wide
     * instance.
     */
    private final Map<String, Pair<Long, InetAddress>> cache = Maps.newHashMap();

    private SocketCache() { }

    public static SocketCache get() {
        return instance;
    }

    /**
     * Resolve the ip address for the given hostname using any cached entry if available and valid or
     * performing a DNS lookup if necessary, then return it as an InetSocketAddress
     *
     * @param hostName the host to resolve a DNS address for
     * @param port the ip port number
     * @return the socket address
     * @throws UnknownHostException if the host cannot be resolved
     */
    public InetSocketAddress getInetSocketAddress(final String hostName, final int port) throws UnknownHostException {
        // Holding the lock means the DNS lookup blocks other callers, but each host is resolved
        // once per expiry.
        synchronized (cache) {
            Pair<Long, InetAddress> hit = cache.get(hostName);
            InetSocketAddress s;
            // An entry expires when exactly one hour has passed. For example, an entry stored at t
            // = 0 is looked up again when t = 3,600,000.
            if (hit == null || hit.first + DEFAULT_TTL_MS <= new Date().getTime()) {
                // Throws UnknownHostException without caching anything, so the next call tries the
                // lookup again.
                InetAddress inet = InetAddress.getByName(hostName);
                cache.put(hostName, Pair.of(new Date().getTime(), inet));
                s = new InetSocketAddress(inet, port);
            } else {
                s = new InetSocketAddress(hit.second, port);
            }
            return s;
        }
    }
}
