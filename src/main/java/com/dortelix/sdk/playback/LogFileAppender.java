package com.dortelix.sdk.playback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes formatted log lines to the file filePath inside the directory given to the constructor.
 * With append false the file is emptied once, when it is first opened.
 */
public final class LogFileAppender {

    private final String directory;
    public String filePath;
    public boolean append = true;
    private LogLayout layout = new LogLayout();
    private Writer writer;
    private boolean opened;

    public LogFileAppender(String dir) {
        this.directory = dir;
    }

    public void setLayout(LogLayout layout) {
        this.layout = layout == null ? new LogLayout() : layout;
    }

    synchronized void doLog(String name, long time, LogLevel level, String message, Throwable t) {
        String line = layout.format(name, time, level, message, t);
        try {
            if (writer == null) {
                if (filePath == null) {
                    return;
                }
                File file = directory == null ? new File(filePath) : new File(directory, filePath);
                if (!append && !opened) {
                    new FileOutputStream(file, false).close();
                }
                opened = true;
                // Always opened in append mode, so lines land at the end even after the file
                // was emptied by someone else (LogManager clears it after an upload).
                writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            }
            writer.write(line);
            writer.write('\n');
            writer.flush();
        } catch (IOException e) {
            // A log line that cannot be written is dropped; the file is reopened for the next one.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }
}
