package com.dortelix.sdk.playback;

/**
 * One named value of a {@link PropertyList}.
 */
public class Property {

    public String name;
    public String namespace;
    public int flags;
    /** Class of the value, or {@link VoidType#TYPE} for null. */
    public Object type;
    public Property elementType;
    public Object value;

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
