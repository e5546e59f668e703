package com.dortelix.sdk.playback;

/**
 * Factory of the UPnP protocols (jUPnP's ProtocolFactory), handed to the router.
 */
public final class ProtocolFactory {
    final org.jupnp.protocol.ProtocolFactory factory;

    ProtocolFactory(org.jupnp.protocol.ProtocolFactory factory) {
        this.factory = factory;
    }
}
