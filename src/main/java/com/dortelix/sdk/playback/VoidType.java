package com.dortelix.sdk.playback;

/**
 * Marks the type of a property whose value is null.
 */
public class VoidType {

    public static final Class<?> TYPE = VoidType.class;
}
