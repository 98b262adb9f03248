/*
 * Android Service that hosts the mDNS peer machinery and gives clients the binder from onBind.
 * While it runs, it holds a multicast lock, which the device needs to receive mDNS multicast
 * traffic. It also runs a Wi-Fi connectivity monitor that reports changes to the binder. The
 * public constants name the intent actions and extras for service added, removed and resolved
 * events.
 */
package com.prilarex.util.android.p2p.mdns;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

public class MDNSPeerService extends Service {
    public static final String EXTRA_FQ_SERVICE_NAME = "fqServiceName";
    public static final String EXTRA_INET_ADDRESS = "inetAddress";
    public static final String EXTRA_PORT = "port";
    public static final String ACTION_SERVICE_REMOVED = "com.prilarex.mdns.ServiceRemoved";
    public static final String ACTION_SERVICE_ADDED = "com.prilarex.mdns.ServiceAdded";
    public static final String ACTION_SERVICE_RESOLVED = "com.prilarex.mdns.ServiceResolved";
    private WifiManager.MulticastLock multicastLock;
    private MDNSPeerManagerServiceBinderImpl theService;
    private static final String MULTICAST_LOCK_TAG = "com.prilarex.util.multicast";
    private WifiConnectivityMonitor connectivityMonitor;

    public MDNSPeerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wm.createMulticastLock(MULTICAST_LOCK_TAG);
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
        // The binder starts its worker thread here, after the lock is held.
        theService = new MDNSPeerManagerServiceBinderImpl(getClassLoader(), this);
        connectivityMonitor = new WifiConnectivityMonitor(wm, this, 5000);
        // Connectivity changes reach the binder, which queues them for its handler.
        connectivityMonitor.setListener(theService);
        connectivityMonitor.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return theService;
    }

    @Override
    public void onDestroy() {
        // Teardown runs in reverse order: the monitor stops first so no more change notices reach
        // the binder, then the lock is released and the binder's final message is queued.
        connectivityMonitor.stop();
        multicastLock.release();
        theService.onDestroy();
        super.onDestroy();
    }
}
