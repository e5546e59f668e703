/*
 * Passes calls straight to one JmDNSImpl, turning SDK wrappers into JmDNS objects and back. Timed
 * tasks use it to send messages, tie themselves to a DnsState through the association methods and
 * move that state on through advanceState; the probe time and probe count map onto JmDNS's
 * throttle fields. getServices and Host.getAnswers return fresh collections of wrappers.
 */
package com.dortelix.sdk.playback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Random;

import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.DNSRecord;
import javax.jmdns.impl.HostInfo;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceInfoImpl;
import javax.jmdns.impl.constants.DNSRecordClass;

/**
 * The mDNS responder of this host (JmDNS's JmDNSImpl) as its timed tasks see it.
 */
public final class DnsService implements DnsStatefulObject {
    final JmDNSImpl jmdns;

    DnsService(JmDNSImpl jmdns) {
        this.jmdns = jmdns;
    }

    public static Random getRandom() {
        return JmDNSImpl.getRandom();
    }

    public String getName() {
        return jmdns.getName();
    }

    public Host getLocalHost() {
        return new Host(jmdns.getLocalHost());
    }

    /**
     * The services this host announces, by key; a copy.
     */
    public java.util.Map<String, Billing> getServices() {
        java.util.Map<String, Billing> services = new LinkedHashMap<String, Billing>();
        for (java.util.Map.Entry<String, ServiceInfo> entry : jmdns.getServices().entrySet()) {
            ServiceInfo info = entry.getValue();
            // ServiceInfoImpl entries get the Secure wrapper and any other ServiceInfo the plain
            // Billing wrapper; the LinkedHashMap keeps the order in which JmDNS's map iterates.
            services.put(entry.getKey(),
                    info instanceof ServiceInfoImpl ? new Secure((ServiceInfoImpl) info) : new Billing(info));
        }
        return services;
    }

    public void send(DnsMessage message) throws IOException {
        jmdns.send(message.out);
    }

    /**
     * state.toJmdns() maps the SDK state to JmDNS's by constant name, so both enums must share
     * that name.
     */
    public void associateWithTask(DnsBaseTask task, DnsState state) {
        jmdns.associateWithTask(task, state.toJmdns());
    }

    public void removeAssociationWithTask(DnsBaseTask task) {
        jmdns.removeAssociationWithTask(task);
    }

    public boolean isAssociatedWithTask(DnsBaseTask task, DnsState state) {
        return jmdns.isAssociatedWithTask(task, state.toJmdns());
    }

    @Override
    public boolean advanceState(DnsBaseTask task) {
        return jmdns.advanceState(task);
    }

    /**
     * Backed by JmDNS's throttle increment time, not by a field of its own.
     */
    public long getLastProbeTime() {
        return jmdns.getLastThrottleIncrement();
    }

    public void setLastProbeTime(long time) {
        jmdns.setLastThrottleIncrement(time);
    }

    /**
     * The probe count is JmDNS's throttle counter; setProbeCount overwrites it.
     */
    public int getProbeCount() {
        return jmdns.getThrottle();
    }

    public void setProbeCount(int count) {
        jmdns.setThrottle(count);
    }

    public boolean isProbing() {
        return jmdns.isProbing();
    }

    public boolean isCanceling() {
        return jmdns.isCanceling();
    }

    public boolean isCanceled() {
        return jmdns.isCanceled();
    }

    public void recover() {
        jmdns.recover();
    }

    public void startAnnouncing() {
        jmdns.startAnnouncer();
    }

    /**
     * This host's name and addresses (JmDNS's HostInfo).
     */
    public static final class Host {
        final HostInfo hostInfo;

        Host(HostInfo hostInfo) {
            this.hostInfo = hostInfo;
        }

        public String getName() {
            return hostInfo.getName();
        }

        /**
         * The host's address records, of any class.
         */
        public Collection<DnsRecord> getAnswers(boolean unique, int ttl) {
            // CLASS_ANY asks HostInfo for records of every class; unique and ttl are handed on to
            // each record.
            return wrap(hostInfo.answers(DNSRecordClass.CLASS_ANY, unique, ttl));
        }
    }

    /**
     * Copies into a new ArrayList sized to the input, wrapping each DNSRecord in order; an empty
     * input yields an empty list.
     */
    static Collection<DnsRecord> wrap(Collection<DNSRecord> records) {
        Collection<DnsRecord> result = new ArrayList<DnsRecord>(records.size());
        for (DNSRecord record : records) {
            result.add(new DnsRecord(record));
        }
        return result;
    }
}
