/*
 * Issues an AVTransport GetPositionInfo through a jUPnP callback and hands the answer to the
 * subclass wrapped as a PositionInfoResult; failures go to reportFailure.
 */
package com.dortelix.sdk.playback;

import org.jupnp.model.message.UpnpResponse;
import org.jupnp.support.model.PositionInfo;

/**
 * AVTransport GetPositionInfo on instance 0 (jUPnP's GetPositionInfo); received() gets the track
 * time, duration, URI and metadata.
 */
public abstract class GetPositionInfoCall extends UpnpCall {

    public GetPositionInfoCall(Service3 service) {
        // When the service is null, no callback is registered by this constructor.
        if (service != null) {
            useCallback(new org.jupnp.support.avtransport.callback.GetPositionInfo(service.service) {
                @Override
                public void received(org.jupnp.model.action.ActionInvocation<?> invocation, PositionInfo value) {
                    // The outer this is needed: inside the anonymous class, an unqualified
                    // received finds only the callback's two-argument methods.
                    GetPositionInfoCall.this.received(new PositionInfoResult(value));
                }

                @Override
                public void failure(org.jupnp.model.action.ActionInvocation invocation, UpnpResponse response,
                        String defaultMessage) {
                    reportFailure(response, defaultMessage);
                }
            });
        }
    }

    public abstract void received(PositionInfoResult value);
}
