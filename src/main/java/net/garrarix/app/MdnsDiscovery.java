/*
 * Finds hosts on the local network by mDNS. startScan takes a multicast lock and starts NsdManager
 * discovery for one service type, and the discovery listener resolves each newly seen name and
 * reports its IPv4 address through MdnsListener. Resolves run one at a time, gated by a
 * single-permit semaphore that the resolve callbacks release. Names are normalised by dropping a
 * numeric "-N" suffix, and a lost service is removed from the seen set so it can be resolved
 * again. stopScan is meant to follow startScan; it releases the lock and stops discovery.
 */
package net.garrarix.app;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import app.core.DebugLog;

import java.util.HashSet;
import java.util.concurrent.Semaphore;

public class MdnsDiscovery {
    private final static String SERVICE_TYPE = "_garrarix_datad._udp";
    private NsdManager.DiscoveryListener discoveryListener;
    private WifiManager.MulticastLock multicastLock;
    private String serviceName = "garraRix";
    private NsdManager nsdManager;
    /**
     * Names already sent to resolve during this scan. startScan replaces the set, so it is null
     * until the first scan.
     */
    private HashSet <String> foundServices;
    /**
     * One permit: a resolve thread takes it before calling resolveService, and the resolve
     * listener gives it back on success or failure, so at most one resolve is in flight.
     */
    private Semaphore resolveSemaphore = new Semaphore(1);
    private MdnsListener listener;

    public MdnsDiscovery(Context context, MdnsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private Context context;
    public interface MdnsListener {
        void onHostResolved(final String hostname, final String address);
        void onHostLost(final String hostname);
    }
    private NsdManager.DiscoveryListener createDiscoveryListener() {
        return new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String regType) {
                DebugLog.debug("DDD", "MDNS: Service discovery started");
            }
            @Override
            public void onDiscoveryStopped(String regType) {
                DebugLog.debug("DDD", "MDNS: Discovery stopped: " + regType);
            }
            @Override public void onServiceFound(NsdServiceInfo mdnsService) {
                // With the numeric suffix stripped, "garraRix-2" and "garraRix" count as the same
                // name, and only the first one seen is resolved.
                final String serviceName = stripInstanceSuffix(mdnsService.getServiceName());
                resolveNewService(serviceName, mdnsService);
            }
            @Override public void onServiceLost(NsdServiceInfo service) {
                final String serviceName = stripInstanceSuffix(service.getServiceName());
                DebugLog.debug("DDD", "MDNS: Service lost: " + serviceName);
                // Forgetting the name lets a later onServiceFound for it resolve again.
                foundServices.remove(serviceName);
                listener.onHostLost(serviceName);
            }
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                DebugLog.debug("DDD", "MDNS: Start discovery failed: Error code:" + errorCode);
                nsdManager.stopServiceDiscovery(this);
            }
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                DebugLog.debug("DDD", "MDNS: Stop discovery failed: Error code:" + errorCode);
                nsdManager.stopServiceDiscovery(this);
            }
        };
    }

    private NsdManager.ResolveListener createResolveListener(final String name) {
        return new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                DebugLog.debug("DDD", "MDNS: Resolve failed for " + stripInstanceSuffix(serviceInfo.getServiceName()) + "(" + name + ") - " + errorCode);
                resolveSemaphore.release();
            }
            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // The permit is released before the address is read, so the next waiting resolve
                // can start.
                resolveSemaphore.release();
                final String serviceName = stripInstanceSuffix(serviceInfo.getServiceName());
                String address = serviceInfo.getHost().getHostAddress();
                // An address containing ':' is IPv6 and is only logged; the listener hears about
                // IPv4 addresses only.
                if (address.indexOf(":") >= 0) {
                    DebugLog.debug("DDD", "MDNS: IPv6 addr ignored:" + serviceName + " - " + address);
                } else {
                    listener.onHostResolved(serviceName, address);
                }
            }
        };
    }

    private void resolveNewService(final String serviceName, final NsdServiceInfo serviceInfo) {
        // add returns false for a name already seen, so each name is resolved at most once until
        // it is lost. The wait for the semaphore happens on a new thread, so the discovery
        // callback never blocks.
        if (foundServices.add(serviceName)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        resolveSemaphore.acquire();
                        nsdManager.resolveService(serviceInfo, createResolveListener(serviceName));
                    } catch(Exception e) {
                        DebugLog.debug("DDD-WEMO", "nsd_mutex op failed - " + e);
                    }
                }
            }).start();
        }
    }

    private String stripInstanceSuffix(String serviceName) {
        // Only the first hyphen counts. The remainder is parsed with its hyphen, so "-2" parses as
        // -2 and the name is cut to the part before it; "host-a" or "a-b-2" fail to parse and are
        // returned unchanged.
        int hyphenIndex = serviceName.indexOf("-");
        if (hyphenIndex < 0)  return serviceName;
        String possNum = serviceName.substring(hyphenIndex);
        try {
            Integer.parseInt(possNum);
            return serviceName.substring(0, hyphenIndex);
        } catch(NumberFormatException e) {
            return serviceName;
        }
    }

    public void startScan() {
        DebugLog.debug("DDD", "MDNS: start scan");
        // hold a multicast lock so mDNS packets reach the app
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock("multicastLock");
        // Reference counted: the one acquire below is matched by the single release in stopScan.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();

        // A fresh set for each scan, so names found in an earlier scan are resolved again.
        foundServices = new HashSet<>();

        nsdManager = (NsdManager)context.getSystemService(Context.NSD_SERVICE);
        discoveryListener = createDiscoveryListener();
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public void stopScan() {
        // The lock doubles as the record that a scan is running; without it nothing is stopped.
        if (multicastLock != null) {
            DebugLog.debug("DDD", "MDNS: stop scan");
            multicastLock.release();
            multicastLock = null;
            nsdManager.stopServiceDiscovery(discoveryListener);
            nsdManager = null;
        } else {
            DebugLog.debug("DDD", "MDNS: tearDown called without a lock");
        }
    }

}  // MdnsDiscovery
