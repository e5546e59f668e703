package com.dortelix.sdk.playback;

import javax.jmdns.impl.constants.DNSState;

/**
 * Announcement state of an mDNS host or service, with the constants of JmDNS's DNSState.
 */
public enum DnsState {
    PROBING_1,
    PROBING_2,
    PROBING_3,
    ANNOUNCING_1,
    ANNOUNCING_2,
    ANNOUNCED,
    CANCELING_1,
    CANCELING_2,
    CANCELING_3,
    CANCELED,
    CLOSING,
    CLOSED;

    DNSState toJmdns() {
        return DNSState.valueOf(name());
    }

    public DnsState advance() {
        return valueOf(toJmdns().advance().name());
    }

    public boolean isProbing() {
        return toJmdns().isProbing();
    }

    public boolean isAnnounced() {
        return toJmdns().isAnnounced();
    }
}
