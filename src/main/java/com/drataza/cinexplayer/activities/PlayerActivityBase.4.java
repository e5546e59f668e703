package com.drataza.cinexplayer.activities;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import com.drataza.LVSurfaceView;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.MediaPlayerWrapper;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.adapter.ImageLoader;
import com.drataza.cinexplayer.chromecast.CastManager;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.subtitles.SubtitleFile;
import com.dortelix.sdk.ZappoTVController;
import java.io.FileOutputStream;

/**
 * Shared player screen. It saves resume points and thumbnails on pause, releases the player on
 * destroy, and handles keys, buttons and cast routes for the concrete player activities.
 */
public abstract class PlayerActivityBase extends BaseBrowserActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
	private final Handler mFlingHandler;
	private BroadcastReceiver mScreenOnOffReceiver;
	private final BroadcastReceiver mBatteryReceiver;
		
	protected boolean showSplash = false;

	protected boolean pickingSettings = false;
	private boolean pickingShare = false;
	
	//AudioFX
	protected Equalizer mEQEffect;
	protected BassBoost mBBEffect;
	protected Virtualizer mVIEffect;
	protected boolean eqEffectSupported = true;
	protected boolean viEffectSupported = true;
	protected boolean bbEffectSupported = true;
	protected Handler sub1Handler;
	protected Handler sub2Handler;
	
	private boolean zappoTV = false;
	private boolean httpZappo = false;
	protected boolean useResumePoints;
	private int DEVICE_TYPE = 0;
	
	protected MediaRouter mRouter;
	private boolean mIsRouteSelected;
	private boolean mIsDestroyed;
	private boolean mIsChromCastSupported;
	protected MediaRouteCastCallback mCallback;
	private boolean mIsCastConnected;
	private MediaRouteActionProvider mMediaRouteActionProvider;
	private boolean mIsBackPressed;

protected Runnable mOverlayTask;

/**
 * Runs on a background thread to grab the frame at the saved resume point and write it as the
 * file's thumbnail.
 */
public class ScreenShotSaver extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "ScreenShotSaver";

	@Override
	protected Boolean doInBackground(Void... nothing) {
		return saveScreenshot(mMediaFile);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			Log.i(TAG, "Successfully saved screenshot to disc");

			// Evicts the old thumbnail so the next load reads the new file instead of a cached
			// image.
			ImageLoader.removeFromCache(mMediaFile.getScreenshotPath(PlayerActivityBase.this));
		} else
			Log.e(TAG, "Error saving screenshot");

		sendRefreshMessage();
	}
}

public class ScreenShotDeleter extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "ScreenShotDeleter";

	@Override
	protected Boolean doInBackground(Void... nothing) {
		return deleteScreenshot(mMediaFile);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result){
			Log.i(TAG, "Successfully deleted screenshot from disc");
			ImageLoader.removeFromCache(mMediaFile.getScreenshotPath(PlayerActivityBase.this));
		}
		else
			Log.e(TAG, "Error deleting screenshot");
		sendRefreshMessage();
		// A deleted thumbnail also changes the cover art, so that view is refreshed as well.
		sendCoverArtRefreshMessage(mMediaFile);
	}
}

protected static Bitmap screenShotBitmap;
@Override
protected void onPause() {
	Log.v("PlayerActivityBase", "onPause");
	prefSuperSharpLevel = mSuperSharpSeek.getProgress();
	sub1Handler.removeCallbacks(mSubtitle1Poster);
	sub2Handler.removeCallbacks(mSubtitle2Poster);
	if (pickingShare == false) {
		mLoadingBar.setVisibility(View.VISIBLE);
	}
	if (mScreenShotImg != null ) mScreenShotImg.destroyDrawingCache();
	if (screenShotBitmap != null)
		screenShotBitmap.recycle();
	screenShotBitmap = null;
	unbindDrawables(findViewById(R.id.share_dialog_layout));
	System.gc();
	FlurryAgent.endTimedEvent("Time in player screen");
	// A resume point is only stored once playback has actually advanced past zero.
	if (mMediaFile != null && mMediaPlayerWrapper != null &&  mMediaPlayerWrapper.getCurrentPosition() > 0){
		// Positions are in milliseconds, the same as the subtitle offsets. When the remaining time
		// is within end_buffer, the file counts as finished. The resume point drops to 0 and its
		// thumbnail is removed. Content opened through mContentUri never takes this branch.
		if ( ((mMediaDuration - mMediaPlayerWrapper.getCurrentPosition()) <= getResources().getInteger(R.integer.end_buffer)) && useResumePoints  && mContentUri == null) {
			mMediaFile.setResumePoint(0);
			if (prefShowThumbnails) (new ScreenShotDeleter())
			.execute();
		} else if (useResumePoints) {
			mMediaFile.setResumePoint(mMediaPlayerWrapper.getCurrentPosition());
			if (prefShowThumbnails) (new ScreenShotSaver())
			.execute();
		}
		// Length is written even when resume points are off.
		mMediaFile.setLength(mMediaDuration);
		getDataAdapter().update(mMediaFile);
	}
	// Only the first two subtitle tracks keep an offset. These are stored in seconds on each
	// subtitle entry.
	if ( mMediaFile.hasSubtitles() ) {
		MediaFile sub1 = getDataAdapter().get(mMediaFile.getSubtitles()[0]);
		sub1.setOffset(mSub1Offset);
		getDataAdapter().update(sub1);

		if ( mMediaFile.getSubtitles().length > 1 ){
			MediaFile sub2 = getDataAdapter().get(mMediaFile.getSubtitles()[1]);
			sub2.setOffset(mSub2Offset);
			getDataAdapter().update(sub2);
		}
	}
	super.onPause();
	// While the share dialog is open, the player stays unmuted and playing and the receivers stay
	// registered. They are only torn down here when leaving for real. Unregistering must stay
	// paired with this same condition where they are registered.
	if (pickingShare == false) {
		if ( mMediaPlayerWrapper != null ) {
			mMediaPlayerWrapper.setVolume(0f, 0f);
			if (mMediaPlayerWrapper.isPlaying()) pausePlayback();
			// Marks that the splash should show when the screen comes back after an interrupted
			// playback.
			showSplash = true;
			Log.v("PlayerActivityBase", "Need to save resume point: " + mMediaPlayerWrapper.getCurrentPosition() + " progress: " + mProgressSeek.getProgress() + "/" + mProgressSeek.getMax());
		}
		savePreferences();
		unregisterReceiver(mBatteryReceiver);
		unregisterReceiver(mScreenOnOffReceiver);
		mOverlayHandler.removeCallbacks(mOverlayTask);
		mFlingHandler.removeCallbacks(mFlingTask);
		// Content handed in from another app is not reopened on next launch. Preferences are saved
		// again so the cleared values persist.
		if (mContentUri != null){
			prefResumeFileName = null;
			prefReturnToPlayer = false;
			savePreferences();
		}
		overridePendingTransition(0,0);
	}
	// The HTTP server is stopped on every pause, including while sharing.
	if (getResources().getBoolean(R.bool.http_server_enabled)) stopHttpServer();
}

@Override
protected void onDestroy() {
	Log.v("PlayerActivityBase", "onDestroy");
	super.onDestroy();
	if (mMediaPlayerWrapper != null){
		// The player is released before the audio effects are cleaned up and the reference is
		// cleared, so later null checks skip it.
		mMediaPlayerWrapper.release();
		cleanAudioFX();
		mMediaPlayerWrapper = null;
	}
	if (mLVSurface != null && Build.VERSION.SDK_INT >= 11 ) mLVSurface.onPause();
	mLVSurface = null;
	mDisplaySurfaceHolder = null;
	if (zappoTV) {
		if (httpZappo) stopHttpServer();
        ZappoTVController.close();
	}
	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	// Set only after teardown. It marks the activity as gone for any late callbacks.
	mIsDestroyed = true;
	if (mIsChromCastSupported){
		//disable the following line if you want to continue receiving callbacks for RouteInfo related events.
		if(mRouter !=null && mCallback != null) {			
			mRouter.removeCallback(mCallback);
		}
		mCallback = null;
		CastManager.getInstance().teardown();
	}

}


public void setPickingShare(boolean pickingShare) {
	this.pickingShare = pickingShare;
}
/**
 * Returns false if the directory can't be made, no frame is available, or writing fails. The name
 * is the MD5 of the full path plus ".png", so each file has one thumbnail that is overwritten on
 * each save. The frame is taken at the resume point and scaled with getResizedBitmap using 100.
 */
private boolean saveScreenshot(MediaFile _mediaFile){
	boolean result = false;

	if (checkAndCreateScreenshotDirectory()) {

		Log.i("PlayerActivityBase", "Generating screenshot for: " + _mediaFile.getFullPath() + " at " + _mediaFile.getResumePoint());
		String screenshotfilename = Utils.generateMD5Hash(_mediaFile.getFullPath()) + ".png";
		Log.i("PlayerActivityBase", "Saving screenshot to: " + getScreenShotDir()+screenshotfilename);
		screenShotBitmap = getResizedBitmap(mMediaPlayerWrapper.getFrameAt(_mediaFile.getResumePoint(), mMediaUri), 100);
		if (screenShotBitmap != null){
			try {
				FileOutputStream out = new FileOutputStream(getScreenShotDir()+screenshotfilename);
				result = screenShotBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			} catch (Exception e) {
			  e.printStackTrace();
			  result = false;
			} finally {
				// Recycled in every case once compression is attempted. The bitmap must not be
				// drawn afterwards.
				screenShotBitmap.recycle();
			}
		}
	}
	return result;
}



public void closeFromServer(){
	closeScreen();
	this.finish();
}

/**
 * Clears the return-to-player state so the next launch opens the browser rather than this file.
 * Both branches set RESULT_OK.
 */
protected void closeScreen(){
	Log.v("PlayerActivityBase", "Back key pressed, setting returnToPlayer=false ");
	prefResumeFileName = null;
	prefReturnToPlayer = false;
	FlurryAgent.logEvent("Back button pressed on player screen");
	if (mContentUri != null) {
		setResult(RESULT_OK);
	} else{
		setResult(RESULT_OK);
	}
}

public void volumeUp(){
	showControls(false);
	resetOverlayTask();
	// Flag 0 changes the volume without showing the system volume panel. The seek bar is moved one
	// step to match, clamped to 0..max.
	mAudioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC,
			AudioManager.ADJUST_RAISE,
			0);
	if (mVolumeSeek.getProgress() < mVolumeSeek.getMax()) mVolumeSeek.setProgress(mVolumeSeek.getProgress() + 1);
}

public void volumeDown(){
	showControls(false);
	resetOverlayTask();
	mAudioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC,
			AudioManager.ADJUST_LOWER,
			0);
	if (mVolumeSeek.getProgress() > 0) mVolumeSeek.setProgress(mVolumeSeek.getProgress() - 1);
}
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	switch(keyCode)
	{
	case KeyEvent.KEYCODE_VOLUME_UP:
		// Volume keys are consumed so the system does not adjust the volume a second time.
		volumeUp();
		return true;

	case KeyEvent.KEYCODE_VOLUME_DOWN:
		volumeDown();
		return true;

	case KeyEvent.KEYCODE_MENU:
		// Playback is paused and progress updates stop while settings are open (request code 2).
		// Then break lets super also see the key.
		pickingSettings = true;
		if (mMediaPlayerWrapper != null){
			mMediaPlayerWrapper.pause();
		}
		setProgressUpdate(false);
        Intent intent = new Intent(PlayerActivityBase.this, SettingsActivity.class);
        startActivityForResult(intent, 2);
		break;
	case KeyEvent.KEYCODE_BACK:
		// While a cast route is active, back opens the route dialog instead of closing the player
		if(mIsChromCastSupported && (mMediaRouteActionProvider != null) && mIsCastConnected ){
			mIsBackPressed = false;
			MediaRouteButton button = mMediaRouteActionProvider.getMediaRouteButton();
			if(button != null){
				button.showDialog();
			}
			mIsBackPressed = true;
		}
		else if(mIsRouteSelected && mMediaRouteActionProvider != null && !mIsCastConnected ){
			mIsBackPressed = false;
			MediaRouteButton button = mMediaRouteActionProvider.getMediaRouteButton();
			if(button != null){
				button.showDialog();
			}
			mIsBackPressed = true;
		}
		else{
			// Falls through to super, which performs the normal back handling after the result is
			// set.
			closeScreen();
			break;
		}
		return false;
	}
	return super.onKeyDown(keyCode, event);
}

@Override
public void onClick(View v) {
	if(v.getId() == R.id.share_button){
		prefResumeShare = true;
		prefWasPlayingBeforeShare = false;
		showShareDialog();
	} else if(v.getId() == R.id.done_touch_area){
		// The touch area only acts while the top controls are visible.
		if (mTopLayout.getVisibility() == View.VISIBLE)
		mDoneBtn.performClick();
	} else if(v.getId() == R.id.done_btn){
		closeScreen();
		finish();
	} else if (v.getId() == R.id.imdb_btn) {
		// On DEVICE_TYPE 1 the IMDb page opens in a browser (request 10) and playback pauses.
		// Otherwise the popup shows only once a position with x > 0 is known.
		if (DEVICE_TYPE == 1) {
			pickingSettings = true;
			if (mMediaPlayerWrapper != null) mMediaPlayerWrapper.pause();
			setProgressUpdate(false);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://m.imdb.com/title/tt" + mMediaFile.getImdbId() + "/"));
			startActivityForResult(i, 10);
		} else {
			populateIMDBPoint();
			if (mImdbPt != null && mImdbPt.x > 0) {
				showImdbPopup(this);
			}
		}
	} else if (v.getId() == R.id.fx_button) {
		// Toggles all three effects together. Any effect that is unsupported or was never created
		// is skipped, but the preference still flips.
		if (prefAudioFX) {
			if (eqEffectSupported && mEQEffect != null) mEQEffect.setEnabled(false);
			if (viEffectSupported && mVIEffect != null) mVIEffect.setEnabled(false);
			if (bbEffectSupported && mBBEffect != null) mBBEffect.setEnabled(false);
			mAudioBtn.setImageResource(R.drawable.btn_effects_off);
			prefAudioFX = false;
		} else {
			if (eqEffectSupported && mEQEffect != null) mEQEffect.setEnabled(true);
			if (viEffectSupported && mVIEffect != null) mVIEffect.setEnabled(true);
			if (bbEffectSupported && mBBEffect != null) mBBEffect.setEnabled(true);
			mAudioBtn.setImageResource(R.drawable.btn_effects_on);
			prefAudioFX = true;
		}
	} else if(v.getId() == R.id.play_pause_button){
		resetOverlayTask();
		togglePlayPause();
	} else if(v.getId() == R.id.expand_button){ 
		resetOverlayTask();

		changeDisplayMode(null);
		
		
		FlurryAgent.logEvent("Fullscreen button toggle pressed");
	} else if(v.getId() == R.id.rwd_button){ 
		resetOverlayTask();
		resetSubtitleTask();
		skipBackwards(getResources().getInteger(R.integer.seek_jump_time));
	} else if(v.getId() == R.id.fwd_button){
		resetOverlayTask();
		resetSubtitleTask();
		skipForwards(getResources().getInteger(R.integer.seek_jump_time));
	} else if(v.getId() == R.id.ffwd_button){
		resetOverlayTask();
		playNextFile();
	} else if(v.getId() == R.id.frwd_button){
		resetOverlayTask();
		playPreviousFile();
	} else if(v.getId() == R.id.cc_button){
		toggleSubtitleState();
	} else if(v.getId() == R.id.cc_menu_button){
		showSubtitlePickDialog();
	} else if(v.getId() == R.id.sub1_offset_up){
		mSub1Offset++;
		mSub1OffsetTxt.setText(mSub1Offset+" s");
		// Offsets are whole seconds shown as "n s". For example, offset 2 at position 60000 ms
		// shows the subtitle for 62000 ms, and the poster is delayed by 2000 ms.
		displaySubAtIndex(mMediaPlayerWrapper.getCurrentPosition() + (mSub1Offset*1000), mSubtitle1Txt, mSubtitleFile1);
		mSubtitle1Poster.setDelay(mSub1Offset*1000);
	} else if(v.getId() == R.id.sub1_offset_down){
		mSub1Offset--;
		mSub1OffsetTxt.setText(mSub1Offset+" s");
		displaySubAtIndex(mMediaPlayerWrapper.getCurrentPosition() + (mSub1Offset*1000), mSubtitle1Txt, mSubtitleFile1);
		mSubtitle1Poster.setDelay(mSub1Offset*1000);
	} else if(v.getId() == R.id.sub1_offset_reset){
		mSub1Offset=0;
		mSub1OffsetTxt.setText(mSub1Offset+" s");
		displaySubAtIndex(mMediaPlayerWrapper.getCurrentPosition(), mSubtitle1Txt, mSubtitleFile1);
		mSubtitle1Poster.setDelay(0);
	} else if(v.getId() == R.id.sub2_offset_up){
		mSub2Offset++;
		mSub2OffsetTxt.setText(mSub2Offset+" s");
		displaySubAtIndex(mMediaPlayerWrapper.getCurrentPosition() + (mSub2Offset*1000), mSubtitle2Txt, mSubtitleFile2);
		mSubtitle2Poster.setDelay(mSub2Offset*1000);
	} else if(v.getId() == R.id.sub2_offset_down){
		mSub2Offset--;
		mSub2OffsetTxt.setText(mSub2Offset+" s");
		displaySubAtIndex(mMediaPlayerWrapper.getCurrentPosition() + (mSub2Offset*1000), mSubtitle2Txt, mSubtitleFile2);
		mSubtitle2Poster.setDelay(mSub2Offset*1000);
	} else if(v.getId() == R.id.sub2_offset_reset){
		mSub2Offset=0;
		mSub2OffsetTxt.setText(mSub2Offset+" s");
		displaySubAtIndex(mMediaPlayerWrapper.getCurrentPosition(), mSubtitle2Txt, mSubtitleFile2);
		mSubtitle2Poster.setDelay(0);
		
	}else if (v.getId() == R.id.supersharp_left) {
		toggleSuperSharpOnOff();
		resetOverlayTask();
	} else if (v.getId() == R.id.supersharp_sd_hd) {
		toggleSuperSharpMode();
		resetOverlayTask();
	} else if (v.getId() == R.id.image_view_cast_icon) {
		Log.d("PlayerActivityBase", "-------- Cast Icon CLicked -------");
		ImageView imageView = (ImageView) findViewById(R.id.imageview_chrome_cast_play_pause);
		// The icon flips to play while pausing and to pause while resuming, so it shows the action
		// the next tap will perform.
		if(CastManager.getInstance().isPlaying()) {
			if (imageView != null) {
				imageView.setImageResource(R.drawable.btn_play_normal);
			}
			CastManager.getInstance().pauseCasting();
		} else {
			if (imageView != null) {
				imageView.setImageResource(R.drawable.btn_pause_normal);
			}
			CastManager.getInstance().resumePlay();
		}
	}
}

/**
 * Alternates between modes 1 and 2. Any other value is left unchanged.
 */
private void toggleSuperSharpMode() {

	switch (superSharpMode) {

		case 1:
		setSuperSharpMode(2);
		break;
		case 2:
		setSuperSharpMode(1);
		break;
	}
}

private int mSub1Offset;
private int mSub2Offset;
private SeekBar mSuperSharpSeek;
protected int superSharpMode;

private Button mDoneBtn;

protected Runnable mFlingTask;

protected ImageButton mAudioBtn;
private AudioManager mAudioManager;

protected Uri mMediaUri;
protected Uri mContentUri;
protected int mMediaDuration;

protected ImageView mScreenShotImg;
protected SurfaceHolder mDisplaySurfaceHolder;
protected Handler mOverlayHandler;
protected MediaPlayerWrapper mMediaPlayerWrapper;
protected LVSurfaceView mLVSurface;
protected ProgressBar mLoadingBar;
protected SeekBar mProgressSeek;
private SeekBar mVolumeSeek;
protected TextView mSubtitle1Txt;
protected TextView mSubtitle2Txt;
protected TextView mSub1OffsetTxt;
protected TextView mSub2OffsetTxt;
private SubtitleFile mSubtitleFile1;
private SubtitleFile mSubtitleFile2;
protected SubtitlePoster mSubtitle1Poster;
protected SubtitlePoster mSubtitle2Poster;

protected Point mImdbPt;
protected RelativeLayout mTopLayout;
}
