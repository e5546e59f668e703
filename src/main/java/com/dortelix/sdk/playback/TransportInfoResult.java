/*
 * Converts jUPnP's TransportInfo into the SDK's state and status once, when it is constructed.
 */
package com.dortelix.sdk.playback;

import org.jupnp.support.model.TransportInfo;

/**
 * Answer of GetTransportInfo (jUPnP's TransportInfo).
 */
public final class TransportInfoResult {
    public final PlaybackState state;
    public final TransportStatus status;

    TransportInfoResult(TransportInfo info) {
        this.state = PlaybackState.of(info.getCurrentTransportState());
        // A null status maps to null, and statuses other than OK and ERROR_OCCURRED map to CUSTOM.
        this.status = TransportStatus.of(info.getCurrentTransportStatus());
    }
}
