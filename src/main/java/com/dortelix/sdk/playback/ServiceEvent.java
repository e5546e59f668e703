package com.dortelix.sdk.playback;

import javax.jmdns.ServiceInfo;

/**
 * An mDNS service appearing, going or being resolved (JmDNS's ServiceEvent).
 */
public final class ServiceEvent {
    private final javax.jmdns.ServiceEvent event;
    private final ServiceClientImpl client;

    ServiceEvent(javax.jmdns.ServiceEvent event, ServiceClientImpl client) {
        this.event = event;
        this.client = client;
    }

    /**
     * What is known of the service so far; null or without addresses until it is resolved.
     */
    public Billing getInfo() {
        ServiceInfo info = event.getInfo();
        return info == null ? null : new Billing(info);
    }

    /**
     * The client that reported the event, to resolve the service with.
     */
    public ServiceClientImpl getDns() {
        return client;
    }

    /**
     * Fully qualified service type, e.g. "_airplay._tcp.local.".
     */
    public String getType() {
        return event.getType();
    }

    /**
     * Instance name of the service, e.g. "Living Room".
     */
    public String getName() {
        return event.getName();
    }

    @Override
    public String toString() {
        return event.toString();
    }
}
