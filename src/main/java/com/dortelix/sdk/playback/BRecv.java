package com.dortelix.sdk.playback;

import com.dortelix.sdk.ZappoTVMediaItem;

/**
 * A playlist entry as the service plays it: the media item with its DIDL-Lite metadata, its
 * duration in seconds and its index in the playlist.
 */
public class BRecv extends ZappoTVMediaItem {
	private String metadata;
	private int duration;
	private int index;

	public BRecv(String uri) {
		super(uri);
	}

	public BRecv(ZappoTVMediaItem item) {
		super(item);
		if (item instanceof BRecv) {
			BRecv other = (BRecv) item;
			metadata = other.metadata;
			duration = other.duration;
			index = other.index;
		}
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/** Builds the DIDL-Lite metadata that describes this item to a renderer. */
	public String createMetadata() {
		return DlnaUtils.buildDidl(getURI(), getMIMEType(), getMediaType());
	}
}
