package com.dortelix.sdk.playback;

import org.jupnp.model.meta.UDAVersion;

/**
 * UPnP architecture version of a device (jUPnP's UDAVersion).
 */
public final class DeviceVersion {
    final UDAVersion version;

    public DeviceVersion(int major, int minor) {
        this.version = new UDAVersion(major, minor);
    }
}
