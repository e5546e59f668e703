/*
 * Carries a request's duration and file path from the client to the service inside a Message's obj
 * field.
 */
package com.drataza.lvmediaplayer;

final class ProcessRequest {

    protected long time;
    protected String path;

    protected long reserved;

    ProcessRequest(long time, String path) {
        this.time = time;
        this.path = path;
        reserved = 0;
    }

    final long getTime() {
        return time;
    }

    final String getPath() {
        return path;
    }

}
