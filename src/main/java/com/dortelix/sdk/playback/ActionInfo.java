/*
 * Wraps a jUPnP meta Action built from a name and the jUPnP ActionArgument held by each Argument,
 * copied in order; the package reads the action field directly.
 */
package com.dortelix.sdk.playback;

import org.jupnp.model.meta.ActionArgument;

/**
 * Description of a service action (jUPnP's meta Action).
 */
@SuppressWarnings("rawtypes")
public final class ActionInfo {
    final org.jupnp.model.meta.Action action;

    public ActionInfo(String name, Argument[] arguments) {
        ActionArgument[] array = new ActionArgument[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            array[i] = arguments[i].argument;
        }
        this.action = new org.jupnp.model.meta.Action(name, array);
    }
}
