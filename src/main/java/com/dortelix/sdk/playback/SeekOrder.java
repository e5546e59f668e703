package com.dortelix.sdk.playback;

import java.util.Comparator;

// Orders variant playlists by descending bandwidth
final class SeekOrder implements Comparator {
    /**
     * o2 minus o1 puts higher bandwidth first, so 2000000 sorts before 800000.
     */
    @Override public final int compare(final Object o1, final Object o2) {
        return ((Seek) o2).maxBandwidth - ((Seek) o1).maxBandwidth;
    }
}
