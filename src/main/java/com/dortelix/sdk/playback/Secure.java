/*
 * Adapts a JmDNS ServiceInfoImpl to the SDK's DnsStatefulObject by delegating each call to it. SDK
 * types are translated on the way: DnsState through toJmdns, the host through its hostInfo, and
 * the returned records through DnsService.wrap.
 */
package com.dortelix.sdk.playback;

import java.util.Collection;

import javax.jmdns.impl.ServiceInfoImpl;
import javax.jmdns.impl.constants.DNSRecordClass;

/**
 * A service this host announces, with its announcement state (JmDNS's ServiceInfoImpl).
 */
public final class Secure extends Billing implements DnsStatefulObject {
    /**
     * Typed as ServiceInfoImpl so that the answers, task-association and state methods can be
     * called without a cast.
     */
    private final ServiceInfoImpl impl;

    Secure(ServiceInfoImpl impl) {
        super(impl);
        this.impl = impl;
    }

    public String getQualifiedName() {
        return impl.getQualifiedName();
    }

    public int getPriority() {
        return impl.getPriority();
    }

    public int getWeight() {
        return impl.getWeight();
    }

    /**
     * The service's unique records (SRV, TXT, addresses) of any class.
     */
    public Collection<DnsRecord> getAnswers(int ttl, DnsService.Host localHost) {
        // The true flag asks JmDNS for unique records only; CLASS_ANY matches records of every
        // class.
        return DnsService.wrap(impl.answers(DNSRecordClass.CLASS_ANY, true, ttl, localHost.hostInfo));
    }

    public void associateWithTask(DnsBaseTask task, DnsState state) {
        impl.associateWithTask(task, state.toJmdns());
    }

    public void removeAssociationWithTask(DnsBaseTask task) {
        impl.removeAssociationWithTask(task);
    }

    public boolean isAssociatedWithTask(DnsBaseTask task, DnsState state) {
        return impl.isAssociatedWithTask(task, state.toJmdns());
    }

    @Override
    public boolean advanceState(DnsBaseTask task) {
        return impl.advanceState(task);
    }
}
