package com.dortelix.sdk.playback;

/**
 * A command that the service sends to the selected renderer. run() starts it; the renderer's
 * answers come back through the callbacks, which chain the next step. A task ends finished,
 * failed, aborted or cancelled.
 */
public abstract class AbstractTask {
	protected volatile boolean failed = false;
	protected volatile boolean finished = false;
	protected volatile boolean aborted = false;
	protected volatile boolean cancelled = false;

	public abstract void run();

	/** Stops the task from going on; a retry still pending is dropped. */
	public void abort() {
		aborted = true;
	}

	public void cancel() {
		cancelled = true;
	}

	/** The renderer took the media URI. */
	public void onUriSet() {
	}

	/** The renderer started playing. */
	public void onPlaying() {
	}

	/** The renderer stopped: a plain stop is done. */
	public void onStopped() {
		finished = true;
	}

	public void onReset() {
	}

	public void onMuteReceived() {
	}

	final boolean isDone() {
		return failed || finished || aborted || cancelled;
	}
}
