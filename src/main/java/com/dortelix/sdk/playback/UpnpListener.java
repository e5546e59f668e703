package com.dortelix.sdk.playback;

import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.registry.DefaultRegistryListener;

/**
 * Registry listener in the SDK's form (on jUPnP's DefaultRegistryListener). Each event is a
 * DeviceInfo: onAdded, onUpdated and onRemoved for a device found on the network once its
 * description has been read, updated (it renewed its announcement) or gone (it said bye-bye, or
 * its announcement expired), onBye for a local device removed, onNotify for a device whose
 * description could not be read. Called on jUPnP's registry threads.
 */
public abstract class UpnpListener extends DefaultRegistryListener implements ServerListener {

    public abstract void onAdded(UpnpEvent info);

    public abstract void onRemoved(UpnpEvent info);

    public abstract void onUpdated(UpnpEvent info);

    public abstract void onBye(UpnpEvent info);

    public abstract void onNotify(DeviceNotification notification);

    @Override
    public void remoteDeviceAdded(org.jupnp.registry.Registry registry, RemoteDevice device) {
        onAdded(new DeviceInfo(device));
    }

    @Override
    public void remoteDeviceUpdated(org.jupnp.registry.Registry registry, RemoteDevice device) {
        onUpdated(new DeviceInfo(device));
    }

    @Override
    public void remoteDeviceRemoved(org.jupnp.registry.Registry registry, RemoteDevice device) {
        onRemoved(new DeviceInfo(device));
    }

    @Override
    public void localDeviceRemoved(org.jupnp.registry.Registry registry, LocalDevice device) {
        onBye(new DeviceInfo(device));
    }

    @Override
    public void remoteDeviceDiscoveryFailed(org.jupnp.registry.Registry registry, RemoteDevice device,
            Exception exception) {
        onNotify(new DeviceNotification(device));
    }
}
