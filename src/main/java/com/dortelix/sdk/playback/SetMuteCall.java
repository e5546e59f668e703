/*
 * Turns a RenderingControl mute request into a jUPnP SetMute callback whose answers reach the
 * subclass through UpnpCall's success and failure hooks, converted by reportSuccess and
 * reportFailure.
 */
package com.dortelix.sdk.playback;

import org.jupnp.model.message.UpnpResponse;

/**
 * RenderingControl SetMute of the Master channel on instance 0 (jUPnP's SetMute).
 */
public abstract class SetMuteCall extends UpnpCall {

    public SetMuteCall(Service3 service, boolean mute) {
        // With no service no callback is registered, so runOn fails the call with a null response
        // and "Service not available".
        if (service != null) {
            useCallback(new org.jupnp.support.renderingcontrol.callback.SetMute(service.service, mute) {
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
