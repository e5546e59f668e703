/*
 * Expands a log pattern into one line by walking it character by character. A '%' takes the next
 * character as the token, and an optional {…} right after it as the option, which formatDate and
 * shorten interpret for %d and %c. The pattern is read once into a local, so a concurrent
 * setPattern cannot switch patterns midway through a line.
 */
package com.dortelix.sdk.playback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats one log line from a pattern. Tokens:
 * %d{ISO8601} (also {ABSOLUTE}, {DATE} or a SimpleDateFormat pattern; %d alone is ISO8601) date,
 * %P level, %c logger name (%c{n}: last n name parts), %m message, %T throwable,
 * %t thread name, %% a percent sign. Other text is copied as is.
 */
public final class LogLayout {

    private static final String DEFAULT_PATTERN = "%d{ISO8601} %P %c - %m %T";

    private String pattern = DEFAULT_PATTERN;

    public void setPattern(String pattern) {
        this.pattern = pattern == null ? DEFAULT_PATTERN : pattern;
    }

    String format(String name, long time, LogLevel level, String message, Throwable t) {
        final String p = pattern;
        final StringBuilder out = new StringBuilder(p.length() + 64 + (message == null ? 0 : message.length()));
        int i = 0;
        while (i < p.length()) {
            char ch = p.charAt(i++);
            // A '%' as the last character has no token and is copied literally, so a pattern
            // ending in "100%" keeps that percent sign.
            if (ch != '%' || i >= p.length()) {
                out.append(ch);
                continue;
            }
            char token = p.charAt(i++);
            String option = null;
            if (i < p.length() && p.charAt(i) == '{') {
                int end = p.indexOf('}', i);
                // With no closing brace the option stays null and i is not moved, so the '{' is
                // copied later as plain text.
                if (end > 0) {
                    option = p.substring(i + 1, end);
                    i = end + 1;
                }
            }
            switch (token) {
                case 'd':
                    out.append(formatDate(time, option));
                    break;
                case 'P':
                    out.append(level);
                    break;
                case 'c':
                    out.append(shorten(name, option));
                    break;
                case 'm':
                    // A null message is appended as the text null.
                    out.append(message);
                    break;
                case 'T':
                    if (t != null) {
                        out.append(t);
                    }
                    break;
                case 't':
                    out.append(Thread.currentThread().getName());
                    break;
                case '%':
                    out.append('%');
                    break;
                // Unknown tokens are echoed together with their option, so a typo like %x{a} stays
                // visible in the output.
                default:
                    out.append('%').append(token);
                    if (option != null) {
                        out.append('{').append(option).append('}');
                    }
            }
        }
        return out.toString();
    }

    private static String formatDate(long time, String option) {
        String format;
        if (option == null || "ISO8601".equals(option)) {
            format = "yyyy-MM-dd HH:mm:ss,SSS";
        } else if ("ABSOLUTE".equals(option)) {
            format = "HH:mm:ss,SSS";
        } else if ("DATE".equals(option)) {
            format = "dd MMM yyyy HH:mm:ss,SSS";
        } else {
            format = option;
        }
        try {
            return new SimpleDateFormat(format, Locale.US).format(new Date(time));
        } catch (IllegalArgumentException e) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.US).format(new Date(time));
        }
    }

    private static String shorten(String name, String option) {
        if (name == null || option == null) {
            return name;
        }
        int parts;
        try {
            parts = Integer.parseInt(option.trim());
        } catch (NumberFormatException e) {
            return name;
        }
        // Walks back one dot per requested part. For a.b.C with {2}, index goes 5 to 3 to 1,
        // giving b.C; asking for more parts than exist returns the whole name.
        int index = name.length();
        for (int n = 0; n < parts && index > 0; n++) {
            index = name.lastIndexOf('.', index - 1);
            if (index < 0) {
                return name;
            }
        }
        // A count of zero or less skips the loop and keeps the full name.
        return parts > 0 ? name.substring(index + 1) : name;
    }
}
