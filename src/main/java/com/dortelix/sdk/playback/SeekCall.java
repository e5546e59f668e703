/*
 * Wraps jUPnP's Seek action callback, converting the SDK's SeekMode to jUPnP's through mode(), and
 * forwards the outcome to reportSuccess or reportFailure for a subclass to handle.
 */
package com.dortelix.sdk.playback;

import org.jupnp.model.message.UpnpResponse;

/**
 * AVTransport Seek on instance 0, e.g. to a REL_TIME target "hh:mm:ss" (jUPnP's Seek).
 */
public abstract class SeekCall extends UpnpCall {

    public SeekCall(Service3 service, SeekMode mode, String target) {
        // A null service skips the callback entirely; mode is only read inside this branch, so a
        // null mode fails only when a service is given.
        if (service != null) {
            useCallback(new org.jupnp.support.avtransport.callback.Seek(service.service, mode.mode(), target) {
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
