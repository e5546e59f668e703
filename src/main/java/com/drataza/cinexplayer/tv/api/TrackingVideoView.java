package com.drataza.cinexplayer.tv.api;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * A VideoView that tells the IMA SDK's callbacks when playback starts, pauses, resumes, ends or
 * fails, and tells its own CompleteCallback and ErrorCallback of the end and of errors. It
 * remembers the path it plays.
 */
public class TrackingVideoView extends VideoView {

	/** The video played to its end. */
	public interface CompleteCallback {
		void onComplete();
	}

	/** The video could not be played. */
	public interface ErrorCallback {
		void onError();
	}

	private enum PlaybackState {
		STOPPED, PAUSED, PLAYING
	}

	private final List<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks =
			new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>();
	private CompleteCallback completeCallback;
	private ErrorCallback errorCallback;
	private PlaybackState state = PlaybackState.STOPPED;
	private String videoPath;

	public TrackingVideoView(Context context) {
		super(context);
		super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				state = PlaybackState.STOPPED;
				for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(adCallbacks))
					callback.onEnded();
				if (completeCallback != null)
					completeCallback.onComplete();
			}
		});
		super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				state = PlaybackState.STOPPED;
				for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(adCallbacks))
					callback.onError();
				if (errorCallback != null)
					errorCallback.onError();
				// Handled: no system error dialog
				return true;
			}
		});
	}

	public void setCompleteCallback(CompleteCallback callback) {
		completeCallback = callback;
	}

	public void setErrorCallback(ErrorCallback callback) {
		errorCallback = callback;
	}

	public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
		adCallbacks.add(callback);
	}

	public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
		adCallbacks.remove(callback);
	}

	/** The path or URL last given to setVideoPath, or null. */
	public String getVideoPath() {
		return videoPath;
	}

	@Override
	public void setVideoPath(String path) {
		videoPath = path;
		state = PlaybackState.STOPPED;
		super.setVideoPath(path);
	}

	@Override
	public void start() {
		PlaybackState before = state;
		super.start();
		state = PlaybackState.PLAYING;
		if (before == PlaybackState.PLAYING)
			return;
		for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(adCallbacks)) {
			if (before == PlaybackState.PAUSED)
				callback.onResume();
			else
				callback.onPlay();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (state != PlaybackState.PLAYING)
			return;
		state = PlaybackState.PAUSED;
		for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(adCallbacks))
			callback.onPause();
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		state = PlaybackState.STOPPED;
	}
}
