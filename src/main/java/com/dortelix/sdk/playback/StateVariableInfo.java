package com.dortelix.sdk.playback;

import org.jupnp.model.meta.StateVariable;

/**
 * State variable of a service (jUPnP's meta StateVariable). Without event information the variable
 * sends events, as jUPnP's default.
 */
@SuppressWarnings("rawtypes")
public final class StateVariableInfo {
    final StateVariable stateVariable;

    public StateVariableInfo(String name, StateVariableType type, EventInfo eventInfo) {
        this.stateVariable = eventInfo == null ? new StateVariable(name, type.details)
                : new StateVariable(name, type.details, eventInfo.details);
    }
}
