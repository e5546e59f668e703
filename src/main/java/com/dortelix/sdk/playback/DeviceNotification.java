package com.dortelix.sdk.playback;

/**
 * A device that was announced but whose description could not be read, as reported to
 * UpnpListener.onNotify.
 */
public class DeviceNotification extends DeviceInfo {

    DeviceNotification(org.jupnp.model.meta.RemoteDevice device) {
        super(device);
    }
}
