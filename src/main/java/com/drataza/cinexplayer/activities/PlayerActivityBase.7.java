package com.drataza.cinexplayer.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.facebook.android.Facebook;
import com.google.android.gms.cast.CastDevice;
import com.drataza.cinexplayer.MediaPlayerWrapper;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.chromecast.CastManager;
import com.drataza.cinexplayer.core.R;
import com.dortelix.sdk.ZappoTVButton;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.Format;
import java.util.Calendar;
import java.util.UUID;

/**
 * Shared player screen. It handles the seek, volume and sharpness bars, the on-screen controls,
 * audio effects, display mode, swipe skips and cast teardown.
 */
public abstract class PlayerActivityBase extends BaseBrowserActivity 
							implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
	
	protected Uri mContentUri;
	protected Runnable mOverlayTask;
	protected boolean showSplash;
	protected boolean wasPlayingBeforeDialog;
	protected boolean autoPlay;
	
	protected ProgressBar mLoadingBar;
	protected LinearLayout mControlsLayout;
	protected LinearLayout mSuperSharpLayer;
	protected SeekBar mProgressSeek;
	private SeekBar mVolumeSeek;
	private SeekBar mSuperSharpSeek;
	protected ImageButton mAudioBtn;
	protected Button mImdbBtn;
	protected TextView mSubtitle1Txt;	
	protected TextView mSubtitle2Txt;
	protected ImageView mDrataZaImg;
	protected ImageView mDolbyImg;
	protected TextView mMediaElapsedTxt;
	protected TextView mMediaTimeLeftTxt;
	private TextView mTimeEndTxt;
	protected TextView mResumingTxt;
	protected RelativeLayout mTopLayout;
	private View mDoneTouchArea;
	private TextView mFlingLeftTxt;
	private TextView mFlingRightTxt;
	
	protected MediaPlayerWrapper mMediaPlayerWrapper;
	private AudioManager mAudioManager;
	private VideoDisplay mDisplayMode;
	private Integer mScreenWidth;
    private Integer mScreenHeight;
    protected Integer mStreamWidth;
    protected Integer mStreamHeight;
    protected int superSharpMode;
	private boolean wasPlayingBeforeSeek;
	protected boolean pickingSettings;
	private boolean pickingShare;
	private Facebook mFacebook;
	private ZappoTVButton zappoTVBtn;
	private final Handler mFlingHandler;
	protected Runnable mFlingTask;
	
	protected Calendar mTimeNow;
	private final Calendar mTimeEnd;
	protected Format mFormatter;
	
	protected int mMediaDuration;
	
	protected SubtitlePoster mSubtitle1Poster;
	protected SubtitlePoster mSubtitle2Poster;
	protected Virtualizer mVIEffect;
	protected BassBoost mBBEffect;
	protected Equalizer mEQEffect;
	protected boolean eqEffectSupported;
	protected boolean viEffectSupported;
	protected boolean bbEffectSupported;
	
	protected Handler sub1Handler;
	protected Handler sub2Handler;
	
	protected Handler mOverlayHandler;
	
	protected boolean useResumePoints;
	
	private boolean dolbyEnabled;
	
	public enum VideoDisplay {
		FULLSCREEN_FIT, FULLSCREEN_CROPPED
	};
	
	// Chromecast
	protected CastDevice mSelectedDevice;
	private SeekBar mCastSeekBar;
	private boolean mIsCastConnected;
	private CastTimer mCastTimer;
	private int mCastSeekPos;
		
	protected void resumeFromDialog() {
		// The flag is cleared after the restart so a repeated call does not start playback twice.
		if (wasPlayingBeforeDialog && mMediaPlayerWrapper != null) {
    		startPlayback();
    		wasPlayingBeforeDialog = false;
    	}
	}
	
	protected void updateTimeEnds(int mediaPosition) {
		boolean storeMediaFile = getIntent().getBooleanExtra("store_media_file", false);
		if (!storeMediaFile) {
			int timeLeftMilli = mMediaDuration - mediaPosition;
			// The end clock time is mTimeNow plus the time left. With a 7200000 ms duration at
			// position 1800000, 5400000 ms (90 minutes) is added. Nothing is shown when
			// store_media_file is true.
			mTimeEnd.setTimeInMillis(mTimeNow.getTimeInMillis() + timeLeftMilli);
			mTimeEndTxt.setText(mFormatter.format(mTimeEnd.getTime()));
		}
	}
	
	protected boolean changeDisplayMode(VideoDisplay mode) {
    	
    	Log.d("PlayerActivityBase", "changeDisplayMode - new mode: " + mode);
    
    	// Without a screen size nothing changes, and mDisplayMode keeps its old value.
    	if (mScreenWidth == null || mScreenHeight == null) {
            Log.e("PlayerActivityBase", "!!! changeDisplayMode ERROR : invalid screen size " + mScreenWidth + "*" + mScreenHeight);
            return false;
        }

        // An unknown or zero stream size forces fit even when a mode or a toggle was asked for, so
        // crop is never applied without a valid size.
        if (mStreamWidth == null || mStreamHeight == null) {
            Log.w("PlayerActivityBase", "!!! changeDisplayMode WARNING : video size unknown");
            mode = VideoDisplay.FULLSCREEN_FIT;
        } else if (mStreamWidth == 0 || mStreamHeight == 0) {
        	Log.w("PlayerActivityBase", "!!! changeDisplayMode WARNING : video size null");
        	mode = VideoDisplay.FULLSCREEN_FIT;
        }
                
        // no mode given: toggle the current one
        if (mode == null) {
            switch (mDisplayMode) {
                case FULLSCREEN_FIT:
                    mode = VideoDisplay.FULLSCREEN_CROPPED;
                    break;
                case FULLSCREEN_CROPPED:
                    mode = VideoDisplay.FULLSCREEN_FIT;
                    break;
                default:
                    Log.e("PlayerActivityBase", "!!! changeDisplayMode ERROR : unexpected video display mode : " + mDisplayMode);
                    return false;
            }
        }

        int iMode;
        // The wrapper is given 0 for fit and 2 for cropped, and no other value is ever passed.
        switch (mode) {
            case FULLSCREEN_FIT:
                iMode = 0;
                break;
            case FULLSCREEN_CROPPED:
                iMode = 2;
                break;
            default:
                Log.e("PlayerActivityBase", "!!! changeDisplayMode ERROR : unexpected video display mode : " + mDisplayMode);
                return false;
        }

        mMediaPlayerWrapper.changeDisplayMode(iMode);
        // While paused, the current frame is decoded again so the new mode shows without playing.
        if (!mMediaPlayerWrapper.isPlaying()) {
        	mMediaPlayerWrapper.decodeFrame(mMediaPlayerWrapper.getCurrentPosition());
        }
    	mDisplayMode = mode;  
        return true;
    }
	
	protected void initialiseAudioFX() {

		try {
			AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
			Log.v("PlayerActivityBase", "Available effects:");
			for (AudioEffect.Descriptor effect : effects) {
				Log.d("PlayerActivityBase",
						effect.name.toString() + ", type: " + effect.type.toString());
				// A flag becomes true only when a reported effect type matches the UUID string in
				// resources. Flags are never reset here, so once true they stay true.
				if (effect.type.equals(UUID.fromString(getResources()
								.getString(R.string.uuid_eq)))) {
					eqEffectSupported = true;
				}
				if (effect.type.equals(UUID.fromString(getResources()
								.getString(R.string.uuid_vi)))) {
					viEffectSupported = true;
				}
				if (effect.type.equals(UUID.fromString(getResources()
								.getString(R.string.uuid_bb)))) {
					bbEffectSupported = true;
				}
			}
			if (eqEffectSupported) {
				Log.i("PlayerActivityBase","EQ Effect supported! Initialising");
				// Session 0 attaches the effect to the global output mix rather than to one
				// player, at priority 0.
				mEQEffect = new Equalizer(0,0);
				Log.d("PlayerActivityBase","mEQEffect.getNumberOfPresets(): " + mEQEffect.getNumberOfPresets());
				Log.d("PlayerActivityBase","mEQEffect.getNumberOfBands(): " + mEQEffect.getNumberOfBands());
				Log.d("PlayerActivityBase","mEQEffect.getBandLevelRange(): " + mEQEffect.getBandLevelRange()[0] + " - " + mEQEffect.getBandLevelRange()[1]);
				
				Log.d("PlayerActivityBase", "SETTING TREBLE: " + (short) ((prefTrebleEffect
						* 100) - getResources()
						.getInteger(R.integer.max_eq_gain)));
				Log.d("PlayerActivityBase", "SETTING BASS: " + (short) ((prefBassEffect * 100) - getResources().getInteger(R.integer.max_eq_gain)));
				Log.d("PlayerActivityBase", "SETTING VI: " + (short) prefVIEffect);
				
                // only the lowest (bass) and highest (treble) bands are adjusted
                short[] EQUALIZER_BANDS = new short[5];
                // Each band level is pref times 100 minus max_eq_gain, in millibels. If
                // max_eq_gain were 1500, a pref of 10 would give -500 and a pref of 15 would give
                // 0. Bands 1 to 3 stay at 0.
                EQUALIZER_BANDS[0] = (short) ((prefBassEffect * 100) - getResources().getInteger(R.integer.max_eq_gain));
                EQUALIZER_BANDS[4] = (short) ((prefTrebleEffect * 100) - getResources().getInteger(R.integer.max_eq_gain));
                
				// num_eq_bands must not exceed 5, the array length, and the device equalizer must
				// have at least that many bands, or the loop throws.
				short numBands = (short) getResources().getInteger(R.integer.num_eq_bands);
				for (short i = 0; i < numBands; i++) {
					short band = EQUALIZER_BANDS[i];
					mEQEffect.setBandLevel(i, band);
					Log.d("PlayerActivityBase", "Freq: " + mEQEffect.getCenterFreq(i) + " band: " + mEQEffect.getBandLevel(i));
				}
			}
			if (viEffectSupported) {
				Log.i("PlayerActivityBase", "Virtualizer Effect supported! Initialising");
				mVIEffect = new Virtualizer(0, 0);
				// set params
				Virtualizer.Settings st = new Virtualizer.Settings(
						"Virtualizer;strength=" + prefVIEffect);
				mVIEffect.setProperties(st);
				Log.d("PlayerActivityBase", mVIEffect.getProperties().toString());
			}
			if (bbEffectSupported) {
				Log.i("PlayerActivityBase", "Bass Boost Effect supported! Initialising");
				mBBEffect = new BassBoost(0, 0);
				// set params
				BassBoost.Settings st = new BassBoost.Settings(
						"BassBoost;strength=" + prefBBEffect);
				mBBEffect.setProperties(st);
				Log.d("PlayerActivityBase", mBBEffect.getProperties().toString());
			}

			toggleAudioFX();

		} catch (UnsupportedOperationException uoe) {
			// Only this exception is handled. Effects created before it stay set, but
			// toggleAudioFX is skipped.
			uoe.printStackTrace();
		}
	}

	/**
	 * An effect is enabled only if it was created and its type was found. The button icon follows
	 * prefAudioFX even when no effect exists.
	 */
	private void toggleAudioFX() {

		if (prefAudioFX) {
			if (mEQEffect != null) { mEQEffect.setEnabled(eqEffectSupported); }
			if (mVIEffect != null) {mVIEffect.setEnabled(viEffectSupported);}
			if (mBBEffect != null) {mBBEffect.setEnabled(bbEffectSupported);}
			mAudioBtn.setImageResource(R.drawable.btn_effects_on);
		} else { 
			if (mEQEffect != null) { mEQEffect.setEnabled(false); }
			if (mVIEffect != null) {mVIEffect.setEnabled(false); }
			if (mBBEffect != null) {mBBEffect.setEnabled(false); }
			mAudioBtn.setImageResource(R.drawable.btn_effects_off);
		}	
	}
	
	private void cleanAudioFX() {
		
        // Fields are nulled after release so a second call does nothing.
        if (mEQEffect != null) { mEQEffect.release(); mEQEffect = null;}
        if (mVIEffect != null) {mVIEffect.release();  mVIEffect = null;}
        if (mBBEffect != null) {mBBEffect.release();  mBBEffect = null;}
		
	}
	
	/**
	 * Passes every result to the Facebook session, then handles the results
	 * of the activities started from the player.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d("PlayerActivityBase","onActivityResult: RequestCode: " + requestCode + " ResultCode: " + resultCode + " Data: " + data);
		// Every result goes to the Facebook session first, whatever its request code. A missing
		// session is rebuilt from the app id.
		if (mFacebook != null) {
			Log.d("PlayerActivityBase","Authorizing FB callback");
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		} else {
			Log.e("PlayerActivityBase","mFacebook is null. Recreating and authorizing FB callback");
			mFacebook = new Facebook(getResources().getString(R.string.facebook_app_id));
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
		if (requestCode == getResources().getInteger(R.integer.facebook_request_code)) {
			// already handled by the Facebook callback above
		} else if (requestCode == 6) {
				    	setResult(RESULT_OK);
				    	// delete current resume file        	
						prefResumeFileName = null;
						prefReturnToPlayer = false;
						savePreferences();
						finish();
		} else if (requestCode == 2) {
			loadPreferences();
			toggleAudioFX();
			pickingSettings = false;
			showSplash = false;
			savePreferences();
			autoPlay = true;
			startPlayback();
			mLoadingBar.setVisibility(View.INVISIBLE);			
		} else if (requestCode == 10) {
				pickingSettings = false;
    			showSplash = false;
    			savePreferences();
    			autoPlay = true;
    			startPlayback();
    			mLoadingBar.setVisibility(View.INVISIBLE);			
		} else if (requestCode == 11) {
			pickingShare = false;
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar.equals(mProgressSeek)) {
			if (fromUser) {
				// Dragging only previews the frame under the thumb. The real seek happens on
				// release.
				mMediaPlayerWrapper.decodeFrame(progress);
				updateTimeEnds(progress);										
				// Time left is negative, progress minus duration. For example, 30000 of 90000
				// gives -60000.
				mMediaTimeLeftTxt.setText(Utils.convertTimeToText(progress  - mMediaDuration));
				mMediaElapsedTxt.setText(Utils.convertTimeToText(progress));	
			}
		} else if (seekBar.equals(mVolumeSeek)) {
			// Flags 0 changes the music stream volume without showing the system volume panel.
			if (fromUser) mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeSeek.getProgress(), 0);
		} else if (seekBar.equals(mSuperSharpSeek) && fromUser) {
			mMediaPlayerWrapper.setVideoExperienceConfig(superSharpMode, progress);
			if (!mMediaPlayerWrapper.isPlaying()) {
				mMediaPlayerWrapper.decodeFrame(mMediaPlayerWrapper.getCurrentPosition());
			}
		} else if (mCastSeekBar != null && seekBar.equals(mCastSeekBar)) {
			if (fromUser && (CastManager.getInstance().getCastState() == 21
									|| CastManager.getInstance().getCastState() == 24)) {
				// The position is captured only while mCastSeekPos is -1. During a drag only the
				// first value is kept until it is set back to -1.
				if (mCastSeekPos == -1) {
					mCastSeekPos = progress;
					Log.d("PlayerActivityBase","--------Cast SeekPos: " + mCastSeekPos);
				}
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the pending overlay hide while the user drags. It is rescheduled on release.
		mOverlayHandler.removeCallbacks(mOverlayTask);
		if (seekBar.equals(mProgressSeek)) {
			// pause video so as not to play while seeking
			if (mMediaPlayerWrapper.isPlaying()) {
				// Remembered so that release restarts playback only if it was playing.
				wasPlayingBeforeSeek = true;
				mMediaPlayerWrapper.pause();
				setProgressUpdate(false);
			} else {
				wasPlayingBeforeSeek = false;
			}
			// reset subs - need to pause to remove the 2 runnables
			if (mMediaFile.hasSubtitles()) { 
				updateSubtitleTxt(mSubtitle1Txt, false, null);
				updateSubtitleTxt(mSubtitle2Txt, false, null);
				sub1Handler.removeCallbacks(mSubtitle1Poster);
				if (mSubtitle2Poster != null) {
					sub2Handler.removeCallbacks(mSubtitle2Poster);
				}
			}
		} 
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		resetOverlayTask();
		if (seekBar.equals(mProgressSeek)) {
			// A release within end_buffer of the end seeks seek_end_fix earlier instead. For
			// example, with a 100000 ms duration, progress 99000 is 1000 from the end, so if
			// end_buffer is at least 1000 the seek goes to 99000 minus seek_end_fix.
			if (mMediaDuration - seekBar.getProgress() <= getResources().getInteger(R.integer.end_buffer)) {
				mMediaPlayerWrapper.seekTo(seekBar.getProgress() - getResources().getInteger(R.integer.seek_end_fix));
			} else {
				mMediaPlayerWrapper.seekTo(seekBar.getProgress());
			}
			if (wasPlayingBeforeSeek) {
				mMediaPlayerWrapper.start();
				setProgressUpdate(true);
			}
			if (mMediaFile.hasSubtitles()) { resetSubtitleTask(); }
		}  
	}
	
	private void resetSubtitleTask() {
		if (mSubtitle1Poster != null) {
			mSubtitle1Poster.reset();
			// Removing before posting keeps at most one poster queued per handler. Posters are
			// restarted only while playing.
			sub1Handler.removeCallbacks(mSubtitle1Poster);
			if (mMediaPlayerWrapper != null && mMediaPlayerWrapper.isPlaying()) {
				sub1Handler.post(mSubtitle1Poster);
			}
		}
		if (mSubtitle2Poster != null) {
			mSubtitle2Poster.reset();
			sub2Handler.removeCallbacks(mSubtitle2Poster);
			if (mMediaPlayerWrapper != null && mMediaPlayerWrapper.isPlaying()) {
				sub2Handler.post(mSubtitle2Poster);
			}
		}
	}
	
	protected void showControls(boolean hideOptional) {
		resetOverlayTask();
		mTopLayout.setVisibility(View.VISIBLE);
		if (getResources().getBoolean(R.bool.zappo_tv) && zappoTVBtn != null) {
			zappoTVBtn.setVisibility(View.VISIBLE);
		}
		mDoneTouchArea.setVisibility(View.VISIBLE);
		mControlsLayout.setVisibility(View.VISIBLE); 
		if (mSuperSharpLayer != null) { 
			mSuperSharpLayer.setVisibility(View.VISIBLE);
		}
		mDrataZaImg.setVisibility(View.VISIBLE);
		if (dolbyEnabled) { mDolbyImg.setVisibility(View.VISIBLE); }
		if (getResources().getBoolean(R.bool.enable_imdb_popup) && 
						mMediaFile.hasImdbId()) {
			// The IMDb button is shown only outside portrait.
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				mImdbBtn.setVisibility(View.VISIBLE);
			}
		}
		if (hideOptional && mMediaFile != null) {
			if (mMediaFile.hasResume() && useResumePoints) {
				mResumingTxt.setVisibility(View.VISIBLE);
				// The resume position is applied only for a positive length, so the bar never gets
				// a max of 0.
				if (mMediaFile.getLength() > 0 ) {
					mProgressSeek.setMax(mMediaFile.getLength());
					mProgressSeek.setProgress(mMediaFile.getResumePoint());
				}
			}
		}
	}

	
	public void flingLeft() {
		if (!mIsCastConnected) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Flings are ignored for http content and while casting. mFlingTask runs 1000
					// ms after the last fling, and each new fling restarts the delay.
					if (mContentUri == null || !mContentUri.getScheme().equalsIgnoreCase("http")) {
						mFlingRightTxt.setVisibility(View.GONE);
						mFlingLeftTxt.setVisibility(View.VISIBLE);
						mFlingHandler.removeCallbacks(mFlingTask);
						mFlingHandler.postDelayed(mFlingTask, 1000);
						skipBackwards(getResources().getInteger(R.integer.seek_swipe_time));
					}
				}
			});
		}
	}
	
	public void flingRight() {
		if (!mIsCastConnected) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mContentUri == null || !mContentUri.getScheme().equalsIgnoreCase("http")) {
						mFlingLeftTxt.setVisibility(View.GONE);
						mFlingRightTxt.setVisibility(View.VISIBLE);
						mFlingHandler.removeCallbacks(mFlingTask);
						mFlingHandler.postDelayed(mFlingTask, 1000);
						skipForwards(getResources().getInteger(R.integer.seek_swipe_time));
					}
				}
			});
		}
	}
	
	/**
	 * Returns null on any failure. The whole body is buffered before decoding.
	 */
	private Bitmap getBitmap(String imageUrl) {     

		Bitmap bitmap = null;
		InputStream in;
		Log.i("PlayerActivityBase","Trying to get image: " + imageUrl);
		try {
			in = new BufferedInputStream(new URL(imageUrl).openStream());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int i;
			while ((i = in.read()) != -1) {
				out.write(i);
			}
			bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	private void cleanUpCastConnection() {
		// Cast is marked as disconnected before teardown, then the local video view is restored
		// and the cast timer stopped.
		mIsCastConnected = false;
		CastManager.getInstance().teardown();
		mSelectedDevice = null;
		showVideoView();
		if (mCastTimer != null) {
			mCastTimer.cancel();
		}
		mCastTimer = null;
	}
	
}
