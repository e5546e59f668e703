/*
 * Builds the jUPnP SetVolume callback for a RenderingControl volume change and routes its outcome
 * through reportSuccess and reportFailure to the subclass's success and failure.
 */
package com.dortelix.sdk.playback;

import org.jupnp.model.message.UpnpResponse;

/**
 * RenderingControl SetVolume of the Master channel on instance 0 (jUPnP's SetVolume).
 */
public abstract class SetVolumeCall extends UpnpCall {

    public SetVolumeCall(Service3 service, long volume) {
        // Skipping useCallback on a null service makes runOn fail the call at once with a null
        // response.
        if (service != null) {
            useCallback(new org.jupnp.support.renderingcontrol.callback.SetVolume(service.service, volume) {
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
