/*
 * Builds network state by walking every Network the ConnectivityManager reports. Internet
 * capability is YES if any connected network advertises NET_CAPABILITY_INTERNET and NO otherwise.
 * Wi-Fi counts as connected if any connected network is of Wi-Fi type. Mobile data is again
 * inferred from whether the active network is metered, and hotspot status comes from Hotspots.
 */
package com.prilarex.util.android.connectivity;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.util.android.p2p.hotspot.Hotspots;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class NetworkCheckerApi21 extends NetworkChecker {
    private final ConnectivityManager connManager;
    private final WifiManager wifiManager;

    NetworkCheckerApi21() {
        connManager = (ConnectivityManager)CardsApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager)CardsApplication.get().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public NetworkState checkNetwork() {
        Network[] networks = connManager.getAllNetworks();
        boolean newWifiConnected = false;
        boolean hasInternet = false;
        for(Network n : networks) {
            NetworkInfo ni = connManager.getNetworkInfo(n);
            // A network whose info comes back null is skipped and counts toward neither flag.
            if(ni == null) {
                continue;
            }
            NetworkInfo.State state = ni.getState();
            if(state == NetworkInfo.State.CONNECTED) {
                NetworkCapabilities caps = connManager.getNetworkCapabilities(n);
                // The OR keeps the flag true once any connected network has internet, and missing
                // capabilities count as no internet.
                hasInternet |= caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
            if(ni.getType() == ConnectivityManager.TYPE_WIFI && state == NetworkInfo.State.CONNECTED) {
                newWifiConnected = true;
            }
        }

        NetworkState state = new NetworkState();
        state.wifiConnected = newWifiConnected;
        state.mobileDataConnected = connManager.isActiveNetworkMetered();
        // An empty network list yields NO rather than UNKNOWN.
        state.hasInternetCapability = hasInternet ? Capability.YES : Capability.NO;
        state.isWifiHotspot = Hotspots.isWifiHotspot(wifiManager);
        return state;
    }
}
