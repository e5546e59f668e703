/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate of the Google
 * IMA SDK v3: position and duration of the playing ad (given in ms, read in seconds).
 */
package com.google.ads.interactivemedia.v3.api.player;

public final class VideoProgressUpdate {

	public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

	private final float mCurrentTime;
	private final float mDuration;

	public VideoProgressUpdate(long currentTimeMs, long durationMs) {
		mCurrentTime = currentTimeMs / 1000.0f;
		mDuration = durationMs / 1000.0f;
	}

	/** Seconds. */
	public float getCurrentTime() {
		return mCurrentTime;
	}

	/** Seconds. */
	public float getDuration() {
		return mDuration;
	}
}
