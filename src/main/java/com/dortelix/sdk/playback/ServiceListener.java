package com.dortelix.sdk.playback;

/**
 * Listener of mDNS services of one type (JmDNS's ServiceListener), registered with
 * ServiceClient.registerHandler. Called on JmDNS's threads.
 */
public interface ServiceListener {

    void serviceAdded(ServiceEvent event);

    void serviceRemoved(ServiceEvent event);

    void serviceResolved(ServiceEvent event);
}
