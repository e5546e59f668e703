package com.dortelix.sdk.playback;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * mDNS client on JmDNS. Close it to stop it.
 */
public class ServiceClientImpl extends ServiceClient {
    private final JmDNS jmdns;
    private final WifiManager.MulticastLock multicastLock;

    /**
     * Bound to the address JmDNS picks for this host.
     */
    public ServiceClientImpl() throws IOException {
        this(JmDNS.create(), null);
    }

    private ServiceClientImpl(JmDNS jmdns, WifiManager.MulticastLock multicastLock) {
        this.jmdns = jmdns;
        this.multicastLock = multicastLock;
    }

    /**
     * Bound to this device's local IPv4 address (NetworkUtils.getLocalIpAddress). Android drops
     * multicast packets, and so mDNS answers, unless a Wi-Fi multicast lock is held: the client
     * holds one until it is closed (permission CHANGE_WIFI_MULTICAST_STATE; without it the client
     * runs without the lock).
     */
    public static ServiceClientImpl create(Context context) throws IOException {
        WifiManager.MulticastLock lock = null;
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            try {
                lock = wifi.createMulticastLock("ZappoTV mDNS");
                lock.setReferenceCounted(false);
                lock.acquire();
            } catch (SecurityException e) {
                lock = null;
            }
        }
        try {
            String address = NetworkUtils.getLocalIpAddress();
            return new ServiceClientImpl(
                    JmDNS.create(address == null ? null : InetAddress.getByName(address)), lock);
        } catch (IOException e) {
            if (lock != null) {
                lock.release();
            }
            throw e;
        }
    }

    /**
     * Starts browsing for services of the given type, e.g. "_airplay._tcp.local.", and reports them
     * to the handler.
     */
    @Override
    public void registerHandler(String name, final ServiceListener handler) {
        jmdns.addServiceListener(name, new javax.jmdns.ServiceListener() {
            @Override
            public void serviceAdded(javax.jmdns.ServiceEvent event) {
                handler.serviceAdded(new ServiceEvent(event, ServiceClientImpl.this));
            }

            @Override
            public void serviceRemoved(javax.jmdns.ServiceEvent event) {
                handler.serviceRemoved(new ServiceEvent(event, ServiceClientImpl.this));
            }

            @Override
            public void serviceResolved(javax.jmdns.ServiceEvent event) {
                handler.serviceResolved(new ServiceEvent(event, ServiceClientImpl.this));
            }
        });
    }

    @Override
    public Billing lookupServiceInfo(String type, String name) {
        return getServiceInfo(type, name);
    }

    /**
     * Resolves a service of the given type and name, waiting up to JmDNS's timeout; null when it
     * does not answer.
     */
    public Billing getServiceInfo(String type, String name) {
        ServiceInfo info = jmdns.getServiceInfo(type, name);
        return info == null ? null : new Billing(info);
    }

    /**
     * Stops browsing and announcing, and lets go of the multicast lock.
     */
    @Override
    public void close() {
        try {
            jmdns.close();
        } catch (IOException e) {
            // JmDNS has stopped its threads already; only closing the socket failed
        } finally {
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
        }
    }
}
