package com.dortelix.sdk.playback;

/**
 * Process-wide switches.
 */
public final class AppFlags {

    /**
     * When true, the UPnP stack does not register its connectivity broadcast receiver (for hosts
     * without Wi-Fi broadcasts, such as emulators and tests).
     */
    public static boolean receiverDisabled = false;

    private AppFlags() {
    }
}
