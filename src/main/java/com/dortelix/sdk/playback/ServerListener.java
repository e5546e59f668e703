package com.dortelix.sdk.playback;

import org.jupnp.registry.RegistryListener;

/**
 * Listener of the UPnP registry (jUPnP's RegistryListener); UpnpListener is the one the SDK uses.
 */
public interface ServerListener extends RegistryListener {
}
