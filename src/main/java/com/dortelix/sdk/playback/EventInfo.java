package com.dortelix.sdk.playback;

import org.jupnp.model.meta.StateVariableEventDetails;

/**
 * Eventing details of a state variable (jUPnP's StateVariableEventDetails).
 */
public final class EventInfo {
    final StateVariableEventDetails details;

    EventInfo(StateVariableEventDetails details) {
        this.details = details;
    }
}
