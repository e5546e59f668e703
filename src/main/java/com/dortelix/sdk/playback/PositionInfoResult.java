package com.dortelix.sdk.playback;

import org.jupnp.support.model.PositionInfo;

/**
 * Answer of GetPositionInfo (jUPnP's PositionInfo): times as "h:mm:ss", the track's URI and its
 * DIDL-Lite metadata as the renderer reports them.
 */
public final class PositionInfoResult {
    public final String relTime;
    public final String trackDuration;
    public final String trackUri;
    public final String trackMetadata;

    PositionInfoResult(PositionInfo info) {
        this.relTime = info.getRelTime();
        this.trackDuration = info.getTrackDuration();
        this.trackUri = info.getTrackURI();
        this.trackMetadata = info.getTrackMetaData();
    }
}
