/*
 * Mutable record of one service state variable; its allowed values and range may be null.
 */
package com.dortelix.sdk.playback;

import java.util.List;

public final class StateVariable {
    public DataType dataType;
    public String defaultValue;
    public EventInfo eventInfo;
    public String name;
    public List<String> allowedValues;
    public ValueRange allowedValueRange;
}
