package com.dortelix.sdk.playback;

/**
 * What UpnpListener reports a registry change with: the device concerned, a DeviceInfo.
 */
public interface UpnpEvent {
}
