/*
 * Builds the jUPnP Stop callback for an AVTransport service and forwards its result to the
 * subclass through UpnpCall's success and failure hooks.
 */
package com.dortelix.sdk.playback;

import org.jupnp.model.message.UpnpResponse;

/**
 * AVTransport Stop on instance 0 (jUPnP's Stop).
 */
public abstract class StopCall extends UpnpCall {

    public StopCall(Service3 service) {
        // Without a service nothing is registered, and runOn reports "Service not available" with
        // no response.
        if (service != null) {
            useCallback(new org.jupnp.support.avtransport.callback.Stop(service.service) {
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
