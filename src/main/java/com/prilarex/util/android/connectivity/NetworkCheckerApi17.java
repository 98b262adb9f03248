/*
 * Builds network state from the APIs available before Lollipop. Wi-Fi counts as connected if any
 * network of Wi-Fi type reports CONNECTED. Mobile data is inferred from whether the active network
 * is metered. These APIs give no internet-capability check, so that field is always UNKNOWN, and
 * hotspot status comes from Hotspots.
 */
package com.prilarex.util.android.connectivity;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.util.android.p2p.hotspot.Hotspots;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class NetworkCheckerApi17 extends NetworkChecker {
    private final ConnectivityManager connManager;
    private final WifiManager wifiManager;

    NetworkCheckerApi17() {
        connManager = (ConnectivityManager)CardsApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager)CardsApplication.get().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public NetworkState checkNetwork() {
        NetworkInfo[] networks = connManager.getAllNetworkInfo();
        boolean newWifiConnected = false;
        for(NetworkInfo ni : networks) {
            // Several Wi-Fi entries may be listed; one connected entry is enough.
            if(ni.getType() == ConnectivityManager.TYPE_WIFI && ni.getState() == NetworkInfo.State.CONNECTED) {
                newWifiConnected = true;
            }
        }

        NetworkState state = new NetworkState();
        state.wifiConnected = newWifiConnected;
        // Whether the network is metered is the only test, so a metered Wi-Fi link also reads as
        // mobile data.
        state.mobileDataConnected = connManager.isActiveNetworkMetered();
        state.hasInternetCapability = Capability.UNKNOWN;
        state.isWifiHotspot = Hotspots.isWifiHotspot(wifiManager);
        return state;
    }
}
