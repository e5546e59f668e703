/*
 * Single-method source of a string, read by calling get().
 */
package com.dortelix.sdk.playback;

public interface StringSupplier {
    String get();
}
