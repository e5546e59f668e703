/*
 * Wraps jUPnP manufacturer details so DeviceSpec can pass them on; the public constructor builds
 * the jUPnP object, and the package one adopts an existing one.
 */
package com.dortelix.sdk.playback;

import java.net.URI;

import org.jupnp.model.meta.ManufacturerDetails;

/**
 * Manufacturer part of a device description (jUPnP's ManufacturerDetails).
 */
public final class DeviceDescription {
    final ManufacturerDetails details;
    public final String manufacturer;

    DeviceDescription(ManufacturerDetails details) {
        this.details = details;
        // Read once here from the wrapped details.
        this.manufacturer = details.getManufacturer();
    }

    public DeviceDescription(String manufacturer, URI manufacturerUrl) {
        this(new ManufacturerDetails(manufacturer, manufacturerUrl));
    }
}
