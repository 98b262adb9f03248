/*
 * Discovers game servers on the local network through a bound mDNS peer service and keeps them in
 * a list shared with the server chooser adapter. onCreate binds the service, which starts
 * discovery once connected, and registers a local receiver whose add, remove and resolve
 * broadcasts add entries, drop them, or fill in their address and port, telling the adapters of
 * each change. connectToService turns a resolved entry into an HTTP URL for the game chooser
 * adapter. An unresolved entry is queued in pendingConnects and connected when its resolve
 * broadcast arrives. onDestroy undoes the receiver, discovery and binding.
 */
package com.prilarex.cards.app.gamechooser;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.mdns.ServiceNames;
import com.prilarex.util.android.p2p.ServiceRecord;
import com.prilarex.util.android.p2p.mdns.MDNSPeerManagerServiceBinder;
import com.prilarex.util.android.p2p.mdns.MDNSPeerService;
import com.prilarex.utils.name.Names;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDNSP2P implements P2PProvider {
    private static final Logger log = Logger.getLogger(MDNSP2P.class.getName());
    private final GameChooserActivity activity;
    private GameChooserAdapter gameChooserAdapter;
    private ServerChooserAdapter serverChooserAdapter;

    /**
     * Null until onServiceConnected runs; onDestroy and connectToService check for that before
     * using it.
     */
    private MDNSPeerManagerServiceBinder mdnsPeerServiceBinder;
    /**
     * The backing list handed out by getServers; the server chooser adapter indexes into it
     * directly, so positions here are row positions there.
     */
    private final List<ServerInfo> servers = Lists.newArrayList();
    /**
     * Source of ServerInfo ids for this instance, incremented per added service and never reused,
     * so a removed server's id is not handed to a later one.
     */
    private int nextId = 0;
    private ServiceConnection mdnsPeerServiceConnection;
    private final MDNSBroadcastReceiver mdnsBroadcastReceiver = new MDNSBroadcastReceiver();
    /**
     * Servers whose connect was requested while still unresolved; the ServiceResolved handler
     * looks up names here and repeats the connect once the address is known.
     */
    private final List<ServerInfo> pendingConnects = Lists.newArrayList();

    public MDNSP2P(GameChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate() {
        // Binding is asynchronous, so discovery can only start from this callback, once the binder
        // is available.
        mdnsPeerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                mdnsPeerServiceBinder = (MDNSPeerManagerServiceBinder) iBinder;
                mdnsPeerServiceBinder.startServiceDiscovery("_dorvolia", "_tcp", "local.");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        activity.bindService(new Intent(activity, MDNSPeerService.class), mdnsPeerServiceConnection, Context.BIND_AUTO_CREATE);
        // Covers the three actions handled in MDNSBroadcastReceiver.onReceive; any other action is
        // not delivered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.prilarex.mdns.ServiceAdded");
        intentFilter.addAction("com.prilarex.mdns.ServiceRemoved");
        intentFilter.addAction("com.prilarex.mdns.ServiceResolved");
        LocalBroadcastManager.getInstance(activity).registerReceiver(mdnsBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered first so no late broadcast reaches the list or the adapters
        // during teardown; discovery is stopped only if the bind ever completed.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mdnsBroadcastReceiver);
        if (mdnsPeerServiceBinder != null) {
            mdnsPeerServiceBinder.stopServiceDiscovery();
        }
        activity.unbindService(mdnsPeerServiceConnection);
    }

    @Override
    public void setGameChooserAdapter(GameChooserAdapter gca) {
        this.gameChooserAdapter = gca;
    }

    @Override
    public void setServerChooserAdapter(ServerChooserAdapter sca) {
        this.serverChooserAdapter = sca;
    }

    @Override
    public void updateServiceRecord(ServiceRecord newRecord, ServiceRecord.ExtraStatus copy) {

    }

    @Override
    public List<ServerInfo> getServers() {
        // Returns the backing list itself, so callers see every later add and remove.
        return servers;
    }

    @Override
    public boolean isFailed() {
        return false;
    }

    @Override
    public int getStatusProgress(ServiceRecord copy) {
        // Every mDNS entry reports complete progress, so the adapter never treats one as in
        // progress.
        return 100;
    }

    @Override
    public void restartServiceDiscovery() {

    }

    @Override
    public void connectToService(ServerInfo si) {
        // Resolved means an address is set and the port is non-zero.
        if (si.isResolved()) {
            try {
                URL url = new URL("http", si.address.getHostAddress(), si.port, "");
                gameChooserAdapter.discoverGames(url, si.serviceRecord);
                // Drops every queued request under this name, so the resolve broadcast does not
                // connect a second time.
                Iterables.removeIf(pendingConnects, Names.withName(si.getName()));
            } catch (MalformedURLException ex) {
                Logger.getLogger(GameChooserActivity.class.getName()).log(Level.WARNING, "Unable to construct URL", ex);
            }
        } else if (mdnsPeerServiceBinder != null && si.serviceRecord != null) {
            // The request is queued and resolution is asked for; the ServiceResolved broadcast
            // later calls back into this method. Without a binder or a record, the call does
            // nothing.
            pendingConnects.add(si);
            // Appends the local domain to the record's service type to build the fully qualified
            // type.
            mdnsPeerServiceBinder.resolveService(si.serviceRecord.instanceName, si.serviceRecord.serviceType + ".local.");
        }
    }

    /**
     * Handles broadcasts from the mDNS peer service. Every action carries the fully qualified
     * service name under fqServiceName, and a resolve also carries inetAddress and port.
     */
    private class MDNSBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String fqServiceName = bundle.getString("fqServiceName");
            switch (intent.getAction()) {
                case "com.prilarex.mdns.ServiceAdded": {
                    log.log(Level.INFO,"Service Added: {0}", fqServiceName);
                    // Matches on both type MDNS and name, so a repeated add for a known service is
                    // ignored.
                    Optional<ServerInfo> serverInfoOptional =
                            Iterables.tryFind(servers,
                                    Predicates.<ServerInfo>and(
                                            ServerInfo.withServerType(ServerInfo.ServerType.MDNS),
                                            Names.withName(fqServiceName)));
                    if (!serverInfoOptional.isPresent()) {
                        ServiceRecord serviceRecord = ServiceRecord.createFromFQServiceName(fqServiceName);
                        // The entry is appended before the adapter is told, because onItemAdded
                        // animates the last position of the list.
                        ServerInfo si = new ServerInfo(nextId++, serviceRecord, ServerInfo.ServerType.MDNS);
                        servers.add(si);
                        if (serverChooserAdapter != null) {
                            serverChooserAdapter.onItemAdded(si);
                            serverChooserAdapter.notifyDataSetChanged();
                        }
                        // A fresh entry has no address yet, so resolution is requested straight
                        // away.
                        if (!si.isResolved()) {
                            mdnsPeerServiceBinder.resolveService(si.serviceRecord.instanceName, ServiceNames.fqServiceTypeFromFQServiceName(fqServiceName));
                        }
                    }
                    break;
                }
                case "com.prilarex.mdns.ServiceRemoved": {
                    log.log(Level.INFO,"Service Removed: {0}", fqServiceName);
                    for (int i = 0; i < servers.size(); i++) {
                        final ServerInfo serverInfo = servers.get(i);
                        if (Objects.equal(serverInfo.serviceRecord.getFQServiceName(), fqServiceName)
                            && serverInfo.type == ServerInfo.ServerType.MDNS) {
                            // The adapter is told before removal because its animation works on
                            // index i while the row still exists.
                            if (serverChooserAdapter != null) {
                                serverChooserAdapter.onItemRemoved(serverInfo, i);
                            }
                            servers.remove(serverInfo);
                            if (serverChooserAdapter != null) {
                                serverChooserAdapter.notifyDataSetChanged();
                            }
                            if (gameChooserAdapter != null) {
                                gameChooserAdapter.onServerRemoved(serverInfo.serviceRecord);
                            }
                            // Only the first matching entry is removed.
                            break;
                        }
                    }
                    break;
                }
                case "com.prilarex.mdns.ServiceResolved": {
                    InetAddress inetAddress = (InetAddress) bundle.getSerializable("inetAddress");
                    int port = bundle.getInt("port");
                    log.log(Level.INFO,
                            "Service Resolved: {0} -> {1}:{2}, ",
                            new Object[]{fqServiceName, inetAddress, port});
                    for (ServerInfo serverInfo : servers) {
                        if (Objects.equal(serverInfo.serviceRecord.getFQServiceName(), fqServiceName)
                                && serverInfo.type == ServerInfo.ServerType.MDNS) {
                            // Setting address and port is what makes isResolved true, which
                            // changes the row's id and status text in the adapter.
                            serverInfo.address = inetAddress;
                            serverInfo.port = port;
                            if (serverChooserAdapter != null) {
                                serverChooserAdapter.onItemUpdated(serverInfo);
                                serverChooserAdapter.notifyDataSetChanged();
                            }
                            // A connect asked for before resolution completes now;
                            // connectToService also clears the queued entry.
                            if (Iterables.tryFind(pendingConnects, Names.withName(fqServiceName)).isPresent()) {
                                connectToService(serverInfo);
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

}
