package com.dortelix.sdk.playback;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Devices known to the UPnP stack (jUPnP's Registry).
 */
public final class Registry {
    private final org.jupnp.registry.Registry registry;

    Registry(org.jupnp.registry.Registry registry) {
        this.registry = registry;
    }

    /**
     * A copy: the devices known now.
     */
    public Collection<DeviceInfo> getDevices() {
        Collection<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        for (org.jupnp.model.meta.Device<?, ?, ?> device : registry.getDevices()) {
            devices.add(new DeviceInfo(device));
        }
        return devices;
    }

    public void addListener(ServerListener listener) {
        registry.addListener(listener);
    }

    /**
     * Forgets every device found on the network (each one is reported removed to the listeners),
     * so the next search finds them again.
     */
    public void clear() {
        registry.removeAllRemoteDevices();
    }

    /**
     * Removes the local devices; the control point registers none.
     */
    public void reset() {
        registry.removeAllLocalDevices();
    }
}
