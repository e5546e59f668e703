/*
 * Reads a playlist into lines, then parse makes one pass over them. Tags set pending state that
 * the next URI line consumes, giving a Seek when an EXT-X-STREAM-INF came before it and a buffered
 * segment record otherwise. Segments become Stop objects only after the pass, once the media
 * sequence is final, and are appended after all variants. Malformed input surfaces as
 * ParseException with the line index as offset.
 */
package com.dortelix.sdk.playback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads and parses an HLS (m3u8) playlist. A master playlist gives {@link Seek} variants, a
 * media playlist gives {@link Stop} segments. Relative URIs are resolved against the playlist's
 * URL (after redirects).
 */
public final class Play {

    private static final int READ_TIMEOUT_MS = 10000;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private Play() {
    }

    public static Pause fetchPlaylist(String url) throws ParseException, IOException {
        HttpClient2.Response response;
        try {
            response = HttpClient2.fetch(url, false, READ_TIMEOUT_MS, CONNECT_TIMEOUT_MS);
        } catch (URISyntaxException e) {
            // URISyntaxException gives index -1 when the position is unknown; Math.max turns that
            // into offset 0.
            throw new ParseException("Bad playlist URL " + url + ": " + e.getReason(), Math.max(e.getIndex(), 0));
        }
        List<String> lines = new ArrayList<>();
        // The body is always decoded as UTF-8, and the reader is closed even when reading fails.
        BufferedReader reader = new BufferedReader(new InputStreamReader(response.stream, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        // response.url, not the requested url, becomes the base for resolving relative URIs.
        return parse(lines, response.url);
    }

    /** Parses the playlist lines; errors carry the 0-based line number as offset. */
    static Pause parse(List<String> lines, URL base) throws ParseException {
        int lineNumber = 0;
        // Skip leading blank lines and a byte order mark
        while (lineNumber < lines.size() && lines.get(lineNumber).replace("\uFEFF", "").trim().isEmpty()) {
            lineNumber++;
        }
        // The first non-blank line must start with #EXTM3U; an empty or all-blank list fails with
        // an offset equal to the line count.
        if (lineNumber >= lines.size() || !lines.get(lineNumber).replace("\uFEFF", "").trim().startsWith("#EXTM3U")) {
            throw new ParseException("Not an M3U8 playlist (no #EXTM3U)", lineNumber);
        }

        List<Link> links = new ArrayList<>();
        // Segment fields are buffered as Object arrays in Stop constructor order, minus the
        // sequence number, which is only added after the loop.
        List<Object[]> segments = new ArrayList<>();
        boolean endList = false;
        int mediaSequence = 0;
        int targetDuration = 0;

        // State carried from tags to the next URI line
        double duration = 0;
        String title = null;
        String date = null;
        int rangeOffset = -1;
        // -1 in rangeOffset and rangeLength marks that the next segment has no byte range.
        int rangeLength = -1;
        long nextRangeOffset = 0;
        String[] variant = null;

        for (lineNumber++; lineNumber < lines.size(); lineNumber++) {
            String line = lines.get(lineNumber).trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                if (line.startsWith("#")) {
                    if (line.startsWith("#EXTINF:")) {
                        String value = line.substring(8);
                        int comma = value.indexOf(',');
                        String number = (comma < 0 ? value : value.substring(0, comma)).trim();
                        // The duration is the text before the first comma: "#EXTINF:9.5,Intro"
                        // gives 9.5 and title Intro, and an empty title becomes null.
                        duration = Double.parseDouble(number);
                        title = comma < 0 ? null : value.substring(comma + 1).trim();
                        if (title != null && title.isEmpty()) {
                            title = null;
                        }
                    } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                        // Only the latest EXT-X-STREAM-INF counts; a second one before a URI line
                        // replaces the first.
                        variant = parseStreamInf(line.substring(18));
                    } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                        mediaSequence = Integer.parseInt(line.substring(22).trim());
                    } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                        targetDuration = Integer.parseInt(line.substring(22).trim());
                    } else if (line.startsWith("#EXT-X-ENDLIST")) {
                        endList = true;
                    } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                        String value = line.substring(17).trim();
                        int at = value.indexOf('@');
                        // For "1000@200" the length is 1000 and the offset 200; for "1000" alone
                        // the offset is where the previous range ended.
                        rangeLength = Integer.parseInt(at < 0 ? value : value.substring(0, at));
                        // Without an offset the range starts right after the previous one
                        rangeOffset = at < 0 ? (int) nextRangeOffset : Integer.parseInt(value.substring(at + 1));
                        if (rangeLength < 0 || rangeOffset < 0) {
                            // Negative values take the same NumberFormatException path, so they
                            // are reported as a bad number on this line.
                            throw new NumberFormatException(value);
                        }
                    } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:")) {
                        date = line.substring(25).trim();
                    }
                    // Other tags and comments are ignored
                    continue;
                }
            } catch (NumberFormatException e) {
                throw new ParseException("Bad number in \"" + line + "\"", lineNumber);
            }

            // Every non-blank line that is not a tag or comment is a URI; with no base it is kept
            // as written.
            String uri = resolve(base, line, lineNumber);
            if (variant != null) {
                // Attributes are passed in parseStreamInf order; a missing BANDWIDTH becomes 0 and
                // a missing PROGRAM-ID becomes -1.
                links.add(new Seek(uri, variant[0], variant[1], variant[2], variant[3], variant[4],
                        parseInt(variant[5], 0, line, lineNumber), parseInt(variant[6], -1, line, lineNumber)));
                // Clearing variant makes the next URI a segment again, unless another
                // EXT-X-STREAM-INF comes first.
                variant = null;
            } else {
                segments.add(new Object[] {uri, title, duration, date, rangeOffset, rangeLength});
                if (rangeLength >= 0) {
                    // Only segments with a byte range move the running end offset; 1000@200 sets
                    // the next implicit offset to 1200.
                    nextRangeOffset = (long) rangeOffset + rangeLength;
                }
            }
            // Per-segment state is reset after each URI, so tags never carry over into a following
            // entry.
            duration = 0;
            title = null;
            date = null;
            rangeOffset = -1;
            rangeLength = -1;
        }

        // Sequence numbers count on from EXT-X-MEDIA-SEQUENCE wherever that tag appeared
        for (int i = 0; i < segments.size(); i++) {
            Object[] s = segments.get(i);
            // mediaSequence + i gives the first segment the tag's value; with sequence 7, three
            // segments are numbered 7, 8 and 9.
            links.add(new Stop((String) s[0], (String) s[1], (Double) s[2], mediaSequence + i,
                    (String) s[3], (Integer) s[4], (Integer) s[5]));
        }
        return new Pause(links, endList, mediaSequence, targetDuration);
    }

    /**
     * Attributes of EXT-X-STREAM-INF as {CODECS, AUDIO, RESOLUTION, SUBTITLES, VIDEO, BANDWIDTH,
     * PROGRAM-ID}, each null when absent.
     */
    private static String[] parseStreamInf(String attributes) {
        String[] result = new String[7];
        int i = 0;
        int length = attributes.length();
        while (i < length) {
            int eq = attributes.indexOf('=', i);
            if (eq < 0) {
                // Text with no further '=' ends the scan, so a trailing fragment without a value
                // is ignored.
                break;
            }
            String name = attributes.substring(i, eq).trim();
            String value;
            int next;
            // A quoted value runs to the next quote, so a comma inside it, as in
            // CODECS="avc1,mp4a", does not split the attribute.
            if (eq + 1 < length && attributes.charAt(eq + 1) == '"') {
                int close = attributes.indexOf('"', eq + 2);
                if (close < 0) {
                    // An unclosed quote takes the rest of the text as the value.
                    close = length;
                }
                value = attributes.substring(eq + 2, close);
                next = attributes.indexOf(',', close);
            } else {
                next = attributes.indexOf(',', eq + 1);
                value = attributes.substring(eq + 1, next < 0 ? length : next).trim();
            }
            switch (name) {
                case "CODECS": result[0] = value; break;
                case "AUDIO": result[1] = value; break;
                case "RESOLUTION": result[2] = value; break;
                case "SUBTITLES": result[3] = value; break;
                case "VIDEO": result[4] = value; break;
                case "BANDWIDTH": result[5] = value; break;
                case "PROGRAM-ID": result[6] = value; break;
                default: break;
            }
            if (next < 0) {
                break;
            }
            i = next + 1;
        }
        return result;
    }

    private static int parseInt(String value, int absent, String line, int lineNumber) throws ParseException {
        if (value == null) {
            return absent;
        }
        try {
            long number = Long.parseLong(value.trim());
            // The value is parsed as a long and clamped to the int range, so a BANDWIDTH of
            // 5000000000 yields Integer.MAX_VALUE instead of failing.
            return (int) Math.min(Math.max(number, Integer.MIN_VALUE), Integer.MAX_VALUE);
        } catch (NumberFormatException e) {
            throw new ParseException("Bad number in \"" + line + "\"", lineNumber);
        }
    }

    private static String resolve(URL base, String uri, int lineNumber) throws ParseException {
        try {
            // Absolute URIs stay as they are and relative ones are resolved; seg1.ts in a playlist
            // at path /a/list.m3u8 becomes /a/seg1.ts on the same host.
            return base == null ? uri : new URL(base, uri).toString();
        } catch (MalformedURLException e) {
            throw new ParseException("Bad URI \"" + uri + "\": " + e.getMessage(), lineNumber);
        }
    }
}
