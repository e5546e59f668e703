/*
 * Plays a media file with MediaPlayer through MediaPlayerWrapper on a SurfaceView. On a player
 * error or a failed setup, it hands the file back to its caller with result code 200. onCreate
 * registers the activity as the surface callback. surfaceCreated then sets the data source and
 * display and starts asynchronous preparation, and onPrepared fills in the duration, title and
 * seek bar and may start playback. onVideoSizeChanged records the stream and surface sizes that
 * the fit layout divides, and changeDisplayMode switches the surface between that fitted size and
 * MATCH_PARENT. surfaceDestroyed resets the player so that a later surfaceCreated can set the data
 * source again.
 */
package com.drataza.cinexplayer.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.drataza.cinexplayer.MediaPlayerWrapper;
import com.drataza.cinexplayer.core.R;

import java.io.IOException;

public class NativePlayerActivity extends PlayerActivityBase implements SurfaceHolder.Callback, 
										MediaPlayer.OnInfoListener, 
										MediaPlayer.OnErrorListener, 
										MediaPlayer.OnPreparedListener, 
										MediaPlayer.OnVideoSizeChangedListener {
	protected static final String TAG = "NativePlayerActivity";
	private SurfaceView mNativeSurface;
	private View mTouchLayer;
	/**
	 * Starts at FULLSCREEN_FIT, which matches the fit layout applied by onVideoSizeChanged;
	 * changeDisplayMode flips it on each call.
	 */
	private VideoDisplay mDisplayMode = VideoDisplay.FULLSCREEN_FIT;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
        mTouchLayer = findViewById(R.id.touch_layer);
        if (mTouchLayer != null) {
			// The touch layer gets both the click listener and the gesture listener; the null
			// check covers a layout without it.
			mTouchLayer.setOnClickListener(this);
			mTouchLayer.setOnTouchListener(mGestureListener);
        }
		
		if (mSuperSharpLayer != null) {
			mSuperSharpLayer.setVisibility(View.GONE);
		}
		mSuperSharpLayer = null;
		
		mNativeSurface = (SurfaceView)findViewById(R.id.native_video_surface);
		mDisplaySurfaceHolder = mNativeSurface.getHolder();
		// Registering this callback is what drives setup: the player gets its data source and
		// display only in surfaceCreated, once the surface exists.
		mDisplaySurfaceHolder.addCallback(this);
		mDisplaySurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// Sharing and 3D buttons are hidden for this player.
		mShareBtn.setVisibility(View.GONE);
		m3DBtn.setVisibility(View.GONE);
	}
	
	@Override
	protected void createMediaPlayer() {
		Log.v(TAG, "createMediaPlayer - NATIVE");
		// An existing wrapper is kept rather than replaced. The listeners and the screen-on flag
		// are applied on every call either way.
		if (mMediaPlayerWrapper == null) {
			Log.v(TAG, "createMediaPlayer - LVMediaPlayer is null => create it");
			mMediaPlayerWrapper = new MediaPlayerWrapper(fileName, 1, this);
		}
		
		mMediaPlayerWrapper.setOnInfoListener(this);
		mMediaPlayerWrapper.setOnErrorListener(this);
		mMediaPlayerWrapper.setOnPreparedListener(this);
		mMediaPlayerWrapper.setOnVideoSizeChangedListener(this);
		mMediaPlayerWrapper.setScreenOnWhilePlaying(true);
	}
	
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged: " + width + "x" + height);
		mStreamWidth = width;
		mStreamHeight = height;	

		// The surface frame is read when the stream size becomes known, giving the holder sizes
		// that setDisplayModeFit divides by.
		mHolderHeight = mDisplaySurfaceHolder.getSurfaceFrame().height();
		mHolderWidth = mDisplaySurfaceHolder.getSurfaceFrame().width();

		Log.v(TAG, "mStreamWidth: " + mStreamWidth);
		Log.v(TAG, "StreamHeight: " + mStreamHeight);
		Log.v(TAG, "holderWidth: " + mHolderWidth);
		Log.v(TAG, "holderHeight: " + mHolderHeight);
		
		// Every size report lays the surface out in fit mode.
		setDisplayModeFit();
		mTouchLayer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	}
	
	public void onPrepared(MediaPlayer mp) {
		Log.e(TAG, "PREPARED");
		
		mMediaDuration = mMediaPlayerWrapper.getDuration();
		mMediaTitleTxt.setText((mMediaFile.getAlias() != null) ? mMediaFile.getAlias() : fileName);
		mProgressSeek.setMax(mMediaDuration);
		
		// While pickingSettings is set, only the duration, the title and the seek bar range are
		// updated.
		if (!pickingSettings) {
			if (autoPlay) {
				// If a share dialog exists, playback is not started: the loading bar is hidden and
				// the play icon is shown. Otherwise playback starts, the play count goes up and
				// the pause icon is shown.
				if (shareDialog != null) {
					mLoadingBar.setVisibility(View.INVISIBLE);
					mPlayPauseBtn.setImageResource(R.drawable.btn_play);
				}
				else {
					resumeIfNecessary(false);
					mMediaPlayerWrapper.start();
					incrementPlayCount();
					mPlayPauseBtn.setImageResource(R.drawable.btn_pause);
				}
			}
			
			mProgressSeek.setEnabled(true);
			setProgressUpdate(true);

			int videoW = mMediaPlayerWrapper.getVideoWidth();
			int videoH = mMediaPlayerWrapper.getVideoHeight();
			Log.i(TAG, "Video Width: " + videoW + "; Video Height: " + videoH);		
			
			mMediaPlayerWrapper.setAudioStreamType(AudioManager.STREAM_MUSIC);
			Log.i(TAG, "setAudioStreamType: STREAM_MUSIC");
			mMediaPlayerWrapper.setVolume(1.0f, 1.0f);
			
			// Audio effects need both the enable_audio_fx flag and an SDK level of at least
			// min_audio_api_level.
			if (getResources().getBoolean(R.bool.enable_audio_fx) &&
					android.os.Build.VERSION.SDK_INT >= getResources().getInteger(R.integer.min_audio_api_level)) {
				initialiseAudioFX();				
			}
			
			mMediaPlayerWrapper.setLooping(false);
			
			resumeIfNecessary(true);

			updateTimeEnds(mMediaPlayerWrapper.getCurrentPosition());
			
			// A screenshot of the current frame is taken only when the share dialog is showing and
			// its image view exists.
			if (mScreenShotImg != null && shareDialog != null && shareDialog.isShowing()) {
				mScreenShotImg.setImageBitmap(getResizedBitmap(mMediaPlayerWrapper.getFrameAt(mMediaPlayerWrapper.getCurrentPosition(), mMediaUri), 250));
				mScreenShotImg.setAdjustViewBounds(true);
			}
			
			(new SubtitleParser()).execute();
			
			// The controls appear and the loading bar goes away only if the player is already
			// playing at this point.
			if (mMediaPlayerWrapper.isPlaying()) {
				mLoadingBar.setVisibility(View.GONE);
				showControls(true);
			}
		}
	}
	
	/**
	 * Returning false means, under the MediaPlayer contract, that the completion listener is
	 * called next. tryCinex has already asked the activity to finish by then.
	 */
	public boolean onError(MediaPlayer mp, int msg, int extra) {
		Log.e(TAG, "onError - msg:" + msg + " extra: " + extra);
		tryCinex();
		return false;
	}
	
	// Hands the file back to the caller so it can retry playback with the Cinex player
	private void tryCinex() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("file_path", filePath);
		resultIntent.putExtra("file_name", fileName);
		if (mContentUri != null)
			resultIntent.putExtra("uri", mContentUri.toString());
		resultIntent.putExtra("resume", useResumePoints);
		// SplashActivity.onActivityResult matches result code 200 and copies these extras into a
		// CinexPlayerActivity launch. The uri extra is present only when playback came from a
		// content URI.
		setResult(200, resultIntent);
		finish();
		FlurryAgent.logEvent("Error occurred");
	}
	
	public boolean onInfo(android.media.MediaPlayer mp, int msg, int extra) {
		Log.v(TAG, "onInfo");
		// Only MEDIA_INFO_NOT_SEEKABLE has an effect, and it disables the seek bar. Returning true
		// reports every info event as handled.
		switch (msg) {
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE: {
				mProgressSeek.setEnabled(false);
				break;
			}
			default: break;
		}
		return true;
	}
	
	@Override
	protected boolean changeDisplayMode(VideoDisplay display) {
        // The next mode follows from the current mDisplayMode alone, so each call toggles between
        // fit and cropped and returns true.
        switch (mDisplayMode) {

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

        default:
            break;
        }
        return true;
	}
	
	/**
	 * Shrinks the surface only when either stream side exceeds the holder's matching side, using
	 * the larger of the two side ratios. It never enlarges it. For example, 1920x1080 in a
	 * 1280x720 holder gives a ratio of 1.5 and a size of 1280x720. 640x480 keeps a ratio of 1.
	 */
	private void setDisplayModeFit() {
		double ratio = 1;
		double heightRatio = (double)mStreamHeight/mHolderHeight;
		double widthRatio = (double)mStreamWidth/mHolderWidth;
		if (heightRatio>=widthRatio && heightRatio>1)  {  
		    ratio = heightRatio;
		    Log.v(TAG, "ratio: " + ratio);
		}  
		else if (widthRatio>heightRatio && widthRatio>1) {  
            ratio = widthRatio;
            Log.v(TAG, "ratio: " + ratio);
		}  
		
        ViewGroup.LayoutParams lp = mNativeSurface.getLayoutParams();
        // The casts truncate. For example, a 1000x701 stream in an 800x600 holder has ratios 1.168
        // and 1.25, so the width ratio 1.25 wins and the size is 800x560, since 560.8 truncates to
        // 560.
        lp.height = (int)(((double)mStreamHeight)/ratio);
        lp.width = (int)(((double)mStreamWidth)/ratio);
        Log.v(TAG, "Setting layout size to: " + lp.width + "*" + lp.height);
        mNativeSurface.setLayoutParams(lp);
	}
	
	private void setDisplayModeCropped() {
        ViewGroup.LayoutParams lp = mNativeSurface.getLayoutParams();
        // With MATCH_PARENT on both sides, the surface takes the parent's full size whatever the
        // stream's proportions.
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        Log.v(TAG, "Setting layout size to: " + lp.width + "*" + lp.height);
        mNativeSurface.setLayoutParams(lp);
	}
	
	/**
	 * Surface size changes are not acted on here; the fit layout is recomputed only in
	 * onVideoSizeChanged.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated - " + holder.getSurface() + " & " + mDisplaySurfaceHolder);
		
		// The holder from onCreate is kept unless surfaceDestroyed has cleared it, in which case
		// the new one is adopted.
		if (mDisplaySurfaceHolder == null) {
			mDisplaySurfaceHolder = holder;
		}
		try {
			// A content URI is opened through this context; otherwise the path of mMediaUri is
			// used. MediaPlayer needs setDataSource before prepareAsync, and completion of the
			// preparation calls onPrepared.
			if (mContentUri != null)
				mMediaPlayerWrapper.setDataSource(NativePlayerActivity.this, mContentUri);
			else
				mMediaPlayerWrapper.setDataSource(mMediaUri.getPath());
			mMediaPlayerWrapper.setDisplay(mDisplaySurfaceHolder);
			mMediaPlayerWrapper.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			tryCinex();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			tryCinex();
		} catch (IOException e) {
			e.printStackTrace();
			tryCinex();
		}
        
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed - " + holder.getSurface() + " & " + mDisplaySurfaceHolder);
		// reset returns the player to its idle state, which is where setDataSource is accepted
		// again on the next surfaceCreated.
		mDisplaySurfaceHolder = null;
		if (mMediaPlayerWrapper != null)
			mMediaPlayerWrapper.reset();
	}
}
