package com.dortelix.sdk.playback;

/**
 * One round of status polling: transport info (state and status), then position info (time,
 * duration, metadata), then, for renderers whose profile asks for it, media info.
 */
public final class Data extends AbstractTask {

	@Override
	public void run() {
		PlaybackController.getTransportInfo(2, this);
	}

	public void transportInfoUpdated() {
		PlaybackController.getPositionInfo(2, this);
	}

	public void positionInfoUpdated() {
		Device2<String, DeviceInfo, Main> device = PlaybackController.getCurrentDevice();
		if (device != null && device.profile.isFiltered("UseGetMediaInfoMetadata")) {
			PlaybackController.getMediaInfo(2, this);
		} else {
			finished = true;
		}
	}

	public void mediaInfoUpdated() {
		finished = true;
	}

	@Override
	public String toString() {
		return "Status";
	}
}
