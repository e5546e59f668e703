package com.dortelix.sdk.playback;

import javax.jmdns.impl.constants.DNSRecordType;

/**
 * DNS record type of a question (JmDNS's DNSRecordType).
 */
public enum DnsRecordType {
    TYPE_ANY;

    DNSRecordType toJmdns() {
        return DNSRecordType.valueOf(name());
    }
}
