package com.dortelix.sdk.playback;

import org.jupnp.model.types.DLNACaps;

/**
 * DLNA capabilities of a device description (jUPnP's DLNACaps).
 */
public final class DlnaCapabilities {
    final DLNACaps caps;

    DlnaCapabilities(DLNACaps caps) {
        this.caps = caps;
    }
}
