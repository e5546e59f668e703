/*
 * Major and minor spec version numbers, defaulting to 1.0.
 */
package com.dortelix.sdk.playback;

public final class SpecVersion {
    public int major = 1;
    public int minor = 0;
}
