package com.dortelix.sdk.playback;

import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP message head (request or response) parsed from text and written back by toString.
 * fields has one row per {@link Field} ({name, value}, value null when absent), followed by rows
 * for every other header in the order received, so a relayed head keeps all its headers.
 */
public class RegAct {

    /** Headers the relay reads or rewrites. */
    public enum Field {
        HOST("Host"),
        GETCF("getcontentFeatures.dlna.org"),
        CONTENTFEATURES("contentFeatures.dlna.org"),
        TRANSFERMODE("transferMode.dlna.org"),
        CONTENT_TYPE("Content-Type");

        final String headerName;

        Field(String headerName) {
            this.headerName = headerName;
        }
    }

    /** Request method; "GET" when the head has none. */
    private String method = "GET";
    public String uri;
    public String protocol;
    public String statusCode;
    public String statusText;
    public boolean isRequest;
    public String[][] fields;

    /**
     * Parses a head: an optional request line ("GET /x HTTP/1.1") or status line
     * ("HTTP/1.1 200 OK"), then "Name: value" lines up to the first empty line.
     */
    public RegAct(String rawHeader) {
        Field[] known = Field.values();
        List<String[]> others = new ArrayList<>();
        String[][] knownRows = new String[known.length][];
        for (int i = 0; i < known.length; i++) {
            knownRows[i] = new String[] {known[i].headerName, null};
        }

        String[] lines = (rawHeader == null ? "" : rawHeader).split("\r?\n", -1);
        int first = 0;
        if (lines.length > 0) {
            String startLine = lines[0].trim();
            if (startLine.startsWith("HTTP/")) {
                String[] parts = startLine.split(" +", 3);
                protocol = parts[0];
                statusCode = parts.length > 1 ? parts[1] : null;
                statusText = parts.length > 2 ? parts[2] : null;
                isRequest = false;
                first = 1;
            } else if (startLine.matches("[A-Z][A-Z_-]* \\S+( HTTP/\\S+)?")) {
                String[] parts = startLine.split(" +", 3);
                method = parts[0];
                uri = parts.length > 1 ? parts[1] : "/";
                protocol = parts.length > 2 ? parts[2] : null;
                isRequest = true;
                first = 1;
            }
        }
        for (int i = first; i < lines.length; i++) {
            String line = lines[i];
            if (line.trim().isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            boolean matched = false;
            for (int f = 0; f < known.length; f++) {
                if (known[f].headerName.equalsIgnoreCase(name)) {
                    knownRows[f][1] = value;
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                others.add(new String[] {name, value});
            }
        }
        fields = new String[known.length + others.size()][];
        System.arraycopy(knownRows, 0, fields, 0, known.length);
        for (int i = 0; i < others.size(); i++) {
            fields[known.length + i] = others.get(i);
        }
    }

    public String getContentType() {
        return fields[Field.CONTENT_TYPE.ordinal()][1];
    }

    public void setContentType(String contentType) {
        fields[Field.CONTENT_TYPE.ordinal()][1] = contentType;
    }

    /** Sets the contentFeatures.dlna.org header; null removes it. */
    public void setContentFeatures(String contentFeatures) {
        fields[Field.CONTENTFEATURES.ordinal()][1] = contentFeatures;
    }

    /** Start line, the headers that have a value, then an empty line. */
    @Override
    public String toString() {
        StringBuilder head = new StringBuilder(256);
        if (isRequest) {
            head.append(method).append(' ').append(uri == null || uri.isEmpty() ? "/" : uri);
            if (protocol != null) {
                head.append(' ').append(protocol);
            }
        } else {
            head.append(protocol == null ? "HTTP/1.1" : protocol).append(' ')
                .append(statusCode == null ? "200" : statusCode);
            if (statusText != null) {
                head.append(' ').append(statusText);
            }
        }
        head.append("\r\n");
        for (String[] field : fields) {
            if (field[1] != null) {
                head.append(field[0]).append(": ").append(field[1]).append("\r\n");
            }
        }
        head.append("\r\n");
        return head.toString();
    }
}
