/*
 * Turns each binder call into a Message for an MDNSServiceHandler running on its own
 * HandlerThread. Callers return at once, and every mDNS operation runs one at a time, in send
 * order, on that thread. Arguments travel in a Bundle, and both its keys and the integer message
 * codes must match what the handler reads. Construction queues code 0 ahead of any request, and
 * onDestroy queues code 7 behind whatever is still pending.
 */
package com.prilarex.util.android.p2p.mdns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.collect.ImmutableMap;
import com.prilarex.mdns.ServiceNames;
import com.prilarex.util.android.p2p.ServiceHandle;

import java.util.Map;
import java.util.UUID;

final class MDNSPeerManagerServiceBinderImpl extends Binder implements ConnectivityListener, MDNSPeerManagerServiceBinder {
    private final HandlerThread jmdnsThread;
    private final MDNSServiceHandler handler;

    public MDNSPeerManagerServiceBinderImpl(ClassLoader classLoader, Context service) {
        jmdnsThread = new HandlerThread("JMDNS Thread");
        // Code on this thread that asks for the context class loader gets the service's loader.
        jmdnsThread.setContextClassLoader(classLoader);
        // The thread must be started before getLooper(), which waits for the looper to exist.
        jmdnsThread.start();
        handler = new MDNSServiceHandler(jmdnsThread.getLooper(),
                LocalBroadcastManager.getInstance(service),
                (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE),
                (WifiManager)service.getApplicationContext().getSystemService(Context.WIFI_SERVICE),
                PreferenceManager.getDefaultSharedPreferences(service));
        handler.sendMessage(handler.obtainMessage(0));
    }

    void onDestroy() {
        handler.sendMessage(handler.obtainMessage(7));
    }

    @Override
    public void startServiceDiscovery(String appName, String protocol, String serviceDomain) {
        Message msg = handler.obtainMessage(3);
        Bundle data = new Bundle();
        data.putString("appName", appName);
        data.putString("protocol", protocol);
        data.putString("parentDomain", serviceDomain);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void stopServiceDiscovery() {
        handler.sendEmptyMessage(4);
    }

    @Override
    public ServiceHandle registerService(String instanceName, String serviceName, Map<String, String> components, int port) {
        // The port rides in arg1. Registration itself happens later on the handler thread, so the
        // handle is returned before the service is advertised.
        Message msg = handler.obtainMessage(1, port, 0);
        MDNSServiceHandle handle = new MDNSServiceHandle();
        Bundle bundle = new Bundle();
        bundle.putString("instanceName", instanceName);
        // Callers pass the type without the domain, so "_ipp._tcp" becomes "_ipp._tcp.local."
        // before ServiceNames splits it into its parts.
        String fqServiceType = serviceName + ".local.";
        bundle.putString("appName", ServiceNames.appNameFromFQTypeName(fqServiceType));
        bundle.putString("protocol", ServiceNames.protocolNameFromFQTypeName(fqServiceType));
        bundle.putString("parentDomain", ServiceNames.serviceDomainFromFQTypeName(fqServiceType));
        // ImmutableMap.copyOf snapshots the caller's map into a Serializable form and throws on
        // null keys or values.
        bundle.putSerializable("properties", ImmutableMap.copyOf(components));
        bundle.putSerializable("handleId", handle.id);
        msg.setData(bundle);
        handler.sendMessage(msg);
        return handle;
    }

    @Override
    public void unregisterService(ServiceHandle handle) {
        // With assertions off, a handle from elsewhere fails at the cast below with a
        // ClassCastException.
        assert handle instanceof MDNSServiceHandle;
        Message msg = handler.obtainMessage(2);
        Bundle bundle = new Bundle();
        bundle.putSerializable("handleId", ((MDNSServiceHandle)handle).id);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void resolveService(String instanceName, String fqServiceName) {
        Message msg = handler.obtainMessage(5);
        Bundle data = new Bundle();
        data.putString("instanceName", instanceName);
        // Unlike in registerService, the type is used as given, so it must already end in the
        // domain.
        data.putString("appName", ServiceNames.appNameFromFQTypeName(fqServiceName));
        data.putString("protocol", ServiceNames.protocolNameFromFQTypeName(fqServiceName));
        data.putString("parentDomain", ServiceNames.serviceDomainFromFQTypeName(fqServiceName));
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void connectivityChanged() {
        Message msg = handler.obtainMessage(6);
        handler.sendMessage(msg);
    }

    private static class MDNSServiceHandle implements ServiceHandle {
        /**
         * Random UUID that links an unregister request to its earlier registration.
         */
        private final UUID id;

        public MDNSServiceHandle() {
            this.id = UUID.randomUUID();
        }
    }
}
