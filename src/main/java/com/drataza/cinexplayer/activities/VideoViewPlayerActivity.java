/*
 * Plays a media file in a VideoView held by MediaPlayerWrapper, building on PlayerActivityBase.
 * onCreate wires the touch layer, drops the super sharp layer and hides the share and 3D buttons.
 * createMediaPlayer builds or reuses the wrapper, registers this activity for prepared and error
 * callbacks, and hands the VideoView its URI. When onPrepared fires, it fills in the title and
 * seek range and, unless settings are being picked, starts playback, progress ticks, audio effects
 * and subtitle parsing. onError hands the file back to the caller with result code 200 and closes,
 * and changeDisplayMode flips the layout between fit and cropped.
 */
package com.drataza.cinexplayer.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.drataza.cinexplayer.MediaPlayerWrapper;
import com.drataza.cinexplayer.core.R;

import java.util.Calendar;

public class VideoViewPlayerActivity extends PlayerActivityBase implements MediaPlayer.OnInfoListener,
MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	protected static final String TAG = "VideoViewPlayerActivity";

	/**
	 * Current layout mode; each changeDisplayMode call flips it between fit and cropped.
	 */
	private VideoDisplay mDisplayMode = VideoDisplay.FULLSCREEN_FIT;
	private View mTouchLayer;
	private int mHolderWidth;
	private int mHolderHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "-------------------- onCreate -------");

		mTouchLayer = (View)findViewById(R.id.touch_layer);
		if(mTouchLayer != null) {
			mTouchLayer.setOnClickListener(this);
			mTouchLayer.setOnTouchListener(mGestureListener);
		}
		
		// Hide the super sharp layer
		if(mSuperSharpLayer != null) mSuperSharpLayer.setVisibility(View.GONE);
		// Nulled after hiding, so the null check above also covers later calls that read this
		// field.
		mSuperSharpLayer = null;

		// Store the current time
		mTimeNow = Calendar.getInstance();
		
		// Both buttons are dereferenced without a null check, so the layout must provide them.
		mShareBtn.setVisibility(View.GONE);
		m3DBtn.setVisibility(View.GONE);
	}


	@Override
	protected void setProgressUpdate(boolean on) {
		Log.v(TAG, "setProgressUpdate "+on);
		// Any running countdown is cancelled first, so calling this twice with true never leaves
		// two timers ticking, and passing false only stops it.
		if (mProgressUpdateCDT != null) {
			mProgressUpdateCDT.cancel();
			mProgressUpdateCDT = null;
		}

		if (on) {
			// A duration of Long.MAX_VALUE keeps the countdown from finishing on its own, so it
			// stops only through the cancel above. The tick period comes from a resource.
			final long CDTDuration = Long.MAX_VALUE; 
			final int updatePeriod = getResources().getInteger(R.integer.progress_update_period);
			mProgressUpdateCDT = new ProgressUpdateCDT(CDTDuration, updatePeriod);
		}
	}

	@Override
	protected void createMediaPlayer() {
		Log.v(TAG, "createMediaPlayer - NATIVE");
		// The wrapper is reused if it already exists, but the listeners and the URI below are set
		// again on every call.
		if (mMediaPlayerWrapper == null) {
			Log.v(TAG, "createMediaPlayer - LVMediaPlayer is null => create it");
			mMediaPlayerWrapper = new MediaPlayerWrapper(fileName, 3, this);
		}
		Log.e(TAG, "videoView: "+mMediaPlayerWrapper.getVideoView());
		mMediaPlayerWrapper.setOnErrorListener(this);
		mMediaPlayerWrapper.setOnPreparedListener(this);
		// A content URI takes priority over mMediaUri.
		if (mContentUri != null) {
			mMediaPlayerWrapper.getVideoView().setVideoURI(mContentUri);
		} else {
			mMediaPlayerWrapper.getVideoView().setVideoURI(mMediaUri);
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.e(TAG, "PREPARED");
		// The duration is read first because the seek bar maximum below depends on it.
		mMediaDuration = mMediaPlayerWrapper.getDuration();


		// Set the title
		mMediaTitleTxt.setText(mMediaFile.getAlias()!=null?mMediaFile.getAlias():fileName);

		// Set the media duration on the seek bar
		mProgressSeek.setMax(mMediaDuration);

		if (!pickingSettings) { // Don't pick up these settings changes
			if (autoPlay) {
				// While a share dialog exists, playback is not started; the loader is hidden and
				// the play icon is shown so the user starts it by hand.
				if (shareDialog != null) {
					mLoadingBar.setVisibility(View.INVISIBLE);
					mPlayPauseBtn.setImageResource(R.drawable.btn_play);
				} else {
					// Resume if necessary
					resumeIfNecessary(false);
					// Play the media
					mMediaPlayerWrapper.start();
					incrementPlayCount();
					mPlayPauseBtn.setImageResource(R.drawable.btn_pause);
				}
			}

			// Enable progress seeking
			mProgressSeek.setEnabled(true);
			// Seeking and progress ticks are turned on whether or not autoPlay started playback.
			setProgressUpdate(true);

			int videoW = mMediaPlayerWrapper.getVideoView().getMeasuredWidth();
			int videoH = mMediaPlayerWrapper.getVideoView().getMeasuredHeight();
			Log.e(TAG, "Video Width: "+videoW+"; Video Height: "+videoH);
			
			// Audio effects start only when the resource flag is on and the device SDK is at least
			// the configured minimum level.
			if(getResources().getBoolean(R.bool.enable_audio_fx) && 
					Build.VERSION.SDK_INT >= getResources().getInteger(R.integer.min_audio_api_level)) {
				initialiseAudioFX();
			}
			
			resumeIfNecessary(true);
			// Invoke to set text
			updateTimeEnds(mMediaPlayerWrapper.getCurrentPosition());

			// Set the frame if picking placeholder
			if (mScreenShotImg != null && shareDialog != null && shareDialog.isShowing()) {
				// The frame is taken at the current position from mMediaUri, even when playback
				// came from the content URI, and is resized with 250 as the size argument.
				mScreenShotImg.setImageBitmap(getResizedBitmap(mMediaPlayerWrapper.getFrameAt(mMediaPlayerWrapper.getCurrentPosition(),
						mMediaUri), 250));
				mScreenShotImg.setAdjustViewBounds(true);
			}

			(new SubtitleParser()).execute();

			// If the media is actually playing (due to resume)
			if(mMediaPlayerWrapper.isPlaying()) {
				// Hide loader
				mLoadingBar.setVisibility(View.GONE);
				// Show the controls
				showControls(true);
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int msg, int extra) {
		Log.e(TAG, "onError - msg:"+msg+" extra: "+extra);
		// Return to the browser with the file path, file name and error
		Intent resultIntent = new Intent();
		resultIntent.putExtra("file_path", filePath);
		resultIntent.putExtra("file_name", fileName);
		resultIntent.putExtra("resume", useResumePoints);
		// Result code 200 carries the path, name and resume choice back, so the caller can retry
		// that file the same way.
		setResult(200, resultIntent);
		// The activity finishes before the analytics event is logged. Returning false reports the
		// error to the media player as not handled.
		finish();
		// Notify flurry
		FlurryAgent.logEvent("Error occurred");
		return false;
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int msg, int extra) {
		Log.v(TAG, "onInfo");
		// Only MEDIA_INFO_NOT_SEEKABLE is acted on, by disabling the seek bar; every info code
		// returns true.
		switch(msg) {
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			mProgressSeek.setEnabled(false);
			break;
		}
		return true;
	}

	@Override
	protected boolean changeDisplayMode(VideoDisplay display) {
		// The switch is on the stored mode, so each call toggles: fit becomes cropped and cropped
		// becomes fit.
		switch(mDisplayMode) {
		case FULLSCREEN_FIT:
			Log.v(TAG, "Setting displaymode to cropped");
			setDisplayModeCropped();
			mDisplayMode = VideoDisplay.FULLSCREEN_CROPPED;
			break;
		case FULLSCREEN_CROPPED:
			Log.v(TAG, "Setting displaymode to fit");
			setDisplayModeFit();		        
			mDisplayMode = VideoDisplay.FULLSCREEN_FIT;
			break;
		}
		return true;
	}

	private void setDisplayModeFit() {
		// Fresh params are built instead of editing the current ones, which drops the four
		// edge-alignment rules that cropped mode adds.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		mMediaPlayerWrapper.getVideoView().setLayoutParams(lp);

	}

	private void setDisplayModeCropped() {
		// The existing params are edited in place and cast to RelativeLayout params, so the
		// VideoView's parent must be a RelativeLayout. Aligning all four parent edges stretches
		// the view over the parent.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mMediaPlayerWrapper.getVideoView().getLayoutParams();

		lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		mMediaPlayerWrapper.getVideoView().setLayoutParams(lp); //causes layout update
	}

}
