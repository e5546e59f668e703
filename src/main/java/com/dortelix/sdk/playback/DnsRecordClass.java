package com.dortelix.sdk.playback;

import javax.jmdns.impl.constants.DNSRecordClass;

/**
 * DNS record class (JmDNS's DNSRecordClass).
 */
public enum DnsRecordClass {
    CLASS_IN;

    DNSRecordClass toJmdns() {
        return DNSRecordClass.valueOf(name());
    }
}
