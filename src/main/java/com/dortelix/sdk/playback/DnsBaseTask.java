package com.dortelix.sdk.playback;

import java.io.IOException;
import java.util.Timer;

import javax.jmdns.impl.DNSIncoming;
import javax.jmdns.impl.DNSOutgoing;
import javax.jmdns.impl.tasks.DNSTask;

/**
 * Timed mDNS task on JmDNS's DNSTask: filling messages is JmDNS's (a full message is sent and a new
 * one returned). start(Timer) schedules the task by its tick(Timer).
 */
public abstract class DnsBaseTask extends DNSTask {
    protected final DnsService dns;

    protected DnsBaseTask(DnsService dns) {
        super(dns.jmdns);
        this.dns = dns;
    }

    public abstract void tick(Timer timer);

    @Override
    public void start(Timer timer) {
        tick(timer);
    }

    public DnsMessage addQuestion(DnsMessage message, DnsQuestion question) throws IOException {
        return wrap(message, addQuestion(message.out, question.question));
    }

    public DnsMessage addAnswer(DnsMessage message, DNSIncoming incoming, DnsRecord answer) throws IOException {
        return wrap(message, addAnswer(message.out, incoming, answer.record));
    }

    public DnsMessage addAuthoritativeAnswer(DnsMessage message, DnsRecord answer) throws IOException {
        return wrap(message, addAuthoritativeAnswer(message.out, answer.record));
    }

    private static DnsMessage wrap(DnsMessage message, DNSOutgoing out) {
        return out == message.out ? message : new DnsMessage(out);
    }
}
