package com.dortelix.sdk.playback;

/**
 * Thrown when an SDK part is used before it has been initialised.
 */
public class NotInitializedException extends RuntimeException {

    public NotInitializedException() {
        super("ZappoTV SDK is not initialized");
    }

    public NotInitializedException(String message) {
        super(message);
    }
}
