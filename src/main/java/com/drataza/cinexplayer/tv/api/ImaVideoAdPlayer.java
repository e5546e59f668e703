package com.drataza.cinexplayer.tv.api;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

/**
 * The player the IMA SDK plays ads with: a TrackingVideoView, and above it the view group in
 * which the SDK shows its ad UI. The same video view plays the content between ads: when the SDK
 * asks to pause the content its path and position are kept, and resuming the content plays it on
 * from there.
 */
public class ImaVideoAdPlayer extends FrameLayout implements VideoAdPlayer {

	private final TrackingVideoView video;
	private final FrameLayout uiContainer;

	private boolean contentPlaying = false;
	private String contentPath;
	private int contentPosition = 0;
	private int savedPosition = 0;

	public ImaVideoAdPlayer(Context context) {
		super(context);
		video = new TrackingVideoView(context);
		addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		uiContainer = new FrameLayout(context);
		addView(uiContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Where the SDK puts its ad UI (countdown, "learn more"), over the video. */
	public ViewGroup getUiContainer() {
		return uiContainer;
	}

	public void setCompletionCallback(TrackingVideoView.CompleteCallback callback) {
		video.setCompleteCallback(callback);
	}

	public void setOnErrorCallback(TrackingVideoView.ErrorCallback callback) {
		video.setErrorCallback(callback);
	}

	/** Keeps the playing position, before the activity pauses or the layout is rebuilt. */
	public void savePosition() {
		savedPosition = video.getCurrentPosition();
	}

	/** Seeks back to the position savePosition kept. */
	public void restorePosition() {
		video.seekTo(savedPosition);
	}

	/** Plays on whatever is loaded, ad or content. */
	public void play() {
		video.start();
	}

	/** Whether the video view holds the content rather than an ad. */
	public boolean isContentPlaying() {
		return contentPlaying;
	}

	/** The SDK is about to play an ad: the content's place is kept. */
	public void pauseContent() {
		if (contentPlaying) {
			contentPath = video.getVideoPath();
			contentPosition = video.getCurrentPosition();
			video.pause();
		}
		contentPlaying = false;
	}

	/** The ad break is over: the content plays on where it was paused. */
	public void resumeContent() {
		contentPlaying = true;
		if (contentPath != null) {
			video.setVideoPath(contentPath);
			video.seekTo(contentPosition);
			video.start();
		}
	}

	@Override
	public void loadAd(String url) {
		contentPlaying = false;
		video.setVideoPath(url);
	}

	@Override
	public void playAd() {
		contentPlaying = false;
		video.start();
	}

	@Override
	public void stopAd() {
		video.stopPlayback();
	}

	@Override
	public void pauseAd() {
		video.pause();
	}

	@Override
	public void resumeAd() {
		video.start();
	}

	@Override
	public void addCallback(VideoAdPlayerCallback callback) {
		video.addCallback(callback);
	}

	@Override
	public void removeCallback(VideoAdPlayerCallback callback) {
		video.removeCallback(callback);
	}

	@Override
	public VideoProgressUpdate getAdProgress() {
		int duration = video.getDuration();
		if (contentPlaying || duration <= 0)
			return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
		return new VideoProgressUpdate(video.getCurrentPosition(), duration);
	}
}
