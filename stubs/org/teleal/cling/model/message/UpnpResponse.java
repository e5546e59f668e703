/*
 * Stand-in for Cling 1.x's org.teleal.cling.model.message.UpnpResponse (Cling is served by no
 * registry). Wraps a jUPnP 3.0.4 UpnpResponse.
 */
package org.teleal.cling.model.message;

public class UpnpResponse {

    private final org.jupnp.model.message.UpnpResponse response;

    public UpnpResponse(org.jupnp.model.message.UpnpResponse response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return String.valueOf(response);
    }
}
