/*
 * Joins the media segments of a playlist into one continuous byte stream. The constructor loads
 * the playlist at the given URL and, if it lists variant playlists, switches to the one picked by
 * PlaylistParser.chooseVariant. prepare then opens the current segment and the one after it in
 * advance. Reads drain currentStream, and when it runs out, advance closes it, promotes the
 * prefetched stream and opens the next one, so no more than two segment streams are open at once.
 * Segment URIs without an http or https scheme are resolved against the playlist's directory.
 */
package com.dortelix.sdk.playback;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

public class PlaylistInputStream extends InputStream {

    private static final Class<?> logClass = PlaylistInputStream.class;

    private String url;
    private String baseUrl;
    private StreamSource source;
    private InputStream currentStream;
    /**
     * Prefetched stream for the segment after the current one; null when none is open.
     */
    private volatile InputStream nextStream;
    /**
     * -1 means no segment chosen yet, so prepare asks the source for its start index.
     */
    private int currentIndex = -1;
    private int nextIndex = -1;

    public PlaylistInputStream(String url) throws IOException {
        this.url = url;
        this.baseUrl = url.substring(0, url.lastIndexOf('/') + 1);
        source = new StreamSource(url);
        if (source == null)
            throw new IOException();
        Pause playlist = source.playlist;
        if (playlist.hasPlaylists()) {
            // need to change sources
            source.stop();
            this.url = resolveUrl(PlaylistParser.chooseVariant(playlist));
            baseUrl = this.url.substring(0, this.url.lastIndexOf('/') + 1);
            source = new StreamSource(this.url);
        }
        if (source == null)
            throw new IOException();
        // If opening the first segments fails, close releases the source and any stream already
        // opened, and errors from close are dropped so the original exception is the one rethrown.
        try {
            prepare();
        } catch (IOException e) {
            try {
                close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    /**
     * Fills only empty slots, so it serves both for setup and, after advance, for refilling the
     * next slot alone; each index is replaced by the sequence number the source actually returns.
     */
    private void prepare() throws IOException {
        if (currentIndex < 0) {
            currentIndex = source.getStartIndex();
        }
        if (currentStream == null) {
            Stop segment = source.getStop(currentIndex);
            currentIndex = segment.sequenceNumber;
            currentStream = openSegment(segment);
        }
        if (nextStream == null) {
            nextIndex = currentIndex + 1;
            Stop segment = source.getStop(nextIndex);
            nextIndex = segment.sequenceNumber;
            nextStream = openSegment(segment);
        }
    }

    /**
     * If nothing was prefetched, currentStream stays null, which read and available treat as the
     * end of data.
     */
    private void advance() throws IOException {
        if (currentStream != null)
            currentStream.close();
        currentStream = null;
        if (nextStream != null) {
            currentStream = nextStream;
            currentIndex = nextIndex;
            nextStream = null;
            prepare();
        }
    }

    private InputStream openSegment(Stop segment) throws IOException {

        try {
            return HttpClient2.fetch(resolveUrl(segment), false, 9000, 5000).stream;

        } catch (URISyntaxException e) {
            // Only the message of the URI error is kept in the IOException.
            throw new IOException(e.getMessage());
        }
    }

    private String resolveUrl(Link link) {
        String url = link.getUri();
        // The scheme check ignores case; any other URI is treated as relative to baseUrl.
        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            url = baseUrl + url;
            Logger2.forClass(logClass).log("relative path, changed to " + url);
        }
        return url;
    }

    public int available() throws IOException {
        if (currentStream == null)
            return 0;
        else
            return currentStream.available();
    }

    public void close() throws IOException {
        source.stop();
        if (currentStream != null)
            currentStream.close();
        if (nextStream != null)
            nextStream.close();
    }

    /**
     * At the end of a segment it advances and retries, so -1 comes back only once no current
     * stream remains.
     */
    public int read() throws IOException {
        int ret = -1;
        if (currentStream != null) {
            ret = currentStream.read();
            if (ret == -1) {
                advance();
                return read();
            }
        }
        return ret;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (currentStream == null)
            return -1;
        if (buffer == null) {
            throw new NullPointerException();
        } else if (offset < 0 || length < 0 || length > buffer.length - offset) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0) {
            return 0;
        }
        int ret = currentStream.read(buffer, offset, length);
        // A count of zero or less is treated as an exhausted segment, and the same request is
        // retried on the next one.
        if (ret <= 0) {
            advance();
            ret = read(buffer, offset, length);
        }
        return ret;
    }

    public long skip(long n) throws IOException {
        if (currentStream == null)
            return 0;
        // Skips within the current segment only, so it may skip fewer than n bytes.
        return currentStream.skip(n);
    }

    // reads through InputStream's byte-by-byte implementation
    @Override
    public int read(byte[] buffer) throws IOException {
        return super.read(buffer, 0, buffer.length);
    }
}
