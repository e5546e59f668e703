/*
 * Stand-in for com.google.android.gms.cast.RemoteMediaPlayer of the Google Cast API (Play
 * services), which no package registry serves. It plays nothing: load() on a client connected to
 * a (test-added) device with a running receiver session records what was loaded (see
 * getLoadRequests()), answers success and then reports a MediaStatus (PLAYING, or PAUSED without
 * autoplay); play, pause and seek change that status and the position, which advances with the
 * clock while "playing". The stream duration is unknown (-1) because the device reads no media.
 * Without a connected device every call answers a failed status. Answers and status updates come
 * on the main thread.
 */
package com.google.android.gms.cast;

import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

	public static final int RESUME_STATE_UNCHANGED = 0;

	private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

	private static final List<LoadRequest> sLoadRequests = new ArrayList<LoadRequest>();

	public static interface OnStatusUpdatedListener {

		void onStatusUpdated();
	}

	public static interface OnMetadataUpdatedListener {

		void onMetadataUpdated();
	}

	public static interface MediaChannelResult extends Result {
	}

	/**
	 * One successful load, as the app asked for it.
	 */
	public static final class LoadRequest {
		public final String deviceId;
		public final MediaInfo mediaInfo;
		public final boolean autoplay;
		public final long playPosition;

		LoadRequest(String deviceId, MediaInfo mediaInfo, boolean autoplay, long playPosition) {
			this.deviceId = deviceId;
			this.mediaInfo = mediaInfo;
			this.autoplay = autoplay;
			this.playPosition = playPosition;
		}
	}

	private OnStatusUpdatedListener mStatusListener;
	private OnMetadataUpdatedListener mMetadataListener;
	private MediaInfo mMediaInfo = null;
	private MediaStatus mStatus = null;
	private long mPositionBase = 0;
	/** elapsedRealtime at which playing (re)started, or -1 when not playing. */
	private long mPlayingSince = -1;

	public RemoteMediaPlayer() {
	}

	/** Every successful load so far, oldest first. */
	public static List<LoadRequest> getLoadRequests() {
		synchronized (sLoadRequests) {
			return Collections.unmodifiableList(new ArrayList<LoadRequest>(sLoadRequests));
		}
	}

	public static void clearLoadRequests() {
		synchronized (sLoadRequests) {
			sLoadRequests.clear();
		}
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
		mStatusListener = listener;
	}

	public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
		mMetadataListener = listener;
	}

	@Override
	public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
	}

	public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo,
			boolean autoplay, long playPosition) {
		if (Cast.sessionFor(client) == null || mediaInfo == null) {
			return result(ReadyResult.FAILED);
		}
		synchronized (sLoadRequests) {
			sLoadRequests.add(new LoadRequest(Cast.deviceIdFor(client), mediaInfo, autoplay, playPosition));
		}
		mMediaInfo = mediaInfo;
		mPositionBase = Math.max(0, playPosition);
		setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
		ReadyResult.postAfterResults(new Runnable() {
			@Override
			public void run() {
				if (mMetadataListener != null) {
					mMetadataListener.onMetadataUpdated();
				}
			}
		});
		return result(0);
	}

	public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
		if (Cast.sessionFor(client) == null || mMediaInfo == null) {
			return result(ReadyResult.FAILED);
		}
		if (mPlayingSince < 0) {
			setState(MediaStatus.PLAYER_STATE_PLAYING);
		}
		return result(0);
	}

	public PendingResult<MediaChannelResult> pause(GoogleApiClient client, JSONObject customData) {
		if (Cast.sessionFor(client) == null || mMediaInfo == null) {
			return result(ReadyResult.FAILED);
		}
		mPositionBase = getApproximateStreamPosition();
		setState(MediaStatus.PLAYER_STATE_PAUSED);
		return result(0);
	}

	public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position, int resumeState) {
		if (Cast.sessionFor(client) == null || mMediaInfo == null) {
			return result(ReadyResult.FAILED);
		}
		mPositionBase = Math.max(0, position);
		setState(mStatus.getPlayerState());
		return result(0);
	}

	public MediaStatus getMediaStatus() {
		return mStatus;
	}

	/** Position in ms: 0 before anything was loaded. */
	public long getApproximateStreamPosition() {
		if (mMediaInfo == null) {
			return 0;
		}
		long position = mPositionBase;
		if (mPlayingSince >= 0) {
			position += SystemClock.elapsedRealtime() - mPlayingSince;
		}
		return position;
	}

	/** Duration in ms: 0 before anything was loaded, -1 (unknown) after. */
	public long getStreamDuration() {
		return mMediaInfo == null ? 0 : -1;
	}

	private void setState(int playerState) {
		mPlayingSince = playerState == MediaStatus.PLAYER_STATE_PLAYING ? SystemClock.elapsedRealtime() : -1;
		mStatus = new MediaStatus(playerState, MediaStatus.IDLE_REASON_NONE);
		ReadyResult.postAfterResults(new Runnable() {
			@Override
			public void run() {
				if (mStatusListener != null) {
					mStatusListener.onStatusUpdated();
				}
			}
		});
	}

	private static PendingResult<MediaChannelResult> result(int statusCode) {
		final Status status = new Status(statusCode);
		return new ReadyResult<MediaChannelResult>(new MediaChannelResult() {
			@Override
			public Status getStatus() {
				return status;
			}
		});
	}
}
