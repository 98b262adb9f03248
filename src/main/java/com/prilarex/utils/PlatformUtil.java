/*
 * Detects Android by looking for "android" or "Android" anywhere in the java.vm.vendor system
 * property.
 */
package com.prilarex.utils;

public class PlatformUtil
{
    public static boolean isAndroid()
    {
        return isAndroid(System.getProperty("java.vm.vendor"));
    }

    static boolean isAndroid(String javaVendor)
    {
        // matches must fit the whole string, hence the leading and trailing .*; a null vendor
        // throws NullPointerException.
        return javaVendor.matches(".*[Aa]ndroid.*");
    }
}
