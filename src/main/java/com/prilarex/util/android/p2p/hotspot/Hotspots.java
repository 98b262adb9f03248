/*
 * Gathers facts about the device's own Wi-Fi hotspot. Two helpers call hidden WifiManager methods
 * through reflection. When the method is absent or the call fails, they log at FINE and fall back
 * to false or null. The third helper scans the local network interfaces for an address that looks
 * like a hotspot gateway.
 */
package com.prilarex.util.android.p2p.hotspot;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Hotspots {
    public static boolean isWifiHotspot(WifiManager wm) {
        try {
            // Looked up by name at run time because the method is not part of the public API; a
            // result that is not a Boolean also gives false.
            Method isWifiApEnabled = WifiManager.class.getMethod("isWifiApEnabled");
            Object result = isWifiApEnabled.invoke(wm);
            if (result instanceof Boolean) {
                return ((Boolean) result).booleanValue();
            }
        } catch (NoSuchMethodException|IllegalAccessException|IllegalArgumentException|InvocationTargetException ex) {
            Logger.getLogger(Hotspots.class.getName()).log(Level.FINE, "WifiManager.isWifiApEnabled() not supported", ex);
        }
        return false;
    }

    public static WifiConfiguration getHotspotConfiguration(WifiManager wm) {
        try {
            Method getWifiApConfiguration = WifiManager.class.getMethod("getWifiApConfiguration");
            Object result = getWifiApConfiguration.invoke(wm);
            // Any result that is not a WifiConfiguration, including null, falls through to return
            // null.
            if (result instanceof WifiConfiguration) {
                return (WifiConfiguration) result;
            }
        } catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException|NoSuchMethodException ex) {
            Logger.getLogger(Hotspots.class.getName()).log(Level.FINE, "WifiManager.getWifiConfiguration() not supported", ex);
        }
        return null;
    }

    public static InetAddress getHotspotInetAddress() {
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address) {
                        // Java bytes are signed, so 192 must be compared as (byte) 192, which is
                        // -64.
                        byte[] addressBytes = address.getAddress();
                        // 192.168.x.1 is taken to be the hotspot's own address
                        if (addressBytes[0] == (byte) 192 && addressBytes[1] == (byte) 168 && addressBytes[3] == 1) {
                            return address;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Logger.getLogger(Hotspots.class.getName()).log(Level.INFO, "Unable to get network interfaces", ex);
        }
        // Reached when nothing matches or the interfaces can't be listed.
        return null;
    }
}
