/*
 * Stand-in for Cling 1.x's org.teleal.cling.model.action.ActionInvocation (Cling is served by no
 * registry). Wraps a jUPnP 3.0.4 ActionInvocation.
 */
package org.teleal.cling.model.action;

public class ActionInvocation {

    private final org.jupnp.model.action.ActionInvocation<?> invocation;

    public ActionInvocation(org.jupnp.model.action.ActionInvocation<?> invocation) {
        this.invocation = invocation;
    }

    @Override
    public String toString() {
        return String.valueOf(invocation);
    }
}
