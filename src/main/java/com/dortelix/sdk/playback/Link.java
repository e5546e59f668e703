package com.dortelix.sdk.playback;

/**
 * An entry of an HLS playlist that points to another resource: a variant playlist ({@link Seek})
 * or a media segment ({@link Stop}).
 */
public interface Link {

    /** The entry's URI, already resolved against the playlist's URL. */
    String getUri();
}
