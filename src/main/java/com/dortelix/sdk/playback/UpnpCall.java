package com.dortelix.sdk.playback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.message.UpnpResponse;

/**
 * Base of the action calls (SetTransportUriCall, PlayCall, ...): each builds the jUPnP callback
 * that does the work and gets its results back in the SDK's forms, success(ActionInvocation) and
 * failure(ActionResponse, String). Server2.ControlPoint.execute runs it.
 * <p>
 * The callers subclass the calls anonymously inside methods whose parameters are named callback,
 * action, tries, item..., so this class declares no field or method a subclass inherits under
 * such a name.
 */
public abstract class UpnpCall {
    private ActionCallback jupnpCallback;

    UpnpCall() {
    }

    /**
     * Called when the device answered; does nothing here.
     */
    public void success(ActionInvocation invocation) {
    }

    /**
     * Called when the call failed; response is null when the device did not answer.
     */
    public abstract void failure(ActionResponse response, String message);

    /**
     * Set by each subclass's constructor; stays null when the call has no service to go to.
     */
    final void useCallback(ActionCallback callback) {
        jupnpCallback = callback;
    }

    final void reportSuccess(org.jupnp.model.action.ActionInvocation<?> invocation) {
        success(new ActionInvocation(invocation));
    }

    final void reportFailure(UpnpResponse response, String message) {
        failure(response == null ? null : new ActionResponse(response), message);
    }

    /**
     * Runs the call on the control point's executor. A call without a service (the device has no
     * such service, or none is selected) fails there at once with no response.
     */
    final void runOn(ControlPoint controlPoint) {
        if (jupnpCallback != null) {
            controlPoint.execute(jupnpCallback);
        } else {
            controlPoint.getConfiguration().getAsyncProtocolExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    failure(null, "Service not available");
                }
            });
        }
    }
}
