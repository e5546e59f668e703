package com.dortelix.sdk.playback;

/**
 * Transport status of a renderer (jUPnP's TransportStatus, whose ERROR_OCCURRED is spelled
 * ERROR_OCCURED here as the SDK spells it); travels to the client as a message payload.
 */
public enum TransportStatus {
    OK,
    ERROR_OCCURED,
    CUSTOM;

    /**
     * Null for null.
     */
    static TransportStatus of(org.jupnp.support.model.TransportStatus status) {
        if (status == null) {
            return null;
        }
        switch (status) {
            case OK:
                return OK;
            case ERROR_OCCURRED:
                return ERROR_OCCURED;
            default:
                return CUSTOM;
        }
    }
}
