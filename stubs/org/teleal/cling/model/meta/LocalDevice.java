/*
 * Stand-in for Cling 1.x's org.teleal.cling.model.meta.LocalDevice (Cling is served by no
 * registry). Wraps a jUPnP 3.0.4 LocalDevice, a device this process serves.
 */
package org.teleal.cling.model.meta;

public class LocalDevice extends Device {

    public LocalDevice(org.jupnp.model.meta.LocalDevice device) {
        super(device);
    }
}
