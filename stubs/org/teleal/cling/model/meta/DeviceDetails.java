/*
 * Stand-in for Cling 1.x's org.teleal.cling.model.meta.DeviceDetails (Cling is served by no
 * registry). Wraps a jUPnP 3.0.4 DeviceDetails.
 */
package org.teleal.cling.model.meta;

public class DeviceDetails {

    private final org.jupnp.model.meta.DeviceDetails details;

    public DeviceDetails(org.jupnp.model.meta.DeviceDetails details) {
        this.details = details;
    }

    public String getFriendlyName() {
        return details != null ? details.getFriendlyName() : null;
    }
}
