/*
 * Publishes and discovers DNS-SD services over multicast DNS by adapting the mDNS library to the
 * MDNSProvider interface. Registration escapes the instance name, gathers IPv4 addresses from the
 * interfaces that configure collected, and registers through one shared MulticastDNSService. That
 * service is created lazily and dropped once the last registration is removed. Listening runs a
 * one-shot lookup per type, then one shared Browse whose callbacks keep discoveredServices current
 * and route events to the listener for the matching type; resolveService answers from that map.
 * configure should run before registerService, because it fills the interface list that supplies
 * the published addresses.
 */
package com.prilarex.mdns.mdnsjava;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.net.InetAddresses;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.prilarex.mdns.MDNSProvider;
import com.prilarex.mdns.MDNSService;
import com.prilarex.mdns.MDNSServiceListener;
import com.prilarex.mdns.ServiceNames;
import com.prilarex.utils.MoreStrings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.Normalizer;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.posick.mDNS.BindInfo;
import net.posick.mDNS.Browse;
import net.posick.mDNS.DNSSDListener;
import net.posick.mDNS.Lookup;
import net.posick.mDNS.MulticastDNSQuerier;
import net.posick.mDNS.MulticastDNSService;
import net.posick.mDNS.Querier;
import net.posick.mDNS.ServiceInstance;
import net.posick.mDNS.ServiceName;

import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.TextParseException;

public class MDNSJavaProvider implements MDNSProvider
{
    private static final Logger log = Logger.getLogger(MDNSJavaProvider.class.getName());
    /**
     * Shared by every listened type; null until the first addListener and again after
     * removeListener drops the last listener.
     */
    private Browse browser;
    /**
     * Created by the first registerService that finds addresses, and cleared by unregisterService
     * once registeredServices is empty.
     */
    private MulticastDNSService multicastDNSService;
    /**
     * Receives the browser's discovery callbacks and is built on the same querier as browser.
     */
    private MulticastDNSService lookupService;
    /**
     * Non-loopback interfaces that were up at the last configure; registerService takes its
     * published IPv4 addresses only from here.
     */
    private final Collection<NetworkInterface> publishedInterfaces = Lists.newArrayList();
    private final Collection<MDNSJavaService> registeredServices = Sets.newHashSet();
    /**
     * Keyed by full instance name, so a rediscovered instance replaces its earlier entry.
     */
    private final Map<ServiceName, MDNSJavaService> discoveredServices = Maps.newHashMap();
    /**
     * One listener per service type string; adding the same type again replaces the previous
     * listener.
     */
    private final Map<String, MDNSServiceListener> registeredListeners = Maps.newHashMap();

    @Override
    public void configure(Inet4Address interfaceAddress)
    {
        log.log(Level.INFO, "Configuring MDNS for interface {0}", interfaceAddress);
        // Only warns; existing registrations and multicastDNSService are kept as they are.
        if (multicastDNSService != null) {
            log.warning("RECONFIGURING WHILE SERVICES ARE PUBLISHED!");
        }
        publishedInterfaces.clear();
        // Every listener is told that every discovered service is gone, including services of
        // other types, before the map is cleared.
        for (Map.Entry<ServiceName, MDNSJavaService> entry : discoveredServices.entrySet()) {
            for (MDNSServiceListener listener : registeredListeners.values()) {
                listener.onServiceRemoved(entry.getValue());
            }
        }
        discoveredServices.clear();
        // A copy is needed because removeListener mutates registeredListeners. Removing all of
        // them closes the browser, so the re-adds build a fresh browser bound to the new interface
        // address.
        Map<String, MDNSServiceListener> tmpListeners = ImmutableMap.copyOf(registeredListeners);
        for (MDNSServiceListener l : tmpListeners.values()) {
            removeListener(l);
        }
        for (Map.Entry<String, MDNSServiceListener> entry : tmpListeners.entrySet()) {
            addListener(entry.getKey(), entry.getValue(), interfaceAddress);
        }
        try {
            // The list is rebuilt from scratch; if a SocketException stops the scan, it may stay
            // empty or partial, and later registrations then get fewer addresses or become
            // placeholders.
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs.hasMoreElements()) {
                NetworkInterface iface = ifs.nextElement();
                if (!iface.isLoopback() && iface.isUp()) {
                    publishedInterfaces.add(iface);
                }
            }
        }
        catch (SocketException ex) {
            log.log(Level.WARNING, "Unable to bind interface", ex);
        }
    }

    @Override
    public Future<? extends MDNSService> registerService(String instanceName, String appName, String protocol, String parentDomain, Inet4Address interfaceAddress, int port, Map<String, String> properties, String unqualifiedHostname)
    {
        // The instance label is escaped first, so for example "My TV" becomes "My\032TV".
        String serviceName = ServiceNames.fqServiceName(masterEscapeInstanceName(instanceName), appName, protocol, parentDomain);
        // The host is always an absolute name in the local domain, so "box" becomes "box.local.".
        String fqHostname = unqualifiedHostname + ".local.";
        ListenableFuture<? extends MDNSService> future;
        try {
            Name hostname = new Name(fqHostname);
            // Only IPv4 addresses are published, without loopback or wildcard addresses.
            final List<InetAddress> publishedAddresses = Lists.newArrayList();
            for (NetworkInterface iface : publishedInterfaces) {
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isAnyLocalAddress()) {
                        publishedAddresses.add(address);
                    }
                }
            }
            // With no usable address, nothing is announced and no multicast socket is opened.
            if (!publishedAddresses.isEmpty()) {
                try {
                    // The interface address only takes effect for the registration that creates
                    // the shared service; later registrations reuse its binding.
                    if (multicastDNSService == null) {
                        Querier querier;
                        // A null address binds to the wildcard interface, as the log states;
                        // otherwise the querier binds to the given address and the standard mDNS
                        // IPv4 group 224.0.0.251.
                        if (interfaceAddress == null) {
                            querier = new MulticastDNSQuerier(Collections.EMPTY_LIST, true, false, (Resolver[]) null);
                            log.log(Level.INFO, "Binding mDNS service to wildcard interface");
                        }
                        else {
                            final BindInfo bindInfo = new BindInfo(interfaceAddress, InetAddress.getByName("224.0.0.251"), interfaceAddress);
                            log.log(Level.INFO, "Binding mDNS service to interface {0}", bindInfo);
                            querier = new MulticastDNSQuerier(ImmutableList.of(bindInfo), false, false, (Resolver[]) null);
                        }
                        multicastDNSService = new MulticastDNSService(querier);
                    }
                    ServiceInstance service = new ServiceInstance(new ServiceName(serviceName),
                            0, 0, port, hostname,
                            publishedAddresses.toArray(new InetAddress[publishedAddresses.size()]),
                            properties);
                    final ServiceInstance registeredService = multicastDNSService.register(service);
                    // A null from register becomes a failed future rather than an exception.
                    if (registeredService == null)
                    {
                        future = Futures.immediateFailedFuture(new RuntimeException("MDNS registration failed for unknown reason."));
                    }
                    else {
                        log.log(Level.INFO, "Registered service {0}", registeredService);
                        MDNSJavaService mdnsJavaService = new MDNSJavaService(registeredService);
                        if (interfaceAddress != null) {
                            NetworkInterface.getByInetAddress(interfaceAddress);
                        }
                        // Only tracked entries count toward the empty check in unregisterService
                        // that tears down the shared service.
                        registeredServices.add(mdnsJavaService);
                        // Every future returned here is already complete; nothing runs
                        // asynchronously.
                        future = Futures.immediateFuture(mdnsJavaService);
                    }
                }
                catch (IOException ex)
                {
                    log.log(Level.SEVERE, "Unable to open new MDNS service", ex);
                    future = Futures.immediateFailedFuture(ex);
                }
            }
            else
            {
                // The placeholder has no addresses and is never announced, yet it still counts in
                // registeredServices and so keeps the shared service alive.
                ServiceInstance service = new ServiceInstance(new ServiceName(serviceName), 0, 0, port, hostname,
                        new InetAddress[0], properties);
                log.log(Level.INFO, "Registering placeholder service {0}", service);
                MDNSJavaService mdnsJavaService = new MDNSJavaService(service);
                registeredServices.add(mdnsJavaService);
                future = Futures.immediateFuture(mdnsJavaService);
            }
        }
        catch (TextParseException ex)
        {
            // Reached when the host name or service name is not a valid DNS name.
            log.log(Level.SEVERE, "Unable to open new MDNS service", ex);
            future = Futures.immediateFailedFuture(ex);
        }
        return future;
    }

    @Override
    public void unregisterService(MDNSService handle)
    {
        try {
            // A handle not created by this provider throws ClassCastException here.
            MDNSJavaService mdnsJavaService = (MDNSJavaService) handle;
            log.log(Level.INFO, "Unregistering service {0}", handle.getFQServiceName());
            // The entry is removed before the empty check below, so unregistering the last service
            // closes the shared service and its querier.
            registeredServices.remove(mdnsJavaService);
            if (multicastDNSService != null) {
                multicastDNSService.unregister(mdnsJavaService.service);
                if (registeredServices.isEmpty()) {
                    multicastDNSService.close();
                    multicastDNSService.getQuerier().close();
                }
            }
        }
        catch (IOException ex)
        {
            log.log(Level.WARNING, "UNABLE TO UNREGISTER SERVICE", ex);
        }
        // This runs even after an IOException, so the reference is dropped and the next
        // registerService builds a new service.
        if (registeredServices.isEmpty()) {
            multicastDNSService = null;
        }
    }

    @Override
    public void addListener(final String fqServiceType, final MDNSServiceListener l, Inet4Address interfaceAddress)
    {
        log.log(Level.INFO, "Adding MDNS listener for {0} on {1}", new Object[]{fqServiceType, interfaceAddress});
        try {
            // The listener is recorded before any I/O, so it stays registered even if the lookup
            // below fails.
            registeredListeners.put(fqServiceType, l);
            Querier querier;
            if (interfaceAddress == null) {
                querier = new MulticastDNSQuerier(Collections.EMPTY_LIST, true, false, (Resolver[]) null);
            }
            else {
                querier = new MulticastDNSQuerier(ImmutableList.of(new BindInfo(interfaceAddress, InetAddress.getByName("224.0.0.251"), interfaceAddress)), false, false, (Resolver[]) null);
            }
            // This one-shot lookup hands services already on the network straight to this
            // listener; they are not stored in discoveredServices, so resolveService cannot see
            // them until the browser reports them.
            final Lookup lookup = new Lookup(querier, fqServiceType);
            final ServiceInstance[] foundServices = lookup.lookupServices();
            lookup.close();
            for (ServiceInstance service : foundServices) {
                l.onServiceAdded(new MDNSJavaService(service));
            }
            // Only the first listener creates the browser and its querier. The callbacks below
            // pass each event to the listener registered for its type, and later types are added
            // to the same browser.
            if (browser == null) {
                // The querier passed here belongs to the browser from now on, and removeListener
                // closes it through browser.getQuerier().
                browser = new Browse(querier, fqServiceType);
                this.lookupService = new MulticastDNSService(querier);
                lookupService.startServiceDiscovery(browser, new DNSSDListener() {
                    @Override
                    public void serviceDiscovered(Object id, ServiceInstance service) {
                        final MDNSJavaService mdnsService = new MDNSJavaService(service);
                        // The service is stored before notifying, so a listener can call
                        // resolveService from inside onServiceAdded.
                        discoveredServices.put(service.getName(), mdnsService);
                        MDNSServiceListener target = listenerFor(service.getName());
                        if (target != null) {
                            target.onServiceAdded(mdnsService);
                        }
                    }

                    @Override
                    public void serviceRemoved(Object id, ServiceInstance service) {
                        // Removal is by name, so it works even though the library passes a
                        // different ServiceInstance object.
                        discoveredServices.remove(service.getName());
                        MDNSServiceListener target = listenerFor(service.getName());
                        if (target != null) {
                            // The listener gets a new wrapper, not the object stored at discovery.
                            target.onServiceRemoved(new MDNSJavaService(service));
                        }
                    }

                    @Override
                    public void receiveMessage(Object id, Message m) {
                        log.log(Level.FINER, "Got DNS Message {0}", m);
                    }

                    @Override
                    public void handleException(Object id, Exception e) {
                        log.log(Level.WARNING, "Got exception whilst browsing MDNS.", e);
                    }
                });
            }
            else {
                // The new type joins the existing browser, which keeps its first querier and
                // interface binding. This call's querier served only the lookup and is closed.
                browser.addNames(new String[]{fqServiceType});
                querier.close();
            }
        }
        catch (IOException ex)
        {
            log.log(Level.WARNING, "UNABLE TO START MDNS BROWSER", ex);
        }
    }

    private MDNSServiceListener listenerFor(ServiceName name)
    {
        // Listeners are keyed by the service type, which is the instance name less its first
        // label; DNS names ignore case.
        for (Map.Entry<String, MDNSServiceListener> entry : registeredListeners.entrySet()) {
            // For example, an instance named Printer._ipp._tcp.local. has the type
            // _ipp._tcp.local., which matches a key that differs only in letter case. If several
            // keys differ only in case, the first in hash order wins.
            if (entry.getKey().equalsIgnoreCase(name.getServiceTypeName())) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public void removeListener(MDNSServiceListener l)
    {
        // Only one entry holding l is removed; if the same listener was added for several types,
        // the other entries remain.
        registeredListeners.values().remove(l);
        // Shared browsing state lives until the last listener is gone; type names are never taken
        // back out of the browser.
        if (registeredListeners.isEmpty()) {
            if (lookupService != null) {
                try
                {
                    // Each close has its own catch, so a failure in one still lets the others run
                    // and the fields are still cleared.
                    lookupService.close();
                }
                catch (IOException ex)
                {
                    log.log(Level.WARNING, "Couldn't close multicastDNSService", ex);
                }
                lookupService = null;
            }
            if (browser != null) {
                try
                {
                    browser.close();
                }
                catch (IOException ex)
                {
                    log.log(Level.WARNING, "Couldn't close browser", ex);
                }
                try
                {
                    browser.getQuerier().close();
                }
                catch (IOException ex)
                {
                    log.log(Level.WARNING, "Couldn't close querier", ex);
                }
                browser = null;
            }
        }
    }

    /**
     * Nothing to do here: browsing starts in addListener and stops in removeListener.
     */
    @Override
    public void startDiscovery()
    {
    }

    @Override
    public void stopDiscovery()
    {
    }

    @Override
    public void resolveService(String instanceName, String fqTypeName)
    {
        try {
            // The instance is escaped the same way as at registration, so the built name can equal
            // the key that the browser stored.
            ServiceName name = new ServiceName(masterEscapeInstanceName(instanceName), new ServiceName(fqTypeName));
            MDNSJavaService service = discoveredServices.get(name);
            if (service != null) {
                // A service counts as resolved only with an address and a non-zero port;
                // getAddress may block while it probes reachability. Names not in the map are
                // ignored without any log.
                if (service.getAddress() != null && service.getPort() != 0) {
                    // The lookup is exact and case-sensitive, unlike listenerFor.
                    MDNSServiceListener l = registeredListeners.get(fqTypeName);
                    if (l != null) {
                        l.onServiceResolved(service);
                    }
                }
                else {
                    log.warning("UNABLE TO RESOLVE SERVICE");
                }
            }
        }
        catch (TextParseException e) {
            log.log(Level.WARNING, "Unable to parse service type {0}", fqTypeName);
        }
    }

    /**
     * Reverses masterEscapeInstanceName: a backslash followed by three decimal digits becomes one
     * octet, and the collected octets are decoded as UTF-8. For example, "caf\195\169" yields the
     * octets C3 A9 and so "café".
     */
    static String masterUnescapeInstanceName(String hostName)
    {
        boolean escaped = false;
        int nDigits = 0;
        int value = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (char c: hostName.toCharArray()) {
            if (escaped) {
                try {
                    // A non-digit ends the escape, and both that character and any digits already
                    // read are dropped. An escape left unfinished at the end of the string is
                    // dropped too.
                    int digit = Integer.valueOf("" + c);
                    value = value * 10 + digit;
                    if (++nDigits == 3) {
                        // Values up to 999 fit the char, but only the low 8 bits survive the byte
                        // cast when written.
                        c = (char) value;
                        escaped = false;
                    } else continue;
                } catch (NumberFormatException e) {
                    log.log(Level.WARNING, "Bad escape code in string {0}", hostName);
                    escaped = false;
                    continue;
                }
            }
            else if (c == '\\') {
                escaped = true;
                value = 0;
                nDigits = 0;
                continue;
            }
            // Characters outside escapes are also written as their low 8 bits only.
            bos.write((byte) c);
        }
        return new String(bos.toByteArray(), Charsets.UTF_8);
    }

    static String masterEscapeInstanceName(String hostName) {
        final String escapedName;
        if (hostName.isEmpty()) {
            // An empty name becomes "x", so the label is never empty.
            escapedName = "x";
        }
        else {
            // Cutting to 63 characters first bounds the work; the 63-octet limit is enforced on
            // the next statement.
            String normalized = Normalizer.normalize(hostName.substring(0, Math.min(63, hostName.length())), Normalizer.Form.NFC);
            /* Note, we cannot simply truncate the bytes to length 63, because a (possibly multi-byte) UTF-8 encoded
             * character might be split between byte 63 and byte 64 of the UTF-8 encoded Instance Name.
             */
            // For example, 40 two-octet characters (80 octets) shrink to 31 characters (62
            // octets), and a surrogate pair cut in two loses its first half.
            byte[] octets = MoreStrings.truncateToUTF8Chars(normalized, 63).getBytes(Charsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < octets.length; ++i) {
                byte b = octets[i];
                // Java bytes are signed, so every octet of 128 or above tests below 33 and is
                // escaped, and b & 0xff prints its unsigned value. Space becomes \032, '.' becomes
                // \046, '\' becomes \092 and 'é' becomes \195\169, so the result can be up to four
                // times its octet count.
                if (b < 33 || b > 126 || b == '.' || b == '\\') {
                    sb.append("\\").append(String.format("%03d", b & 0xff));
                }
                else sb.append((char) b);
            }
            escapedName = sb.toString();
        }
        return escapedName;
    }

    static boolean isIpAddress(String canonicalHostName)
    {
        boolean isIp = false;
        if (canonicalHostName != null) {
            // A zone suffix after the last '%' is removed before the check, so "fe80::1%eth0" is
            // tested as "fe80::1". A null name gives false.
            final int pctIdx = canonicalHostName.lastIndexOf('%');
            isIp = InetAddresses.isInetAddress(pctIdx != -1 ? canonicalHostName.substring(0, pctIdx) : canonicalHostName);
        }
        return isIp;
    }

    /**
     * Holds only the library instance, so each accessor reads it live and does no caching.
     */
    private static class MDNSJavaService implements MDNSService
    {
        private ServiceInstance service;

        public MDNSJavaService(ServiceInstance service)
        {
            this.service = service;
        }

        @Override
        public String getFQServiceName()
        {
            // Only the instance label is unescaped, so "My\032TV" with type _http._tcp.local.
            // reads "My TV._http._tcp.local.".
            return masterUnescapeInstanceName(service.getName().getInstance()) + "." + service.getName().getServiceTypeName();
        }

        @Override
        public InetAddress getAddress()
        {
            InetAddress defaultIpV4Result=null;
            for (InetAddress address : service.getAddresses()) {
                if (address instanceof Inet4Address) {
                    if (defaultIpV4Result == null) {
                        defaultIpV4Result = address;
                    }
                    // isReachable may block up to 500 ms for each IPv4 address, so a list of
                    // unreachable addresses makes this call slow.
                    try {
                        if (address.isReachable(500)) {
                            // Prefer the first reachable IPv4 address.
                            return address;
                        }
                    } catch (IOException e) {
                        // ignore, we'll move to the next one
                    }
                }
            }
            // The fallback is the first IPv4 address even if unreachable, then the first address
            // of any family, and null if there are none.
            return defaultIpV4Result != null
                            ? defaultIpV4Result
                            : service.getAddresses() != null && service.getAddresses().length > 0
                                    ? service.getAddresses()[0]
                                    : null;
        }

        @Override
        public int getPort()
        {
            return service.getPort();
        }

        @Override
        public Map<String, String> getProperties()
        {
            // The text attributes are returned straight from the library instance.
            return service.getTextAttributes();
        }
    }
}
