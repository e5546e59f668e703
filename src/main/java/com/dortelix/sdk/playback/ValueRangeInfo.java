package com.dortelix.sdk.playback;

import org.jupnp.model.meta.StateVariableAllowedValueRange;

/**
 * Allowed range of a numeric state variable (jUPnP's StateVariableAllowedValueRange).
 */
public final class ValueRangeInfo {
    final StateVariableAllowedValueRange range;

    public ValueRangeInfo(long minimum, long maximum, long step) {
        this.range = new StateVariableAllowedValueRange(minimum, maximum, step);
    }
}
