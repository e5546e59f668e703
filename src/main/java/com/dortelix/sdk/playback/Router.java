package com.dortelix.sdk.playback;

/**
 * Network transports of the UPnP stack (jUPnP's Router), as made by ConfiguredServer.createRouter.
 */
public class Router {
    final org.jupnp.transport.Router router;

    Router(org.jupnp.transport.Router router) {
        this.router = router;
    }
}
