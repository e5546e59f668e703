package com.dortelix.sdk.playback;

import org.jupnp.model.types.UDAServiceId;

/**
 * Service id in the UPnP forum namespace (jUPnP's UDAServiceId), e.g. "AVTransport".
 */
public final class ServiceId {
    final org.jupnp.model.types.ServiceId id;

    public ServiceId(String id) {
        this.id = new UDAServiceId(id);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
