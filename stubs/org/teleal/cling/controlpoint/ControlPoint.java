/*
 * Stand-in for Cling 1.x's org.teleal.cling.controlpoint.ControlPoint (Cling is served by no
 * registry). Hands search and action calls on to a jUPnP 3.0.4 ControlPoint.
 */
package org.teleal.cling.controlpoint;

public class ControlPoint {

    private final org.jupnp.controlpoint.ControlPoint controlPoint;

    public ControlPoint(org.jupnp.controlpoint.ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    /**
     * Sends an SSDP search for all devices. Replies reach the registry's listeners.
     */
    public void search() {
        if (controlPoint != null) {
            controlPoint.search();
        }
    }

    /**
     * Runs the action in the background; the callback reports the outcome.
     */
    public void execute(ActionCallback callback) {
        if (controlPoint != null) {
            controlPoint.execute(callback.getJupnpCallback());
        } else {
            callback.failure(null, null, "UPnP service is not running");
        }
    }
}
