package com.dortelix.sdk.playback;

/**
 * Something whose mDNS announcement state a DnsTask moves on (JmDNS's DNSStatefulObject).
 */
public interface DnsStatefulObject {

    /**
     * Moves to the next state if the task is the one associated with this object.
     */
    boolean advanceState(DnsBaseTask task);
}
