package com.dortelix.sdk.playback;

import org.jupnp.model.meta.ActionArgument;

/**
 * Argument of a service action (jUPnP's ActionArgument).
 */
@SuppressWarnings("rawtypes")
public final class Argument {
    final ActionArgument argument;

    public Argument(String name, String relatedStateVariable, Direction direction, boolean returnValue) {
        this.argument = new ActionArgument(name, relatedStateVariable,
                ActionArgument.Direction.valueOf(direction.name()), returnValue);
    }

    /**
     * Same constants as jUPnP's ActionArgument.Direction.
     */
    public enum Direction {
        IN, OUT
    }
}
