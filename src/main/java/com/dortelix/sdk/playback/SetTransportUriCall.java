/*
 * Builds the jUPnP SetAVTransportURI callback that hands a renderer the URI and metadata to load,
 * and routes the device's answer into UpnpCall's success and failure hooks.
 */
package com.dortelix.sdk.playback;

import org.jupnp.model.message.UpnpResponse;

/**
 * AVTransport SetAVTransportURI on instance 0 with the URI and its DIDL-Lite metadata (jUPnP's
 * SetAVTransportURI).
 */
public abstract class SetTransportUriCall extends UpnpCall {

    public SetTransportUriCall(Service3 service, String uri, String metadata) {
        // A null service leaves the callback unset, and runOn then reports failure with no
        // response instead of sending anything.
        if (service != null) {
            useCallback(new org.jupnp.support.avtransport.callback.SetAVTransportURI(service.service, uri,
                    metadata) {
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
