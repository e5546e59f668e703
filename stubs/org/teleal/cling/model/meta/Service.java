/*
 * Stand-in for Cling 1.x's org.teleal.cling.model.meta.Service (Cling is served by no registry).
 * Wraps a jUPnP 3.0.4 Service.
 */
package org.teleal.cling.model.meta;

public class Service {

    private final org.jupnp.model.meta.Service<?, ?> service;

    public Service(org.jupnp.model.meta.Service<?, ?> service) {
        this.service = service;
    }

    public org.jupnp.model.meta.Service<?, ?> getJupnpService() {
        return service;
    }

    public Device getDevice() {
        return Device.wrap(service.getDevice());
    }
}
