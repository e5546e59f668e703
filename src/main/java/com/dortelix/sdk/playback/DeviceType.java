package com.dortelix.sdk.playback;

/**
 * UPnP device type (jUPnP's DeviceType), e.g. namespace "schemas-upnp-org", type name "MediaRenderer".
 */
public final class DeviceType {
    final org.jupnp.model.types.DeviceType type;

    DeviceType(org.jupnp.model.types.DeviceType type) {
        this.type = type;
    }

    public String getNamespace() {
        return type.getNamespace();
    }

    public String getTypeName() {
        return type.getType();
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
