/*
 * Holds one media file's duration, thumbnail, stream information and DRM information, each filled
 * by its own setter; this class declares no getters.
 */
package com.drataza.lvmediaplayer;

import android.graphics.Bitmap;

/**
 * Metadata of one media file, which LVMediaMetadataRetrieverService sends back to its client.
 */
public class LVMediaMetadata {

	/**
	 * Stays 0 until setMediaDuration is called, and the three reference fields stay null until
	 * their setters run.
	 */
	private int mediaDuration;
	private Bitmap mediaThumbnail;
	private LVMediaInfos mediaInfos;
	private DRMInfos mediaDRMInfos;

	public void setMediaDuration(int mediaDuration) {
		this.mediaDuration = mediaDuration;
	}

	public void setMediaThumbnail(Bitmap mediaThumbnail) {
		this.mediaThumbnail = mediaThumbnail;
	}

	public void setMediaInfos(LVMediaInfos mediaInfos) {
		this.mediaInfos = mediaInfos;
	}

	public void setMediaDRMInfos(DRMInfos mediaDRMInfos) {
		this.mediaDRMInfos = mediaDRMInfos;
	}
}
