package com.dortelix.sdk.playback;

import org.jupnp.model.meta.StateVariableTypeDetails;

/**
 * Type of a state variable: data type, default, allowed values or range (jUPnP's
 * StateVariableTypeDetails).
 */
public final class StateVariableType {
    final StateVariableTypeDetails details;

    public StateVariableType(DataType dataType, String defaultValue, String[] allowedValues,
            ValueRangeInfo allowedValueRange) {
        this.details = new StateVariableTypeDetails(dataType == null ? null : dataType.datatype, defaultValue,
                allowedValues, allowedValueRange == null ? null : allowedValueRange.range);
    }
}
