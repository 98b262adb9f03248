/*
 * Runs mDNS commands on a Looper thread. Callers post Messages in which `what` selects the
 * command, the Bundle carries the handle id, names, protocol, parent domain and properties, and
 * `arg1` carries the port. Register messages are first copied into a pending list and then handed
 * to the MDNSProvider. The provider's Futures are kept by handle id so that unregister,
 * reconfigure and stop can reach the registered services. Discovery events come back through the
 * MDNSServiceListener callbacks and are rebroadcast as local Intents. COMMAND_START must run
 * before any command that uses the provider, and address-dependent calls read the current Wi-Fi or
 * hotspot IPv4 address at call time.
 */
package com.prilarex.util.android.p2p.mdns;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prilarex.mdns.MDNSProvider;
import com.prilarex.mdns.MDNSService;
import com.prilarex.mdns.MDNSServiceListener;
import com.prilarex.mdns.ServiceNames;
import com.prilarex.util.android.p2p.hotspot.Hotspots;

import java.io.Serializable;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

class MDNSServiceHandler extends Handler implements MDNSServiceListener {
    /**
     * Preference key under which the generated hostname is stored, so the same hostname is used
     * across restarts.
     */
    private static final String PREF_HOSTNAME = "com.prilarex.util.android.p2p.pref_hostname";
    private static final Logger log = Logger.getLogger(MDNSServiceHandler.class.getName());

    /**
     * Bundle keys read from incoming command Messages; ARG_HANDLE_ID is the caller's Serializable
     * key for one registration.
     */
    static final String ARG_HANDLE_ID = "handleId";
    static final String ARG_INSTANCE_NAME = "instanceName";
    static final String ARG_APP_NAME = "appName";
    static final String ARG_PROTOCOL = "protocol";
    static final String ARG_PARENT_DOMAIN = "parentDomain";
    static final String ARG_PROPERTIES = "properties";

    private static final String _ARG_NETWORK = "network";

    /**
     * Local broadcast actions; each Intent carries the "fqServiceName" extra, and resolved ones
     * also carry "inetAddress" and "port".
     */
    public static final String ACTION_SERVICE_ADDED = "com.prilarex.mdns.ServiceAdded";
    public static final String ACTION_SERVICE_REMOVED = "com.prilarex.mdns.ServiceRemoved";
    public static final String ACTION_SERVICE_RESOLVED = "com.prilarex.mdns.ServiceResolved";

    /**
     * Values of Message.what that handleMessage dispatches on.
     */
    static final int COMMAND_START = 0;
    static final int COMMAND_REGISTER_SERVICE = 1;
    static final int COMMAND_UNREGISTER_SERVICE = 2;
    static final int COMMAND_START_SERVICE_DISCOVERY = 3;
    static final int COMMAND_STOP_SERVICE_DISCOVERY = 4;
    static final int COMMAND_RESOLVE_SERVICE = 5;
    static final int COMMAND_RECONFIGURE = 6;
    static final int COMMAND_STOP = 7;

    /**
     * Internal command, posted only by reconfigureService between the queued unregisters and the
     * re-registrations.
     */
    private static final int _COMMAND_RECONFIGURE_PROVIDER = 101;

    /**
     * Set by COMMAND_START and null until then; stopDiscovery checks for null, but the other
     * commands do not.
     */
    MDNSProvider mdnsProvider;

    /**
     * Registered services by handle id; a Future may still be incomplete, and every reader here
     * polls it with a zero timeout.
     */
    Map<Serializable, Future<? extends MDNSService>> serviceMap = Maps.newHashMap();
    /**
     * Copies of register messages not yet handed to the provider; doRegisterService drains and
     * clears this list.
     */
    private List<Message> pendingRegistrations = Lists.newArrayList();
    private List<InetAddress> dnsServers = Collections.emptyList();
    private final LocalBroadcastManager broadcastManager;
    private final ConnectivityManager connManager;
    private final WifiManager wifiManager;
    private final SharedPreferences prefs;
    /**
     * Network callbacks keyed by the same handle id; each is unregistered from ConnectivityManager
     * when its handle is unregistered or the handler stops.
     */
    private final Map<Serializable, ConnectivityManager.NetworkCallback> networkCallbacks = Maps.newHashMap();

    public MDNSServiceHandler(Looper looper, LocalBroadcastManager broadcastManager, ConnectivityManager connManager, WifiManager wifiManager, SharedPreferences prefs) {
        super(looper);
        this.broadcastManager = broadcastManager;
        this.connManager = connManager;
        this.wifiManager = wifiManager;
        this.prefs = prefs;
    }

    @Override
    public void handleMessage(Message msg) {
        // Unrecognised `what` values match no case and are ignored.
        switch (msg.what) {
            case COMMAND_START:
                configureService(msg);
                break;
            case COMMAND_REGISTER_SERVICE:
                registerService(msg);
                break;
            case COMMAND_UNREGISTER_SERVICE:
                unregisterService(msg);
                break;
            case COMMAND_START_SERVICE_DISCOVERY:
                startDiscovery(msg);
                break;
            case COMMAND_STOP_SERVICE_DISCOVERY:
                stopDiscovery();
                break;
            case COMMAND_RESOLVE_SERVICE:
                resolveService(msg);
                break;
            case COMMAND_RECONFIGURE:
                reconfigureService(msg);
                break;
            case COMMAND_STOP:
                stop();
                break;

            case _COMMAND_RECONFIGURE_PROVIDER:
                reconfigureProvider(msg);
                break;
        }
    }

    /**
     * Returns "android-" followed by a random UUID, generated on the first call and persisted, so
     * later calls and later runs reuse the same name.
     */
    private String defaultHostname() {
        String pref = prefs.getString(PREF_HOSTNAME, "");
        if (Strings.isNullOrEmpty(pref)) {
            pref = "android-"+UUID.randomUUID().toString();
            prefs.edit().putString(PREF_HOSTNAME, pref).apply();
        }
        return pref;
    }

    private void configureService(Message msg) {
        // Uses the first MDNSProvider found by ServiceLoader; if none is available, next() throws
        // NoSuchElementException. The provider is bound to the current interface address, which
        // may be null.
        mdnsProvider = ServiceLoader.load(MDNSProvider.class).iterator().next();
        mdnsProvider.configure(interfaceAddress());
    }

    /**
     * Tears down in this order: stop discovery, unregister each completed registration, drop
     * network callbacks on Lollipop and later, then quit the Looper so no further messages are
     * handled.
     */
    private void stop() {
        stopDiscovery();
        for (Future<? extends MDNSService> future : serviceMap.values()) {
            try {
                // With a zero timeout, a registration still in progress throws TimeoutException
                // and is only logged, not unregistered.
                MDNSService service = future.get(0, TimeUnit.MILLISECONDS);
                mdnsProvider.unregisterService(service);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                log.log(Level.WARNING, "Unexpected exception while attempting to unregister service", e);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clearNetworkCallbacks();
        }
        getLooper().quit();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void clearNetworkCallbacks() {
        for (ConnectivityManager.NetworkCallback networkCallback : networkCallbacks.values()) {
            connManager.unregisterNetworkCallback(networkCallback);
        }
        networkCallbacks.clear();
    }

    /**
     * Rebinds the existing provider to whatever address interfaceAddress reports at this moment.
     */
    private void reconfigureProvider(Message msg) {
        mdnsProvider.configure(interfaceAddress());
    }

    /**
     * Rebuilds every registration against a new address by queuing messages on this handler
     * instead of acting directly, so they run after this message in the order: unregister, rebind
     * provider, re-register.
     */
    private void reconfigureService(Message msg) {

        // clear DNS servers
        // for each service in map
        //   queue an unregister command
        //   queue a registration with its current properties
        // reinitialise provider to bind to new address
        // send all queued registrations
        this.dnsServers = Collections.emptyList();
        final List<Message> registerCommands = Lists.newArrayList();
        final List<Message> unregisterCommands = Lists.newArrayList();
        for (Map.Entry<Serializable, Future<? extends MDNSService>> entry : serviceMap.entrySet()) {
            try {
                Message unregisterMsg = obtainMessage(COMMAND_UNREGISTER_SERVICE);
                Bundle data = new Bundle();
                data.putSerializable(ARG_HANDLE_ID, entry.getKey());
                unregisterMsg.setData(data);
                unregisterCommands.add(unregisterMsg);

                // If the Future has not completed, the unregister queued above is kept, but no
                // re-registration is built and the catch logs the registration as lost.
                MDNSService service = entry.getValue().get(0, TimeUnit.MILLISECONDS);
                int port = service.getPort();
                // The port goes back into arg1, which is where doRegisterService reads it.
                Message registerMsg = obtainMessage(COMMAND_REGISTER_SERVICE, port, 0);
                Bundle data1 = new Bundle();
                // The fully qualified name is split back into the same instance, app, protocol and
                // parent-domain fields a caller supplies to COMMAND_REGISTER_SERVICE.
                String fqInstanceName = service.getFQServiceName();
                String fqTypeName = ServiceNames.fqServiceTypeFromFQServiceName(fqInstanceName);
                data1.putString(ARG_INSTANCE_NAME, ServiceNames.instanceNameFromFQServiceName(fqInstanceName));
                data1.putString(ARG_APP_NAME, ServiceNames.appNameFromFQTypeName(fqTypeName));
                data1.putString(ARG_PROTOCOL, ServiceNames.protocolNameFromFQTypeName(fqTypeName));
                data1.putString(ARG_PARENT_DOMAIN, ServiceNames.serviceDomainFromFQTypeName(fqTypeName));
                // Copied into an ImmutableMap so the properties can be stored in the Bundle as a
                // Serializable.
                data1.putSerializable(ARG_PROPERTIES, ImmutableMap.copyOf(service.getProperties()));
                data1.putSerializable(ARG_HANDLE_ID, entry.getKey());
                registerMsg.setData(data1);
                registerCommands.add(registerMsg);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                log.log(Level.WARNING, "lost incomplete service registration", e);
            }
            // For each pending registration, an unregister is placed at the front of the list and
            // a copied register message at the back; copying matters because the queued unregister
            // for that handle recycles the original pending message.
            for (Message pendingMsg : pendingRegistrations) {
                Message unregisterMsg = obtainMessage(COMMAND_UNREGISTER_SERVICE);
                Bundle data = new Bundle();
                Bundle pendingData = pendingMsg.getData();
                data.putSerializable(ARG_HANDLE_ID, pendingData.getSerializable(ARG_HANDLE_ID));
                unregisterMsg.setData(data);
                unregisterCommands.add(0, unregisterMsg);

                Message registerMsg = obtainMessage();
                registerMsg.copyFrom(pendingMsg);
                registerCommands.add(registerMsg);
            }
        }

        // These are sent rather than run inline, so they execute after reconfigureService returns.
        // sendMessage appends to the queue, which keeps the unregisters before the provider rebind
        // and the rebind before the re-registrations.
        for (Message unregisterMsg : unregisterCommands) {
            sendMessage(unregisterMsg);
        }
        sendMessage(obtainMessage(_COMMAND_RECONFIGURE_PROVIDER));
        for (Message registerMsg : registerCommands) {
            sendMessage(registerMsg);
        }
    }

    /**
     * Builds the fully qualified type from app name, protocol and parent domain; the result
     * arrives later through onServiceResolved.
     */
    private void resolveService(Message msg) {
        Bundle data = msg.getData();
        String fqServiceType = ServiceNames.fqTypeName(data.getString(ARG_APP_NAME),
                                                       data.getString(ARG_PROTOCOL),
                                                       data.getString(ARG_PARENT_DOMAIN));
        mdnsProvider.resolveService(data.getString(ARG_INSTANCE_NAME), fqServiceType);
    }

    @Override
    public void onServiceAdded(MDNSService s) {
        Intent intent = new Intent(ACTION_SERVICE_ADDED)
                .putExtra("fqServiceName", s.getFQServiceName());
        // A service announced without an address, or with port 0, is resolved at once so that a
        // later ACTION_SERVICE_RESOLVED supplies them; the added broadcast is sent either way.
        if (s.getAddress() == null || s.getPort() == 0) {
            mdnsProvider.resolveService(ServiceNames.instanceNameFromFQServiceName(
                    s.getFQServiceName()), ServiceNames.fqServiceTypeFromFQServiceName(
                            s.getFQServiceName()));
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onServiceRemoved(MDNSService s) {
        Intent intent = new Intent(ACTION_SERVICE_REMOVED)
                .putExtra("fqServiceName", s.getFQServiceName());
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onServiceResolved(MDNSService s) {
        Intent intent = new Intent(ACTION_SERVICE_RESOLVED)
                .putExtra("fqServiceName", s.getFQServiceName())
                .putExtra("inetAddress", s.getAddress())
                .putExtra("port", s.getPort());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Discovery is started before the listener is added, and the listener is bound to the current
     * interface address, which may be null.
     */
    private void startDiscovery(Message msg) {
        mdnsProvider.startDiscovery();
        Bundle data = msg.getData();
        String appName = data.getString(ARG_APP_NAME);
        String protocol = data.getString(ARG_PROTOCOL);
        String serviceDomain = data.getString(ARG_PARENT_DOMAIN);
        String fqServiceType = ServiceNames.fqTypeName(appName, protocol, serviceDomain);
        Inet4Address interfaceAddress = interfaceAddress();
        mdnsProvider.addListener(fqServiceType, this, interfaceAddress);
    }

    /**
     * Returns the IPv4 address to bind to: the hotspot address when this device is a Wi-Fi
     * hotspot, otherwise the connected Wi-Fi address, or null if neither yields one.
     */
    private Inet4Address interfaceAddress() {
        if (Hotspots.isWifiHotspot(wifiManager)) {
            InetAddress address = Hotspots.getHotspotInetAddress();
            log.log(Level.FINE, "hotspot address = {0}", address);
            // A missing or non-IPv4 hotspot address falls through to null.
            if (address instanceof Inet4Address) {
                return (Inet4Address) address;
            }
        } else {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                int ipAsInt = connectionInfo.getIpAddress();
                // On little-endian hosts the bytes are reversed so that the first octet becomes
                // the most significant byte, which is the order in which BigInteger.toByteArray
                // emits bytes.
                if (ByteOrder.LITTLE_ENDIAN.equals(ByteOrder.nativeOrder())) {
                    ipAsInt = Integer.reverseBytes(ipAsInt);
                }
                // Zero means no address is assigned, so the method falls through to return null.
                if (ipAsInt != 0) {
                    try {
                        return (Inet4Address) InetAddress.getByAddress(BigInteger.valueOf(ipAsInt).toByteArray());
                    } catch (UnknownHostException e) {
                        // not happening
                    }
                }
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void removeNetworkCallback(Serializable handle) {
        ConnectivityManager.NetworkCallback ncb = networkCallbacks.remove(handle);
        if (ncb != null) {
            connManager.unregisterNetworkCallback(ncb);
        }
    }

    /**
     * Drops every pending copy with this handle, then its network callback, then the registered
     * service. The handle must be non-null whenever pending registrations exist, since equals is
     * called on it.
     */
    private void unregisterService(Message msg) {
        Serializable handle = msg.getData().getSerializable(ARG_HANDLE_ID);
        for (Iterator<Message> i = pendingRegistrations.iterator(); i.hasNext(); ) {
            Message m = i.next();
            if (handle.equals(m.getData().getSerializable(ARG_HANDLE_ID))) {
                i.remove();
                m.recycle();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            removeNetworkCallback(handle);
        }

        // The map entry is removed when the service is unregistered.
        Future<? extends MDNSService> handleValue = serviceMap.remove(handle);
        try {
            if (handleValue != null) {
                // Same zero-timeout poll as in stop: an unfinished registration is logged and not
                // unregistered here, although its map entry has already been removed.
                MDNSService service = handleValue.get(0, TimeUnit.MILLISECONDS);
                mdnsProvider.unregisterService(service);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.log(Level.WARNING, "Unexpected exception while attempting to unregister service", e);
        }
    }

    /**
     * The Looper recycles the Message passed to handleMessage after dispatch, so a copy is kept
     * instead.
     */
    private void registerService(Message msg) {
        Message copy = obtainMessage();
        copy.copyFrom(msg);
        pendingRegistrations.add(copy);
        doRegisterService();
    }

    private void doRegisterService() {
        // Every pending registration uses the address current at this call and the same persisted
        // hostname.
        Inet4Address interfaceAddress = interfaceAddress();
        for (Message msg : pendingRegistrations) {
            Bundle data = msg.getData();
            Future<? extends MDNSService> service = mdnsProvider.registerService(
                    data.getString(ARG_INSTANCE_NAME),
                    data.getString(ARG_APP_NAME),
                    data.getString(ARG_PROTOCOL),
                    data.getString(ARG_PARENT_DOMAIN),
                    interfaceAddress,
                    msg.arg1,
                    (Map) data.getSerializable(ARG_PROPERTIES),
                    defaultHostname());
            // A handle already present in the map is overwritten by the new Future.
            serviceMap.put(data.getSerializable(ARG_HANDLE_ID), service);
            // Each copy is recycled once handed to the provider; the list itself is cleared after
            // the loop, because modifying it while iterating over it would fail.
            msg.recycle();
        }
        pendingRegistrations.clear();
    }

    /**
     * The null check lets stop run even when COMMAND_START never set a provider.
     */
    private void stopDiscovery() {
        if (mdnsProvider != null) {
            mdnsProvider.removeListener(this);
            mdnsProvider.stopDiscovery();
        }
    }

 }
