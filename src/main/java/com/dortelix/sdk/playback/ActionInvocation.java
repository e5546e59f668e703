package com.dortelix.sdk.playback;

/**
 * A finished action call as handed to success() (jUPnP's ActionInvocation).
 */
@SuppressWarnings("rawtypes")
public final class ActionInvocation {
    final org.jupnp.model.action.ActionInvocation invocation;

    ActionInvocation(org.jupnp.model.action.ActionInvocation invocation) {
        this.invocation = invocation;
    }
}
