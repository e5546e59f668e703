/*
 * Stand-in for Cling 1.x's org.teleal.cling.model.meta.Device (Cling is served by no registry).
 * Wraps a jUPnP 3.0.4 Device. Two wrappers are equal when they wrap the same device (same UDN).
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.ServiceId;

public class Device {

    protected final org.jupnp.model.meta.Device<?, ?, ?> device;

    protected Device(org.jupnp.model.meta.Device<?, ?, ?> device) {
        this.device = device;
    }

    /**
     * The wrapper of a jUPnP device: RemoteDevice, LocalDevice or Device.
     */
    public static Device wrap(org.jupnp.model.meta.Device<?, ?, ?> device) {
        if (device instanceof org.jupnp.model.meta.RemoteDevice) {
            return new RemoteDevice((org.jupnp.model.meta.RemoteDevice) device);
        }
        if (device instanceof org.jupnp.model.meta.LocalDevice) {
            return new LocalDevice((org.jupnp.model.meta.LocalDevice) device);
        }
        return device != null ? new Device(device) : null;
    }

    public DeviceDetails getDetails() {
        return new DeviceDetails(device.getDetails());
    }

    /**
     * The service with this id, of this device or of an embedded one, or null.
     */
    public Service findService(ServiceId serviceId) {
        org.jupnp.model.meta.Service<?, ?> service = device.findService(serviceId.getJupnpServiceId());
        return service != null ? new Service(service) : null;
    }

    public String getDisplayString() {
        return device.getDisplayString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && device.equals(((Device) o).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public String toString() {
        return device.toString();
    }
}
