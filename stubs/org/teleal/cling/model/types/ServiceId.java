/*
 * Stand-in for Cling 1.x's org.teleal.cling.model.types.ServiceId (Cling is served by no
 * registry). Wraps a jUPnP 3.0.4 ServiceId, which matches by namespace and id.
 */
package org.teleal.cling.model.types;

public class ServiceId {

    private final org.jupnp.model.types.ServiceId serviceId;

    public ServiceId(String namespace, String id) {
        serviceId = new org.jupnp.model.types.ServiceId(namespace, id);
    }

    public org.jupnp.model.types.ServiceId getJupnpServiceId() {
        return serviceId;
    }
}
