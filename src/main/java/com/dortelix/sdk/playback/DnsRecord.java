package com.dortelix.sdk.playback;

import javax.jmdns.impl.DNSRecord;

/**
 * Resource record of an mDNS message (JmDNS's DNSRecord).
 */
public class DnsRecord {
    final DNSRecord record;

    DnsRecord(DNSRecord record) {
        this.record = record;
    }

    /**
     * SRV record: where a service listens (JmDNS's DNSRecord.Service).
     */
    public static class Service extends DnsRecord {

        public Service(String name, DnsRecordClass recordClass, boolean unique, int ttl, int priority, int weight,
                int port, String server) {
            super(new DNSRecord.Service(name, recordClass.toJmdns(), unique, ttl, priority, weight, port, server));
        }
    }
}
