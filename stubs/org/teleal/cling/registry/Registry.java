/*
 * Stand-in for Cling 1.x's org.teleal.cling.registry.Registry (Cling is served by no registry).
 * Wraps a jUPnP 3.0.4 Registry: devices and listener events come out as Cling-style wrappers.
 */
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;

/**
 * Hands jUPnP's registry events on to Cling-style listeners through one forwarder per listener,
 * kept in a map so removeListener can detach it. Each event and each getDevices call builds new
 * device wrappers, where Cling passes the registry's own device objects; with a null jUPnP
 * registry, getDevices is empty and addListener does nothing.
 */
public class Registry {

    private final org.jupnp.registry.Registry registry;
    private final Map<RegistryListener, org.jupnp.registry.RegistryListener> listeners =
            new HashMap<RegistryListener, org.jupnp.registry.RegistryListener>();

    public Registry(org.jupnp.registry.Registry registry) {
        this.registry = registry;
    }

    /**
     * The devices known now, remote and local.
     */
    public Collection<Device> getDevices() {
        Collection<Device> devices = new ArrayList<Device>();
        if (registry != null) {
            for (org.jupnp.model.meta.Device<?, ?, ?> device : registry.getDevices()) {
                devices.add(Device.wrap(device));
            }
        }
        return devices;
    }

    public void addListener(final RegistryListener listener) {
        if (registry == null) {
            return;
        }
        org.jupnp.registry.RegistryListener forwarder = new org.jupnp.registry.DefaultRegistryListener() {
            @Override
            public void remoteDeviceDiscoveryStarted(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device) {
                listener.remoteDeviceDiscoveryStarted(Registry.this, new RemoteDevice(device));
            }

            @Override
            public void remoteDeviceDiscoveryFailed(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device, Exception ex) {
                listener.remoteDeviceDiscoveryFailed(Registry.this, new RemoteDevice(device), ex);
            }

            @Override
            public void remoteDeviceAdded(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device) {
                listener.remoteDeviceAdded(Registry.this, new RemoteDevice(device));
            }

            @Override
            public void remoteDeviceRemoved(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device) {
                listener.remoteDeviceRemoved(Registry.this, new RemoteDevice(device));
            }

            @Override
            public void localDeviceAdded(org.jupnp.registry.Registry r, org.jupnp.model.meta.LocalDevice device) {
                listener.localDeviceAdded(Registry.this, new LocalDevice(device));
            }

            @Override
            public void localDeviceRemoved(org.jupnp.registry.Registry r, org.jupnp.model.meta.LocalDevice device) {
                listener.localDeviceRemoved(Registry.this, new LocalDevice(device));
            }
        };
        synchronized (listeners) {
            if (listeners.containsKey(listener)) {
                return;
            }
            listeners.put(listener, forwarder);
        }
        registry.addListener(forwarder);
    }

    public void removeListener(RegistryListener listener) {
        org.jupnp.registry.RegistryListener forwarder;
        synchronized (listeners) {
            forwarder = listeners.remove(listener);
        }
        if (forwarder != null) {
            registry.removeListener(forwarder);
        }
    }
}
