/*
 * Stand-in for Cling 1.x's org.teleal.cling.model.meta.RemoteDevice (Cling is served by no
 * registry). Wraps a jUPnP 3.0.4 RemoteDevice, a device found on the network.
 */
package org.teleal.cling.model.meta;

public class RemoteDevice extends Device {

    public RemoteDevice(org.jupnp.model.meta.RemoteDevice device) {
        super(device);
    }
}
