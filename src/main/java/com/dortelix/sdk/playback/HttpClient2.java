package com.dortelix.sdk.playback;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Static helpers: HTTP GET, exception texts, the log directory and string resources of the app
 * context given to {@link #init(Context)}.
 */
public final class HttpClient2 {

    /** Directory of the log files, ending with a slash; set by LogManager.initLogging. */
    public static String logDirectory;

    private static volatile Context appContext;

    private static final int MAX_REDIRECTS = 5;

    private HttpClient2() {
    }

    /** Result of {@link #fetch}: the open body stream and the URL it came from after redirects. */
    public static final class Response {
        public final InputStream stream;
        public final URL url;

        Response(InputStream stream, URL url) {
            this.stream = stream;
            this.url = url;
        }
    }

    /** Keeps the application context for {@link #getString(int)}. */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String getString(int resId) {
        Context context = appContext;
        if (context == null) {
            throw new NotInitializedException("HttpClient2.init(Context) has not been called");
        }
        return context.getString(resId);
    }

    public static void setLogDirectory(String directory) {
        logDirectory = directory;
    }

    public static String getStackTrace(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        t.printStackTrace(writer);
        writer.flush();
        return text.toString();
    }

    /** One line: the exception class and message. */
    public static String formatException(Exception e) {
        if (e == null) {
            return "";
        }
        String message = e.getMessage();
        return e.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /** The exception class and message, followed by those of its causes. */
    public static String describeException(Exception e) {
        if (e == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(formatException(e));
        Throwable cause = e.getCause();
        for (int depth = 0; cause != null && cause != e && depth < 5; depth++) {
            String message = cause.getMessage();
            text.append("; caused by ").append(cause.getClass().getSimpleName());
            if (message != null) {
                text.append(": ").append(message);
            }
            cause = cause.getCause();
        }
        return text.toString();
    }

    /**
     * GET request; redirects are followed, also between http and https (at most five). A status of
     * 400 or above throws IOException.
     *
     * @param useCaches whether the HTTP cache may answer
     */
    public static Response fetch(String url, boolean useCaches, int readTimeoutMs, int connectTimeoutMs)
            throws IOException, URISyntaxException {
        URI uri = new URI(url);
        if (!uri.isAbsolute()) {
            throw new URISyntaxException(url, "URL is not absolute");
        }
        URL current = uri.toURL();
        for (int hop = 0; ; hop++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setUseCaches(useCaches);
            connection.setReadTimeout(readTimeoutMs);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400 && status != HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Redirect that HttpURLConnection did not follow itself (protocol change)
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || hop >= MAX_REDIRECTS) {
                    throw new IOException("HTTP " + status + " without usable redirect for " + current);
                }
                current = new URL(current, location);
                continue;
            }
            if (status >= 400 || status < 0) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + current);
            }
            return new Response(connection.getInputStream(), connection.getURL());
        }
    }

    /**
     * Wraps the raw upstream response of an audio file. A SHOUTcast status line "ICY 200 OK" is
     * turned into "HTTP/1.0 200 OK" so renderers and the header parser see a normal HTTP response;
     * anything else passes through unchanged.
     */
    public static InputStream wrapAudioStream(InputStream in) {
        return new IcyStatusInputStream(in);
    }

    private static final class IcyStatusInputStream extends PushbackInputStream {
        private static final byte[] ICY = {'I', 'C', 'Y', ' '};
        private static final byte[] HTTP = {'H', 'T', 'T', 'P', '/', '1', '.', '0', ' '};
        private boolean checked;

        IcyStatusInputStream(InputStream in) {
            super(in, HTTP.length);
        }

        private void check() throws IOException {
            if (checked) {
                return;
            }
            checked = true;
            byte[] start = new byte[ICY.length];
            int count = 0;
            while (count < start.length) {
                int n = in.read(start, count, start.length - count);
                if (n < 0) {
                    break;
                }
                count += n;
            }
            boolean icy = count == ICY.length;
            for (int i = 0; icy && i < ICY.length; i++) {
                icy = start[i] == ICY[i];
            }
            if (icy) {
                unread(HTTP);
            } else if (count > 0) {
                unread(start, 0, count);
            }
        }

        @Override
        public int read() throws IOException {
            check();
            return super.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            check();
            return super.read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            check();
            return super.skip(n);
        }
    }
}
