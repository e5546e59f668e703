/*
 * Plays a video through a wrapped custom media player that draws onto an LVSurfaceView, building
 * on a shared player base activity. Setup runs in a fixed order. onCreate may send the user back
 * to BrowserActivity when an MKV file has DTS audio and the DTS preference is off, then hooks the
 * surface callback. surfaceCreated gives the wrapper its data source and starts asynchronous
 * preparation. onPrepared then sets up progress, sound, sharpness and subtitles and starts
 * playback. The activity registers itself as every player listener, and inherited fields such as
 * mMediaPlayerWrapper, mLVSurface and mDisplaySurfaceHolder carry state between these callbacks.
 */
package com.drataza.cinexplayer.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.flurry.android.FlurryAgent;
import com.drataza.LVSurfaceView;
import com.drataza.cinexplayer.MediaPlayerWrapper;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.matroska.MatroskaParser;
import com.drataza.cinexplayer.matroska.ebml.EBMLException;
import com.drataza.lvmediaplayer.LVMediaPlayer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class CinexPlayerActivity extends PlayerActivityBase implements SurfaceHolder.Callback,
	LVMediaPlayer.OnInfoListener, LVMediaPlayer.OnErrorListener, LVMediaPlayer.OnPreparedListener,
	LVMediaPlayer.OnVideoSizeChangedListener, LVMediaPlayer.OnBufferingUpdateListener,
	LVMediaPlayer.OnDownloadUpdateListener {

	protected static final String TAG = "CinexPlayerActivity";

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.enable_premium)){
			// Premium features
			String extension;
			// The path is joined directly, with no separator added between directory and name.
			mFilePath = filePath+fileName;
			// The MKV scan runs only when the DTS audio preference is off; with it on, DTS files
			// play without the check.
			if (!prefDtsAudio){
				extension = Utils.getExtension(mFilePath);
				// The match ignores case and includes the leading dot, so "movie.mkv" and
				// "MOVIE.MKV" both qualify.
				if (extension.toUpperCase().equals(".MKV")){
					FileInputStream fs = null;
					try {
						fs = new FileInputStream(mFilePath);
						MatroskaParser mp = new MatroskaParser(fs);
						// When DTS is detected, the browser is asked to show its DTS dialog and
						// this screen finishes. finish() does not return from onCreate, so the
						// surface setup below still runs.
						if (mp.audioDtsDetected()){
							Intent intent = new Intent(this, BrowserActivity.class);
							intent.putExtra("show_dts_dialog", true);
							startActivity(intent);
							finish();
						}
					} 
					catch (FileNotFoundException fnfe) {
						// Open and parse failures are only logged, and the file then goes on to
						// play as if no DTS had been found.
						Log.e(TAG, fnfe.getMessage());
					} 
					catch (IOException ioe) {
						Log.e(TAG, ioe.getMessage());
					} 
					catch (EBMLException ebmle) {
						Log.e(TAG, ebmle.getMessage());
					}
					finally{
						// The stream is closed on every path, whether parsing succeeded, threw, or
						// led to finish().
						if (fs != null){
							try{
								fs.close();
							} 
							catch (IOException e){
								Log.e(TAG, e.getMessage());
							}
						}
					}
				}
			}
		}
		// get the surface here
		mLVSurface = (LVSurfaceView) findViewById(R.id.lv_video_surface);	
		mLVSurface.setOnClickListener(this);	
		mLVSurface.setOnTouchListener(mGestureListener);
		SurfaceHolder sh = mLVSurface.getHolder();
		sh.addCallback(this);

	}

	@Override
	protected void show3DDialog() {
 
		// Resume playing once a dialog is dismissed
		
		if (mMediaPlayerWrapper != null && mMediaPlayerWrapper.isPlaying()){
			// This flag records the paused state so that code resuming from the dialog can tell
			// whether to restart playback.
			wasPlayingBeforeDialog = true;
			pausePlayback();
		}
		
		// Make sure that everything is saved before the screen is launched
		savePreferences();
		
		// Stop updating the progress
    	setProgressUpdate(false);
        
		FlurryAgent.logEvent("3D Options screen requested");
		threeDDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	    threeDDialog.setContentView(R.layout.three_d_dialog);
	    final LinearLayout optionsLayer = (LinearLayout) threeDDialog.findViewById(R.id.options);
	    final RadioButton glassesRadio = (RadioButton)threeDDialog.findViewById(R.id.glasses);
	    final RadioButton grilliRadio = (RadioButton)threeDDialog.findViewById(R.id.grilli);
	    final CheckBox enabledChk = (CheckBox)threeDDialog.findViewById(R.id.enabled_checkbox);
	    // Ticking the box shows the options and applies whichever 3D radio is checked. If neither
	    // is checked, the renderer is left unchanged. Unticking hides the options and forces 2D.
	    enabledChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked){
					optionsLayer.setVisibility(View.VISIBLE);
					if (mLVSurface != null){
						if (glassesRadio.isChecked()){
							mLVSurface.setRendererDisplay(LVSurfaceView.renderDisplay.DISPLAY_3D_Anaglyph);
						}
						else if (grilliRadio.isChecked()){
							mLVSurface.setRendererDisplay(LVSurfaceView.renderDisplay.DISPLAY_3D_Grilli);
						}
					}
				}
				else{
					optionsLayer.setVisibility(View.INVISIBLE);
					if (mLVSurface != null){
						mLVSurface.setRendererDisplay(LVSurfaceView.renderDisplay.DISPLAY_2D);
					}
				}
			}
	    });
	    // A radio changes the renderer only while 3D is enabled, and only on its checked event.
	    // When the selection switches, the newly checked radio applies its own mode.
	    glassesRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked){
					if (mLVSurface != null){
						if (enabledChk.isChecked()){
							mLVSurface.setRendererDisplay(LVSurfaceView.renderDisplay.DISPLAY_3D_Anaglyph);
						}
					}
				}	
			}
	    });
	    grilliRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (checked){
					if (mLVSurface != null){
						if (enabledChk.isChecked()){
							mLVSurface.setRendererDisplay(LVSurfaceView.renderDisplay.DISPLAY_3D_Grilli);
						}
					}
				}	
			}
	    });
	    // Cancelling, such as with Back, is the only exit wired here, and it hands control to
	    // resumeFromDialog.
	    threeDDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				resumeFromDialog();
			}			
	    });
	    threeDDialog.setCancelable(true);
	    threeDDialog.show();
	    	    
	}


	// -------------------------------------------------
	@Override
	protected void createMediaPlayer() {
		Log.v(TAG, "createMediaPlayer - CINEX");
		// A player is built only once. Later calls skip construction but still reattach the
		// surface and listeners below.
		if (mMediaPlayerWrapper == null){
			Log.v(TAG, "createMediaPlayer - LVMediaPlayer is null => create it");

			try {
				mMediaPlayerWrapper = new MediaPlayerWrapper(fileName, 2, this);				
			}
			catch(IllegalStateException ise){
				
				Log.e(TAG, ise.getMessage());
				// Only the error whose message equals the phone-root string closes the screen with
				// result 400. Other IllegalStateExceptions are logged and leave the wrapper null,
				// so the setup below is skipped.
				if (ise.getMessage().equals(
					getResources().getString(R.string.phone_root_error_msg))){
					
					closeScreen();
					setResult(400);
					finish();					
				}	
			}				
		}

		// init set up stuff
		if (mMediaPlayerWrapper != null){
			if (mLVSurface != null){
				Log.v(TAG, "createMediaPlayer sending video view to mediaplayer");
				mMediaPlayerWrapper.setCinexVideoView(mLVSurface);
			}
			// The activity handles every player callback itself, so these registrations must
			// happen before prepareAsync in surfaceCreated triggers onPrepared.
			mMediaPlayerWrapper.setOnInfoListener(this);
			mMediaPlayerWrapper.setOnErrorListener(this);
			mMediaPlayerWrapper.setOnBufferingUpdateListener(this);
			mMediaPlayerWrapper.setOnDownloadUpdateListener(this);
			mMediaPlayerWrapper.setOnPreparedListener(this);
			mMediaPlayerWrapper.setOnVideoSizeChangedListener(this);
			mMediaPlayerWrapper.setScreenOnWhilePlaying(true);	
		}
	}


	// =================================================================
	// OnVideoSizeChangedListener	

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {	
		
		Log.v(TAG, "onVideoSizeChanged: " + width + "x" + height);
		mStreamWidth = width;
		mStreamHeight = height;
					
		// get this sizes up to java here
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Holder dimensions are refreshed only in portrait; in landscape they keep their
			// earlier values.
			mHolderHeight = mDisplaySurfaceHolder.getSurfaceFrame().height();
			mHolderWidth = mDisplaySurfaceHolder.getSurfaceFrame().width();
		}
	}	
	
	// =================================================================
	// OnPreparedListener
		
	public void onPrepared(MediaPlayer mp) {
		
		// The duration becomes the seek bar maximum, so bar positions map directly onto playback
		// positions.
		mMediaDuration = mMediaPlayerWrapper.getDuration();
		
		mMediaTitleTxt.setText(mMediaFile.getAlias() != null ? mMediaFile.getAlias() : 
			fileName);
		
		mProgressSeek.setMax(mMediaDuration);
		
		// While settings are being picked, none of the setup below runs, so playback is not
		// started.
		if (!pickingSettings){		
			
			if (autoPlay){
				if(shareDialog != null){
					if (mMediaFile != null && mMediaFile.hasResume() && useResumePoints){
						// With a resume point, only the frame at that point is decoded and the
						// button shows play. Playback is not started here, and the calling thread
						// sleeps for 50 ms.
						mMediaPlayerWrapper.decodeFrame(mMediaFile.getResumePoint());
						mPlayPauseBtn.setImageResource(R.drawable.btn_play);
						try {
							Thread.sleep(50);
						} 
						catch (InterruptedException ie) {
							Log.e(TAG, ie.getMessage());
						}
					}
				}
				else{
					// Otherwise playback starts at once, a success event is logged with the device
					// model, and the play count is incremented.
					resumeIfNecessary(false);				
					mMediaPlayerWrapper.start();		
					
					// Log the event of successful playing to flurry
					HashMap<String, String> parameters = new HashMap<String, String>();		
					parameters.put("Model", Build.MODEL);
					FlurryAgent.logEvent("Successfully played movie", parameters);
					incrementPlayCount();
					mPlayPauseBtn.setImageResource(R.drawable.btn_pause);
				}
			}
				
			mProgressSeek.setEnabled(true);
			setProgressUpdate(true);
		
			int videoW = mMediaPlayerWrapper.getVideoWidth();
			int videoH = mMediaPlayerWrapper.getVideoHeight();
					
			Log.i(TAG, "Video Width: " + videoW + "; Video Height: " + videoH);
			
			// SOUND	
			mMediaPlayerWrapper.setAudioStreamType(AudioManager.STREAM_MUSIC);
			Log.i(TAG, "setAudioStreamType: STREAM_MUSIC");
		
			mMediaPlayerWrapper.setVolume(1f, 1f);
		
			// Audio effects need both the feature flag and an API level at or above the configured
			// minimum.
			if (getResources().getBoolean(R.bool.enable_audio_fx) &&
				Build.VERSION.SDK_INT >= getResources().getInteger(R.integer.min_audio_api_level)){
				initialiseAudioFX();
			}
		
			mMediaPlayerWrapper.setLooping(false);
	
			// END SOUND
		
			resumeIfNecessary(true);		
			updateTimeEnds(mMediaPlayerWrapper.getCurrentPosition());
			
			// The share dialog's screenshot is refreshed only while that dialog is visible, using
			// a frame at the current position resized to 250.
			if (mScreenShotImg != null && shareDialog != null && 
				shareDialog.isShowing()){
				mScreenShotImg.setImageBitmap(
					getResizedBitmap(
						mMediaPlayerWrapper.getFrameAt(
							mMediaPlayerWrapper.getCurrentPosition(), 
							mMediaUri), 250));
				mScreenShotImg.setAdjustViewBounds(true);
			}
			
			mLoadingBar.setVisibility(View.GONE);
			
			showControls(true);

			
			// When the preference is off, mode 0 is applied, so the stored superSharpMode has no
			// effect.
			if (prefSuperSharpOn){
				setSuperSharpMode(superSharpMode);
			}
			else{
				setSuperSharpMode(0);
			}
			
			// read and parse subtitle file
			new SubtitleParser().execute();

			// Without a resume point, pause briefly and restart playback from the beginning
			Runnable newRunnable = new Runnable() {
				public void run() {
					if (!(mMediaFile != null && 
					mMediaFile.hasResume() && useResumePoints)){
						if (mMediaPlayerWrapper != null && 
							mMediaPlayerWrapper.isPlaying()){
							mMediaPlayerWrapper.pause();
							try {
									Thread.sleep(1000);
							} 
							catch (InterruptedException e) {
								e.printStackTrace();
							}
							mMediaPlayerWrapper.start();
							mMediaPlayerWrapper.seekTo(0);
						}
					}	
				}
			};
			// The Handler is bound to the calling thread's looper. The runnable runs there one
			// second later, and its one-second sleep blocks that thread.
			new Handler().postDelayed(newRunnable, 1000);
		}
	}
	
	// BufferingListener
	
	public void onBufferingUpdate(MediaPlayer player, int percent) {
	}
	
	// DownloadListener
	
	public void onDownloadUpdate(MediaPlayer player, int percent) {
	}

	// =================================================================
	// OnErrorListener
	
	public boolean onError(MediaPlayer mp, int msg, int extra) {
		
		Log.e(TAG, "onError - msg:" + msg + " extra: " + extra);
		// Log the event to flurry
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("Model", Build.MODEL);
		FlurryAgent.logEvent("Error playing movie",parameters);
		// Only MEDIA_ERROR_UNKNOWN is acted on: overlay hiding is cancelled, and dialog 3 is shown
		// if checkStorage passes. All other codes are just logged.
		switch (msg){
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:{
				mOverlayHandler.removeCallbacks(mOverlayTask);
				if (checkStorage()){
					showDialog(3);
				}
				break;
			}
		}
		return false;	
	}	


	// =================================================================
	// OnInfoListener
	
	public boolean onInfo(MediaPlayer mp, int msg, int extra) {
		
		Log.v(TAG, "onInfo");		
		switch (msg){
			// Info code 801 disables the seek bar; other codes are logged only, and true is
			// returned for every code.
			case 801:{
				mProgressSeek.setEnabled(false);
				break;
			}
		}
		return true;
	}
	
	// =================================================================
	// SurfaceHolder.Callback
	
	public void surfaceCreated(SurfaceHolder holder) {

		Log.d(TAG, "surfaceCreated - "+holder.getSurface()+" & "+mDisplaySurfaceHolder);
		
		// A null holder marks the first surface creation, which is the only time the data source
		// is set and preparation starts. onPrepared then continues the setup.
		if (mDisplaySurfaceHolder == null) {				
			
			mDisplaySurfaceHolder = holder;
					
			// get the surface here
			mLVSurface = (LVSurfaceView) findViewById(R.id.lv_video_surface);
			mLVSurface.onCreate();
			mLVSurface.onResume();
						
			try {				
				// A content URI takes priority over a file path. Errors are only logged, so
				// preparation never starts and onPrepared is never called.
				if (mContentUri != null){
					Log.v(TAG, "surfaceCreated - media path = " + mContentUri);
					mMediaPlayerWrapper.setDataSource(this, mContentUri);
				}
				else{
					Log.v(TAG, "surfaceCreated - media path = " + mMediaUri.getPath());
					mMediaPlayerWrapper.setDataSource(mMediaUri.getPath());
				}
				
				mMediaPlayerWrapper.setCinexVideoView(mLVSurface);
				mMediaPlayerWrapper.prepareAsync();	
			}			
			catch (IllegalArgumentException e) {
				Log.e(TAG, e.getMessage());
			} 
			catch (IllegalStateException e) {
				Log.e(TAG, e.getMessage());
			} 
			catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}		
		}	
		else{	
				// On re-creation the player is already prepared, so only the holder and view are
				// reattached.
				mDisplaySurfaceHolder = holder;
				// get the surface here
				mLVSurface = (LVSurfaceView) findViewById(R.id.lv_video_surface);		
				mMediaPlayerWrapper.setCinexVideoView(mLVSurface);
		}
	}


	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "=== surfaceDestroyed "+holder);

		// Both references are cleared so that neither the activity nor the wrapper keeps a view
		// tied to the destroyed surface.
		mLVSurface = null;
		if (mMediaPlayerWrapper != null){
			mMediaPlayerWrapper.setCinexVideoView(null);
		}
	}


	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
       Log.v(TAG, "surfaceChanged - "+holder.getSurface()+" & "+format+" & "+width+"x"+height);

       if (Build.VERSION.SDK_INT < 9) {
           // Round the surface width down to a multiple of 32
           int modulowidth = width & ~31;
           if (width != modulowidth) {
              mLVSurface.layout(0, 0, modulowidth, height);
              Log.d(TAG, "surfaceChanged updated " + modulowidth + "x" + height);
           }
       }
	}		
}
