/*
 * Builds dot-separated mDNS service and type names and splits them into their parts. Each split
 * method returns null when the input does not match its pattern.
 */
package com.prilarex.mdns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceNames {
    /**
     * Splits off the first two labels, and the rest is the domain: "_http._tcp.local." gives
     * "_http", "_tcp" and "local.".
     */
    private final static Pattern FQ_TYPENAME_PATTERN = Pattern.compile("([^.]+)\\.([^.]+)\\.(.*)");
    /**
     * Splits at the first dot only: "printer._http._tcp.local." gives instance "printer" and type
     * "_http._tcp.local.".
     */
    private final static Pattern FQ_SERVICENAME_PATTERN = Pattern.compile("([^.]+)\\.(.+)");

    public static String fqServiceTypeFromFQServiceName(String fqServiceName) {
        Matcher matcher = FQ_SERVICENAME_PATTERN.matcher(fqServiceName);
        return (matcher.matches()) ? matcher.group(2) : null;
    }

    public static String instanceNameFromFQServiceName(String fqServiceName) {
        Matcher matcher = FQ_SERVICENAME_PATTERN.matcher(fqServiceName);
        return (matcher.matches()) ? matcher.group(1) : null;
    }

    public static String appNameFromFQTypeName(String fqTypeName) {
        Matcher matcher = FQ_TYPENAME_PATTERN.matcher(fqTypeName);
        return (matcher.matches()) ? matcher.group(1) : null;
    }

    public static String protocolNameFromFQTypeName(String fqTypeName) {
        Matcher matcher = FQ_TYPENAME_PATTERN.matcher(fqTypeName);
        return (matcher.matches()) ? matcher.group(2) : null;
    }

    public static String serviceDomainFromFQTypeName(String fqTypeName) {
        Matcher matcher = FQ_TYPENAME_PATTERN.matcher(fqTypeName);
        return (matcher.matches()) ? matcher.group(3) : null;
    }

    public static String fqServiceName(String instanceName, String appName, String protocol, String parentDomain) {
        // A trailing dot is added only when missing: ("a", "_http", "_tcp", "local") gives
        // "a._http._tcp.local.", and "local." is left as is.
        return instanceName + '.' + appName + '.' + protocol + '.' + (!parentDomain.endsWith(".") ? (parentDomain + '.') : parentDomain);
    }

    public static String fqTypeName(String appName, String protocol, String parentDomain) {
        return appName + '.' + protocol + '.' + (!parentDomain.endsWith(".") ? (parentDomain + '.') : parentDomain);
    }
}
