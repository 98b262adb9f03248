/*
 * Holds one entry of the server list: a fixed id, an optional service record, a type, and the
 * address and port filled in once resolved. Its name for matching is the record's fully qualified
 * service name, or empty when there is no record.
 */
package com.prilarex.cards.app.gamechooser;

import com.google.common.base.Predicate;
import com.prilarex.util.android.p2p.ServiceRecord;
import com.prilarex.utils.name.HasName;

import java.net.InetAddress;

public class ServerInfo implements HasName {
    enum ServerType {
        MDNS,
        SPECIAL
    }

    public int port;
    public InetAddress address;

    public ServiceRecord serviceRecord;

    public ServerType type;
    public final int id;

    public ServerInfo(int id, ServiceRecord serviceRecord, ServerType type) {
        this.id = id;
        this.serviceRecord = serviceRecord;
        this.type = type;
    }

    @Override
    public String getName() {
        return serviceRecord == null ? "" : serviceRecord.getFQServiceName();
    }

    boolean isResolved() {
        // Both values are needed; port 0 counts as not yet resolved.
        return address != null && port != 0;
    }

    static final Predicate<ServerInfo> withServerType(final ServerType type) {
        return new Predicate<ServerInfo>() {
            @Override
            public boolean apply(ServerInfo serverInfo) {
                return serverInfo.type == type;
            }
        };
    }
}
