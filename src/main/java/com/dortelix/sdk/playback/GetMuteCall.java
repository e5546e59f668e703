/*
 * Issues a RenderingControl GetMute through jUPnP and forwards the plain boolean to the subclass;
 * failures go to reportFailure with the response and jUPnP's message.
 */
package com.dortelix.sdk.playback;

import org.jupnp.model.message.UpnpResponse;

/**
 * RenderingControl GetMute of the Master channel on instance 0 (jUPnP's GetMute); received() gets
 * the mute state.
 */
public abstract class GetMuteCall extends UpnpCall {

    public GetMuteCall(Service3 service) {
        // A null service leaves the call without a callback.
        if (service != null) {
            useCallback(new org.jupnp.support.renderingcontrol.callback.GetMute(service.service) {
                @Override
                public void received(org.jupnp.model.action.ActionInvocation<?> invocation, boolean value) {
                    // Qualified with the outer this, because an unqualified received would resolve
                    // to the callback's own method.
                    GetMuteCall.this.received(value);
                }

                @Override
                public void failure(org.jupnp.model.action.ActionInvocation invocation, UpnpResponse response,
                        String defaultMessage) {
                    reportFailure(response, defaultMessage);
                }
            });
        }
    }

    public abstract void received(boolean value);
}
