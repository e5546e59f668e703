package com.dortelix.sdk.playback;

/**
 * Stops through Base when a device is selected, otherwise through PlaybackController.
 * NullPointerExceptions are logged.
 */
public final class StopTask extends AbstractTask {
	@Override
	public final void run() {
		try {
			if (PlaybackManager.getDeviceSelected())
				Base.execute(5, this);
			else
				PlaybackController.stop(5, this);
		} catch (NullPointerException e) {
			Logger2.getLogger(StopTask.class).warn("Stop failed: no device or playback state available", e);
		}
	}

	@Override
	public final void cancel() {
		cancelled = true;
	}

	@Override
	public final String toString() {
		return "Stop";
	}
}
