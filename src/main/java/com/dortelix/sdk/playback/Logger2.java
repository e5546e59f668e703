package com.dortelix.sdk.playback;

import android.util.Log;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logger facade of the SDK. Messages go to android.util.Log and to every file appender added with
 * {@link #addAppender(LogFileAppender)}. A message is written when its level is at or above the
 * logger's own level, or the root logger's level when the logger has none.
 */
public final class Logger2 {

    private static final ConcurrentHashMap<String, Logger2> loggers = new ConcurrentHashMap<>();
    private static final List<LogFileAppender> appenders = new CopyOnWriteArrayList<>();

    private final String name;
    private final String tag;
    private volatile LogLevel level = null;

    Logger2(String name) {
        this.name = name;
        String simpleName = name.substring(name.lastIndexOf('.') + 1);
        // android.util.Log tags longer than 23 characters are rejected by older releases
        this.tag = simpleName.length() > 23 ? simpleName.substring(0, 23) : simpleName;
    }

    /** The logger named after the given class; one instance per class. */
    public static Logger2 getLogger(Class<?> clazz) {
        String key = clazz == null ? "ZappoTV" : clazz.getName();
        Logger2 logger = loggers.get(key);
        if (logger == null) {
            Logger2 created = new Logger2(key);
            logger = loggers.putIfAbsent(key, created);
            if (logger == null) {
                logger = created;
            }
        }
        return logger;
    }

    /** Same as {@link #getLogger(Class)}. */
    public static Logger2 forClass(Class<?> clazz) {
        return getLogger(clazz);
    }

    /** Same as {@link #getLogger(Class)}. */
    public static Logger2 a(Class<?> clazz) {
        return getLogger(clazz);
    }

    /** The root level as android.util.Log priority. */
    public static int getLevel() {
        LogLevel rootLevel = LogConfig.INSTANCE.getRootLogger().level;
        return (rootLevel == null ? LogLevel.DEBUG : rootLevel).priority;
    }

    public static void addAppender(LogFileAppender appender) {
        if (appender != null && !appenders.contains(appender)) {
            appenders.add(appender);
        }
    }

    /** Sets this logger's own level; null makes it follow the root logger. */
    public void setLevel(LogLevel level) {
        this.level = level;
    }

    private boolean isEnabled(LogLevel messageLevel) {
        LogLevel threshold = this.level;
        if (threshold == null) {
            threshold = LogConfig.INSTANCE.getRootLogger().level;
        }
        return threshold == null || messageLevel.ordinal() >= threshold.ordinal();
    }

    private void write(LogLevel messageLevel, String message, Throwable t) {
        if (messageLevel == null) {
            messageLevel = LogLevel.DEBUG;
        }
        if (!isEnabled(messageLevel)) {
            return;
        }
        String text = message == null ? "null" : message;
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        Log.println(messageLevel.priority, tag, text);
        if (!appenders.isEmpty()) {
            long time = System.currentTimeMillis();
            for (LogFileAppender appender : appenders) {
                appender.doLog(name, time, messageLevel, message, t);
            }
        }
    }

    public void log(LogLevel messageLevel, String message) {
        write(messageLevel, message, null);
    }

    /** Logs at DEBUG level. */
    public void log(String message) {
        write(LogLevel.DEBUG, message, null);
    }

    /** Logs at DEBUG level. */
    public void log(String message, Throwable t) {
        write(LogLevel.DEBUG, message, t);
    }

    /** Logs at DEBUG level. */
    public void a(String message) {
        write(LogLevel.DEBUG, message, null);
    }

    public void debug(String message) {
        write(LogLevel.DEBUG, message, null);
    }

    public void debug(String message, Throwable t) {
        write(LogLevel.DEBUG, message, t);
    }

    public void info(String message) {
        write(LogLevel.INFO, message, null);
    }

    public void info(String message, Throwable t) {
        write(LogLevel.INFO, message, t);
    }

    public void warn(String message) {
        write(LogLevel.WARN, message, null);
    }

    public void warn(String message, Throwable t) {
        write(LogLevel.WARN, message, t);
    }

    public void error(String message) {
        write(LogLevel.ERROR, message, null);
    }

    public void error(String message, Throwable t) {
        write(LogLevel.ERROR, message, t);
    }

    public void fatal(String message) {
        write(LogLevel.FATAL, message, null);
    }

    public void fatal(String message, Throwable t) {
        write(LogLevel.FATAL, message, t);
    }
}
