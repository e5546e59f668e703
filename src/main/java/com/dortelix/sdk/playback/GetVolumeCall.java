/*
 * Issues a RenderingControl GetVolume through jUPnP and forwards the integer volume to the
 * subclass; failures go to reportFailure with the response and jUPnP's message.
 */
package com.dortelix.sdk.playback;

import org.jupnp.model.message.UpnpResponse;

/**
 * RenderingControl GetVolume of the Master channel on instance 0 (jUPnP's GetVolume); received()
 * gets the volume.
 */
public abstract class GetVolumeCall extends UpnpCall {

    public GetVolumeCall(Service3 service) {
        // A null service leaves the call without a callback.
        if (service != null) {
            useCallback(new org.jupnp.support.renderingcontrol.callback.GetVolume(service.service) {
                @Override
                public void received(org.jupnp.model.action.ActionInvocation<?> invocation, int value) {
                    // The outer this selects the subclass method rather than the callback's own
                    // received.
                    GetVolumeCall.this.received(value);
                }

                @Override
                public void failure(org.jupnp.model.action.ActionInvocation invocation, UpnpResponse response,
                        String defaultMessage) {
                    reportFailure(response, defaultMessage);
                }
            });
        }
    }

    public abstract void received(int value);
}
