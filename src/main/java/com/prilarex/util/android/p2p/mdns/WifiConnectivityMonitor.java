/*
 * Polls the Wi-Fi IP address on the main looper every scanIntervalMs and notifies the listener
 * when it differs from the last value seen. start records a baseline and schedules the first poll.
 * Each run reposts itself while running is true, and stop clears the flag and removes the queued
 * run.
 */
package com.prilarex.util.android.p2p.mdns;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class WifiConnectivityMonitor implements Runnable {
    /**
     * Five seconds, expressed in milliseconds.
     */
    public static final int SCAN_INTERVAL_MS = 5000;
    private final WifiManager wifiManager;
    private final Handler handler;
    private final int scanIntervalMs;
    /**
     * Last IP seen, in WifiManager's packed int form; it starts at 0 and is updated only when
     * connection info is available.
     */
    private int address;
    private ConnectivityListener listener;
    private boolean running;

    public WifiConnectivityMonitor(WifiManager wm, Context context, int scanIntervalMs) {
        this.wifiManager = wm;
        this.handler = new Handler(context.getMainLooper());
        this.scanIntervalMs = scanIntervalMs;
    }

    void start() {
        running = true;
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null) {
            // Recorded as a baseline, so the first poll fires the listener only on a real change.
            address = connectionInfo.getIpAddress();
        }
        handler.postDelayed(this, scanIntervalMs);
    }

    void stop() {
        // Polling stops at once because the run already posted is removed and no longer reposts.
        running = false;
        handler.removeCallbacks(this);
    }

    void setListener(ConnectivityListener l) {
        this.listener = l;
    }


    @Override
    public void run() {
        if (running) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // With no connection info the comparison is skipped, but polling continues.
            if (connectionInfo != null) {
                int newAddress = connectionInfo.getIpAddress();
                if (newAddress != address) {
                    this.address = newAddress;
                    if (listener != null) {
                        // The listener may be null; the new address is recorded either way.
                        listener.connectivityChanged();
                    }
                }
            }
            handler.postDelayed(this, scanIntervalMs);
        }
    }
}
