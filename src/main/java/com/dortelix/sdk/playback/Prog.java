package com.dortelix.sdk.playback;

/** Seeks the renderer to a position given as "hh:mm:ss". */
public final class Prog extends AbstractTask {
	private final String target;

	public Prog(String target) {
		this.target = target;
	}

	@Override
	public void run() {
		PlaybackController.seek(target, this);
	}

	public void onSeekDone() {
		finished = true;
	}

	@Override
	public String toString() {
		return "Seek";
	}
}
