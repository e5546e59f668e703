package com.dortelix.sdk.playback;

import android.util.Log;

/**
 * Log levels of the SDK logger, from the least to the most severe. A logger writes a message when
 * its level is at or above the level of the root logger ({@link LogConfig}).
 */
public enum LogLevel {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    FATAL(Log.ASSERT);

    /** Priority handed to android.util.Log. */
    final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
