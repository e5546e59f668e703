package com.dortelix.sdk.playback;

import org.jupnp.model.meta.RemoteService;

/**
 * A service of a UPnP device (jUPnP's Service).
 */
public class Service {
    final org.jupnp.model.meta.Service service;
    public final ServiceType serviceType;

    Service(org.jupnp.model.meta.Service service) {
        this.service = service;
        this.serviceType = new ServiceType(service.getServiceType());
    }

    /**
     * Location of the service description (SCPD) as the device gives it, usually a path on the
     * device's base URL; null for a service that is not a remote one.
     */
    public String getPath() {
        if (service instanceof RemoteService && ((RemoteService) service).getDescriptorURI() != null) {
            return ((RemoteService) service).getDescriptorURI().toString();
        }
        return null;
    }

    @Override
    public String toString() {
        return service.toString();
    }
}
