package com.dortelix.sdk.playback;

import org.jupnp.support.model.MediaInfo;

/**
 * Answer of GetMediaInfo (jUPnP's MediaInfo): the current URI and its DIDL-Lite metadata.
 */
public final class MediaInfoResult {
    public final String currentUri;
    public final String metadata;

    MediaInfoResult(MediaInfo info) {
        this.currentUri = info.getCurrentURI();
        this.metadata = info.getCurrentURIMetaData();
    }
}
