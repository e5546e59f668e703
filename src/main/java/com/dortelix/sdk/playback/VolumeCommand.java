/*
 * Runs a volume change as a task: run hands itself to PlaybackController, and onVolumeChanged
 * stores the level and marks the task finished.
 */
package com.dortelix.sdk.playback;

/** Sets the renderer's volume (0 to 100). */
public final class VolumeCommand extends AbstractTask {
	private final int volume;

	public VolumeCommand(int volume) {
		this.volume = volume;
	}

	@Override
	public void run() {
		PlaybackController.changeVolume(volume, 5, this);
	}

	public void onVolumeChanged() {
		PlaybackManager.setVolume(volume);
		finished = true;
	}

	@Override
	public String toString() {
		return "Volume";
	}
}
