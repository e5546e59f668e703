/*
 * Enumeration with a single constant, sendEvents, naming an eventing mode.
 */
package com.dortelix.sdk.playback;

public enum EventingMode {
    sendEvents;
}
