/*
 * Process-wide static settings; sessionSeed is fixed once, at class load, from Logger2.getLevel().
 */
package com.dortelix.sdk.playback;

public final class Config {
    public static long timeoutMs = 15000;

    public static boolean debugEnabled = true;

    public static boolean cacheEnabled = true;

    public static final int sessionSeed = Logger2.getLevel();
}
