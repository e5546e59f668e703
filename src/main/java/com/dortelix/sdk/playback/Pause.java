/*
 * Groups a mixed list of Link entries into two lists, variant playlists and media, and keeps the
 * end-list flag, media sequence number and target duration beside them. Playlists are sorted by
 * SeekOrder after grouping. equals compares every field and both lists' contents in order.
 */
package com.dortelix.sdk.playback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Pause {
    public final List<Seek> playlists; 
    public final List<Stop> media;
    private final int targetDuration;
    public final int mediaSequenceNumber;
    public final boolean endList;
    
    Pause(final List<Link> playlists, final boolean endlist, final int mediaSequenceNumber, final int targetDuration) {
        endList = endlist;
        this.mediaSequenceNumber = mediaSequenceNumber;
        this.targetDuration = targetDuration;
        
        this.playlists = new ArrayList<Seek>();
        this.media = new ArrayList<Stop>();
        
        // Any entry that is not a Seek is cast to Stop, so the input may hold only these two
        // kinds. Media keep the input order, and equals depends on that order.
        for (final Link l : playlists) {
            if (l instanceof Seek) this.playlists.add((Seek) l);
            else this.media.add((Stop) l);
        }
        Collections.sort(this.playlists, new SeekOrder());
    }
      
    @Override public final String toString() {
        return getClass().getSimpleName() + 
               ": endList:" + endList +
               ",targetDuration:" + targetDuration +
               ",mediaSequenceNumber:" + mediaSequenceNumber +
               ",playlists:" + playlists +
               ",media:" + media;
    }   
    
    public final boolean hasPlaylists() { return playlists.size() > 0; }   

    @Override public final boolean equals(final Object o) {
        if (!(o instanceof Pause)) return false;
        final Pause manifest = (Pause) o;
        return endList == manifest.endList && mediaSequenceNumber == manifest.mediaSequenceNumber && 
            targetDuration == manifest.targetDuration && 
            playlists.equals(manifest.playlists) && media.equals(manifest.media);
    }

    /**
     * Mixes in list sizes, not contents: equal objects have equal sizes, so the hash agrees with
     * equals.
     */
    @Override public final int hashCode() {
        int h = endList ? 1231 : 1237;
        h = 31 * h + mediaSequenceNumber;
        h = 31 * h + targetDuration;
        h = 31 * h + playlists.size();
        h = 31 * h + media.size();
        return h;
    }
}
