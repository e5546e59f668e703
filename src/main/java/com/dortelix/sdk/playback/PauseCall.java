/*
 * Issues an AVTransport Pause through jUPnP's Pause callback, registered with useCallback. Its
 * success and failure are forwarded to reportSuccess and reportFailure, which this class inherits
 * from UpnpCall.
 */
package com.dortelix.sdk.playback;

import org.jupnp.model.message.UpnpResponse;

/**
 * AVTransport Pause on instance 0 (jUPnP's Pause).
 */
public abstract class PauseCall extends UpnpCall {

    public PauseCall(Service3 service) {
        // With a null service useCallback is never called, so the call is constructed without a
        // jUPnP callback.
        if (service != null) {
            useCallback(new org.jupnp.support.avtransport.callback.Pause(service.service) {
                @Override
                public void success(org.jupnp.model.action.ActionInvocation invocation) {
                    reportSuccess(invocation);
                }

                @Override
                public void failure(org.jupnp.model.action.ActionInvocation invocation, UpnpResponse response,
                        String defaultMessage) {
                    reportFailure(response, defaultMessage);
                }
            });
        }
    }
}
