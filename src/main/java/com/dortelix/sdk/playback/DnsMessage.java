package com.dortelix.sdk.playback;

import java.io.IOException;

import javax.jmdns.impl.DNSOutgoing;

/**
 * Outgoing mDNS message (JmDNS's DNSOutgoing).
 */
public final class DnsMessage {
    final DNSOutgoing out;

    DnsMessage(DNSOutgoing out) {
        this.out = out;
    }

    /**
     * @param flags header flags: 0 for a query, 0x8400 for an authoritative answer
     */
    public DnsMessage(int flags) {
        this(new DNSOutgoing(flags));
    }

    public boolean isEmpty() {
        return out.isEmpty();
    }

    public void addQuestion(DnsQuestion question) throws IOException {
        out.addQuestion(question.question);
    }
}
