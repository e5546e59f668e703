package com.dortelix.sdk.playback;

import org.jupnp.support.model.TransportState;

/**
 * Transport state of a renderer, with the constants of jUPnP's TransportState; travels to the
 * client as a message payload.
 */
public enum PlaybackState {
    STOPPED,
    PLAYING,
    TRANSITIONING,
    PAUSED_PLAYBACK,
    PAUSED_RECORDING,
    RECORDING,
    NO_MEDIA_PRESENT,
    CUSTOM;

    /**
     * Null for null.
     */
    static PlaybackState of(TransportState state) {
        return state == null ? null : valueOf(state.name());
    }
}
