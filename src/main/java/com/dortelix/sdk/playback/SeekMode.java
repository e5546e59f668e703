package com.dortelix.sdk.playback;

/**
 * Seek unit of SeekCall (jUPnP's SeekMode).
 */
public enum SeekMode {
    REL_TIME;

    org.jupnp.support.model.SeekMode mode() {
        return org.jupnp.support.model.SeekMode.valueOf(name());
    }
}
