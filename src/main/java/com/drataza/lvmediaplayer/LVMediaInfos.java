package com.drataza.lvmediaplayer;

/**
 * Stream information of a media file, as found by {@link LVMediaMetadataRetriever}.
 */
public class LVMediaInfos {

	public enum StreamType {
		StreamTypeUnknown, StreamTypeAudioAC3, StreamTypeAudioEC3
	}

	private final StreamType audioType;

	public LVMediaInfos(StreamType audioType) {
		this.audioType = audioType;
	}

	public StreamType getAudioType() {
		return audioType;
	}
}
