/*
 * Issues an AVTransport GetTransportInfo through a jUPnP callback and hands the subclass a
 * TransportInfoResult; a failure response and its message go to reportFailure.
 */
package com.dortelix.sdk.playback;

import org.jupnp.model.message.UpnpResponse;
import org.jupnp.support.model.TransportInfo;

/**
 * AVTransport GetTransportInfo on instance 0 (jUPnP's GetTransportInfo); received() gets the
 * transport state and status.
 */
public abstract class GetTransportInfoCall extends UpnpCall {

    public GetTransportInfoCall(Service3 service) {
        // No callback is created for a null service.
        if (service != null) {
            useCallback(new org.jupnp.support.avtransport.callback.GetTransportInfo(service.service) {
                @Override
                public void received(org.jupnp.model.action.ActionInvocation<?> invocation, TransportInfo value) {
                    // Qualified with the outer this, since an unqualified received would look only
                    // among the anonymous callback's methods.
                    GetTransportInfoCall.this.received(new TransportInfoResult(value));
                }

                @Override
                public void failure(org.jupnp.model.action.ActionInvocation invocation, UpnpResponse response,
                        String defaultMessage) {
                    reportFailure(response, defaultMessage);
                }
            });
        }
    }

    public abstract void received(TransportInfoResult value);
}
