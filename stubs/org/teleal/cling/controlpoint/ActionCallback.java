/*
 * Stand-in for Cling 1.x's org.teleal.cling.controlpoint.ActionCallback (Cling is served by no
 * registry). A subclass supplies the jUPnP 3.0.4 callback that does the work and reports back.
 */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;

public abstract class ActionCallback {

    /**
     * The jUPnP callback that ControlPoint.execute hands on to jUPnP's control point.
     */
    protected abstract org.jupnp.controlpoint.ActionCallback getJupnpCallback();

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
