package com.dortelix.sdk.playback;

/**
 * Settings of a ServiceClient.ClientBackend; the SDK defines none.
 */
public interface BackendSettings {
}
