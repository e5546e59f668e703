package com.drataza.cinexplayer.upnp;

import org.teleal.cling.model.meta.Device;

/**
 * A UPnP media server in the network list. Two entries are equal when they hold the same
 * device, so that a device announced again or gone can be found in the list by a new entry.
 */
public class UPNPDevice {
	private final Device device;

	public UPNPDevice(Device device) {
		super();
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof UPNPDevice))
			return false;
		Device other = ((UPNPDevice) o).device;
		return device == null ? other == null : device.equals(other);
	}

	@Override
	public int hashCode() {
		return device != null ? device.hashCode() : 0;
	}

	/** The device's friendly name, or its display string when it has none. */
	@Override
	public String toString() {
		if (device == null)
			return "";
		String name = device.getDetails() != null ? device.getDetails().getFriendlyName() : null;
		return name != null ? name : device.getDisplayString();
	}
}
