package com.dortelix.sdk.playback;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.RemoteDeviceIdentity;

/**
 * UPnP device as the SDK sees it: a view of a jUPnP device (org.jupnp.model.meta.Device, usually a
 * RemoteDevice found by the control point). It is also the event that UpnpListener hands on, so
 * Root casts its events to this type.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class DeviceInfo implements UpnpEvent {
    final org.jupnp.model.meta.Device device;

    DeviceInfo(org.jupnp.model.meta.Device device) {
        this.device = device;
    }

    /**
     * True once the descriptors of the device and of all its services have been read.
     */
    public boolean isComplete() {
        return device.isFullyHydrated();
    }

    /**
     * Never null; the getters of a device whose description was not read answer null.
     */
    public DeviceSpec getDetails() {
        return new DeviceSpec(device.getDetails());
    }

    /**
     * A RemoteIdentity for a device found on the network.
     */
    public Identity getIdentity() {
        DeviceIdentity identity = device.getIdentity();
        if (identity instanceof RemoteDeviceIdentity) {
            return new RemoteIdentity((RemoteDeviceIdentity) identity);
        }
        return new Identity(identity);
    }

    public DeviceType getType() {
        return device.getType() == null ? null : new DeviceType(device.getType());
    }

    /**
     * Searches this device and its embedded devices; null when no service has this id.
     */
    public Service3 findService(ServiceId serviceId) {
        org.jupnp.model.meta.Service service = device.findService(serviceId.id);
        return service == null ? null : new Service3(service);
    }

    /**
     * Services of this device itself, in descriptor order.
     */
    public Service[] getServices() {
        org.jupnp.model.meta.Service[] services = device.getServices();
        Service[] result = new Service[services == null ? 0 : services.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Service3(services[i]);
        }
        return result;
    }

    public boolean hasServices() {
        return device.hasServices();
    }

    /**
     * An array of empty places, filled by the caller with createService results.
     */
    public Service[] newServiceArray(int size) {
        return new Service[size];
    }

    /**
     * Builds a device of the same kind as this one (jUPnP's Device.newInstance).
     */
    public DeviceInfo createDevice(DeviceType type, DeviceVersion version, UdnParser udn, DeviceSpec details,
            IconInfo[] icons, Service[] services, List<DeviceInfo> embeddedDevices) throws DescriptionException {
        org.jupnp.model.meta.Icon[] iconArray = new org.jupnp.model.meta.Icon[icons.length];
        for (int i = 0; i < icons.length; i++) {
            iconArray[i] = icons[i].icon;
        }
        org.jupnp.model.meta.Service[] serviceArray = device.newServiceArray(services.length);
        for (int i = 0; i < services.length; i++) {
            serviceArray[i] = services[i].service;
        }
        List embedded = new ArrayList();
        for (DeviceInfo d : embeddedDevices) {
            embedded.add(d.device);
        }
        try {
            return new DeviceInfo(device.newInstance(udn.udn, version.version, type.type, details.details,
                    iconArray, serviceArray, embedded));
        } catch (ValidationException e) {
            throw new DescriptionException(e);
        }
    }

    /**
     * Builds a service of the kind this device holds (jUPnP's Device.newInstance for services).
     */
    public Service createService(ServiceType serviceType, ServiceId serviceId, URI descriptorUri, URI controlUri,
            URI eventSubscriptionUri, ActionInfo[] actions, StateVariableInfo[] stateVariables)
            throws DescriptionException {
        org.jupnp.model.meta.Action[] actionArray = new org.jupnp.model.meta.Action[actions.length];
        for (int i = 0; i < actions.length; i++) {
            actionArray[i] = actions[i].action;
        }
        org.jupnp.model.meta.StateVariable[] variableArray =
                new org.jupnp.model.meta.StateVariable[stateVariables.length];
        for (int i = 0; i < stateVariables.length; i++) {
            variableArray[i] = stateVariables[i].stateVariable;
        }
        try {
            return new Service3(device.newInstance(serviceType.type, serviceId.id, descriptorUri, controlUri,
                    eventSubscriptionUri, actionArray, variableArray));
        } catch (ValidationException e) {
            throw new DescriptionException(e);
        }
    }

    @Override
    public String toString() {
        return device.toString();
    }

    /**
     * Identity of a device (jUPnP's DeviceIdentity); toString() is jUPnP's, which for a remote device
     * holds the descriptor URL.
     */
    public static class Identity {
        private final DeviceIdentity identity;
        public final UdnParser udn;

        Identity(DeviceIdentity identity) {
            this.identity = identity;
            this.udn = new UdnParser(identity.getUdn());
        }

        @Override
        public String toString() {
            return identity.toString();
        }
    }
}
