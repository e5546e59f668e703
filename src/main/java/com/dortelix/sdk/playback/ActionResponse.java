package com.dortelix.sdk.playback;

import org.jupnp.model.message.UpnpResponse;

/**
 * HTTP answer of a failed action call (jUPnP's UpnpResponse). failure() gets null instead when no
 * answer arrived.
 */
public final class ActionResponse {
    final UpnpResponse response;

    ActionResponse(UpnpResponse response) {
        this.response = response;
    }

    public String getStatusMessage() {
        return response.getStatusMessage();
    }

    @Override
    public String toString() {
        return response.toString();
    }
}
