package com.dortelix.sdk.playback;

/**
 * A device or service description that jUPnP rejects (its ValidationException is the cause).
 */
public class DescriptionException extends Exception {

    DescriptionException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
