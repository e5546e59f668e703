package com.dortelix.sdk.playback;

import java.net.URL;

import org.jupnp.model.meta.RemoteDeviceIdentity;

/**
 * Identity of a device found on the network (jUPnP's RemoteDeviceIdentity): adds the URL its
 * description was read from.
 */
public class RemoteIdentity extends DeviceInfo.Identity {
    public final URL descriptorUrl;

    RemoteIdentity(RemoteDeviceIdentity identity) {
        super(identity);
        this.descriptorUrl = identity.getDescriptorURL();
    }
}
