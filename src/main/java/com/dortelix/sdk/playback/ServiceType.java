package com.dortelix.sdk.playback;

/**
 * UPnP service type (jUPnP's ServiceType), e.g. namespace "schemas-upnp-org", type name
 * "AVTransport", version 1.
 */
public final class ServiceType {
    final org.jupnp.model.types.ServiceType type;

    ServiceType(org.jupnp.model.types.ServiceType type) {
        this.type = type;
    }

    public String getNamespace() {
        return type.getNamespace();
    }

    public String getTypeName() {
        return type.getType();
    }

    public int getVersion() {
        return type.getVersion();
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
