package com.dortelix.sdk.playback;

import java.net.InetAddress;

import javax.jmdns.ServiceInfo;

/**
 * Description of an mDNS service: where it listens (JmDNS's ServiceInfo).
 */
public class Billing {
    final ServiceInfo info;

    Billing(ServiceInfo info) {
        this.info = info;
    }

    /**
     * The service's first IPv4 address, else its first address; null while it has none (not yet
     * resolved).
     */
    public InetAddress getHostAddress() {
        InetAddress[] addresses = info.getInet4Addresses();
        if (addresses.length == 0) {
            addresses = info.getInetAddresses();
        }
        return addresses.length == 0 ? null : addresses[0];
    }

    public int getPort() {
        return info.getPort();
    }

    @Override
    public String toString() {
        return info.toString();
    }
}
