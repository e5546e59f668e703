package com.dortelix.sdk.playback;

/**
 * Logger repository: holds the root logger whose level every {@link Logger2} honours.
 */
public final class LogConfig {

    public static final LogConfig INSTANCE = new LogConfig();

    private final Logger2 rootLogger = new Logger2("root");

    private LogConfig() {
        rootLogger.setLevel(LogLevel.DEBUG);
    }

    public Logger2 getRootLogger() {
        return rootLogger;
    }
}
