/*
 * Wraps jUPnP's Play action callback so that a subclass learns the outcome through reportSuccess
 * or reportFailure, which the anonymous callback forwards to.
 */
package com.dortelix.sdk.playback;

import org.jupnp.model.message.UpnpResponse;

/**
 * AVTransport Play on instance 0 at the given speed, e.g. "1" (jUPnP's Play).
 */
public abstract class PlayCall extends UpnpCall {

    public PlayCall(Service3 service, String speed) {
        // With a null service no jUPnP callback is created or handed to useCallback.
        if (service != null) {
            useCallback(new org.jupnp.support.avtransport.callback.Play(service.service, speed) {
                @Override
                public void success(org.jupnp.model.action.ActionInvocation invocation) {
                    reportSuccess(invocation);
                }

                @Override
                public void failure(org.jupnp.model.action.ActionInvocation invocation, UpnpResponse response,
                        String defaultMessage) {
                    // Only the response and jUPnP's default message are passed on; the invocation
                    // is dropped here.
                    reportFailure(response, defaultMessage);
                }
            });
        }
    }
}
