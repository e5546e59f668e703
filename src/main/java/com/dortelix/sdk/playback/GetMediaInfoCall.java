/*
 * Issues an AVTransport GetMediaInfo through a jUPnP callback and forwards the answer to the
 * subclass as a MediaInfoResult; failures go to reportFailure.
 */
package com.dortelix.sdk.playback;

import org.jupnp.model.message.UpnpResponse;
import org.jupnp.support.model.MediaInfo;

/**
 * AVTransport GetMediaInfo on instance 0 (jUPnP's GetMediaInfo); received() gets the current URI
 * and its metadata.
 */
public abstract class GetMediaInfoCall extends UpnpCall {

    public GetMediaInfoCall(Service3 service) {
        // With a null service, no callback is set up here.
        if (service != null) {
            useCallback(new org.jupnp.support.avtransport.callback.GetMediaInfo(service.service) {
                @Override
                public void received(org.jupnp.model.action.ActionInvocation<?> invocation, MediaInfo value) {
                    // The outer overload is named explicitly because the anonymous class has its
                    // own received methods.
                    GetMediaInfoCall.this.received(new MediaInfoResult(value));
                }

                @Override
                public void failure(org.jupnp.model.action.ActionInvocation invocation, UpnpResponse response,
                        String defaultMessage) {
                    reportFailure(response, defaultMessage);
                }
            });
        }
    }

    public abstract void received(MediaInfoResult value);
}
