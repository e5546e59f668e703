package com.dortelix.sdk.playback;

/**
 * The running UPnP stack (jUPnP's UpnpService): registry of the devices found and the control point
 * that searches and sends action calls.
 */
public interface Server2 {

    Registry getRegistry();

    ControlPoint getControlPoint();

    /**
     * Stops the stack: network transports, registry and executors.
     */
    void shutdown();

    /**
     * jUPnP's ControlPoint, taking the SDK's action calls.
     */
    final class ControlPoint {
        private final org.jupnp.controlpoint.ControlPoint controlPoint;

        ControlPoint(org.jupnp.controlpoint.ControlPoint controlPoint) {
            this.controlPoint = controlPoint;
        }

        /**
         * Multicasts a search for all devices; the answers reach the registry listeners.
         */
        public void search() {
            controlPoint.search();
        }

        /**
         * Sends the call on a worker thread; its success/received or failure runs there.
         */
        public void execute(UpnpCall call) {
            call.runOn(controlPoint);
        }
    }
}
