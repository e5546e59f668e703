/*
 * Holds the settings of one renderer: a label, a filter list, playback and sequence maps, running
 * and seekable flags, a history of URLs and a set of lower-cased tags. The constructor hands the
 * new instance to DlnaUtils.configureRenderer once the name is set, so that call can read the
 * name. The filter list and both maps stay null until their setters run. getPlaybackSequence reads
 * the sequence map for a media type and returns null rather than throwing.
 */
package com.dortelix.sdk.playback;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Main implements Serializable {
    private static final Class<?> logClass = Main.class;
    private boolean running;
    private boolean seekable;
    private List<String> filters;
    private java.util.Map<String, Object> playbackMap;
    private java.util.Map<String, Object> sequenceMap;
    private List<String> history = new ArrayList<>();
    private Set<String> tags = new HashSet<>();
    private String name = null;
    private String label = null;

    public Main(String name) {
        this.name = name;
        DlnaUtils.configureRenderer(this);
    }

    public final String getName() {
        return this.name;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setFilters(List<String> filters) {
        this.filters = filters;
    }

    /**
     * Throws NullPointerException if setFilters has not been called; matching is an exact contains
     * on the list.
     */
    public final boolean isFiltered(String name) {
        return this.filters.contains(name);
    }

    public final void setPlaybackMap(java.util.Map<String, Object> playbackMap) {
        this.playbackMap = playbackMap;
    }

    public final java.util.Map<String, Object> getPlaybackMap() {
        return this.playbackMap;
    }

    public final void setSequenceMap(java.util.Map<String, Object> sequenceMap) {
        this.sequenceMap = sequenceMap;
    }

    /**
     * A null or UNKNOWN type reads the "Default" string; any other type with name N reads the
     * nested map under "Playing"+N and then its entry under N, so N = "X" gives
     * sequenceMap["PlayingX"]["X"]. A null map, a missing nested map or a value of the wrong type
     * is caught, logged, and gives null.
     */
    public final String getPlaybackSequence(ZappoTVMediaItem.MediaType mediaType) {
        String result = null;
        try {
            if (mediaType == null || mediaType == ZappoTVMediaItem.MediaType.UNKNOWN) {
                result = (String) this.sequenceMap.get("Default");
            } else {
                java.util.Map<String, Object> currentSequenceMap = (java.util.Map<String, Object>) this.sequenceMap.get("Playing" + mediaType.name);
                Logger2.forClass(logClass).debug("current name " + mediaType.name);
                result = (String) currentSequenceMap.get(mediaType.name);
            }
        } catch (Exception e) {
            Logger2.forClass(logClass).error("getPlaybackSequence fail");
        }

        return result;
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    public final boolean isRunning() {
        return this.running;
    }

    public static void doNothing() {
    }

    public final boolean isSeekable() {
        return this.seekable;
    }

    public final void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }

    /**
     * Returns the list itself, so changes by callers show up in this object.
     */
    public final List<String> getHistory() {
        return this.history;
    }

    public final void addHistory(String url) {
        this.history.add(url);
    }

    /**
     * Splits on commas without trimming, so "Audio, VIDEO" stores "audio" and " video" with its
     * leading space; repeated tags collapse in the set, and a null argument throws.
     */
    public final void addTags(String tags) {
        String[] tagsArray = tags.split(",");
        for (String tag : tagsArray)
            this.tags.add(tag.toLowerCase());
    }

    public final Set<String> getTags() {
        return this.tags;
    }

}
