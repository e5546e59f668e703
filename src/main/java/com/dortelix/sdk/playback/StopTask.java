package com.dortelix.sdk.playback;

/**
 * Stops through Base when a device is selected, otherwise through PlaybackController.
 * NullPointerExceptions are swallowed.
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
