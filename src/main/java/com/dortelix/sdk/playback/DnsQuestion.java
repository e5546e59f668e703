/*
 * Builds mDNS questions through JmDNS's DNSQuestion.newQuestion, converting the SDK's record type
 * and class enums by name; create is the only way to make one.
 */
package com.dortelix.sdk.playback;

import javax.jmdns.impl.DNSQuestion;

/**
 * Question of an outgoing mDNS message (JmDNS's DNSQuestion).
 */
public final class DnsQuestion {
    final DNSQuestion question;

    private DnsQuestion(DNSQuestion question) {
        this.question = question;
    }

    public static DnsQuestion create(String name, DnsRecordType type, DnsRecordClass recordClass, boolean unique) {
        return new DnsQuestion(DNSQuestion.newQuestion(name, type.toJmdns(), recordClass.toJmdns(), unique));
    }
}
