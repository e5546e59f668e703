package com.dortelix.sdk.playback;

/**
 * Status of a ServiceClient.ClientBackend; the SDK defines none.
 */
public interface BackendStatus {
}
