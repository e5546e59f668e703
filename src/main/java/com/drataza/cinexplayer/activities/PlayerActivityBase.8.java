package com.drataza.cinexplayer.activities;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.cast.CastDevice;
import com.drataza.LVSurfaceView;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.MediaPlayerWrapper;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.chromecast.CastManager;
import com.drataza.cinexplayer.chromecast.ICastCallbackListener;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.facebook.BaseRequestListener;
import com.drataza.cinexplayer.server.HTTPServer;
import com.dortelix.sdk.ZappoTVButton;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlayerActivityBase extends BaseBrowserActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	protected String mVideoTitle;
	protected String mFilePath;
	protected RelativeLayout mTopLayout;
	protected LinearLayout mControlsLayout;
	protected RelativeLayout mSubtitle1Layer;
	protected RelativeLayout mSubtitle2Layer;
	protected ImageView mProfilePic;

	private boolean mIsBackPressed;
	
	protected Button m3DBtn;
	
	protected ImageView mDrataZaImg;
	protected ImageView mDolbyImg;
	protected Button mImdbBackBtn;
	protected Button mImdbForwardBtn;
	protected Button mImdbBtn;
	protected TextView mResumingTxt;
	protected LinearLayout mSuperSharpLayer;
	protected LinearLayout mSubtitle1OffsetLayer;
	protected LinearLayout mSubtitle2OffsetLayer;
	private View mDoneTouchArea;
	protected TextView mMediaElapsedTxt;
	protected TextView mMediaTimeLeftTxt;
	protected TextView mSubtitleUsageTxt;
	protected SeekBar mProgressSeek;
	protected Handler mOverlayHandler;
	protected String mImdbCurrentUrl;
	protected MediaPlayerWrapper mMediaPlayerWrapper;
	private boolean mIsDestroyed;
	protected int mMediaDuration;

	private boolean editingSubs;
	
	protected Runnable mOverlayTask;
	private boolean dolbyEnabled;

	protected LVSurfaceView mLVSurface;
	protected SurfaceHolder mDisplaySurfaceHolder;

	private ArrayList<MediaFile> mOtherFilesInFolder;
	private int orderInFolder;
	
	private boolean mIsRouteSelected;
	
	// the selected chromecast device
	protected CastDevice mSelectedDevice;	
	
	private ZappoTVButton zappoTVBtn;

	/**
	 * to keep track of current video being played in chrome cast mode
	 */
	private String mMediaFileHash;
	private String mCountryCode;
	private boolean mIsChromCastSupported;
	private MediaRouter.RouteInfo mRouteInfo;
	
	private CastTimer mCastTimer;
	
	private boolean mIsCastConnected;
	private ICastCallbackListener mCastListener;

	private SeekBar mCastSeekBar;
	
	public class ImdbWebViewClient extends WebViewClient {
		private String mFirstUrl = null;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The link is loaded in this same WebView, so navigation stays inside the IMDb view.
			view.loadUrl(url);
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mImdbCurrentUrl = url;
			// The first URL is recorded once per client instance, and Back is enabled only while
			// the current page differs from it.
			if (mFirstUrl == null) {
				mFirstUrl = url;
			}
			if (mFirstUrl != null && !url.equals(mFirstUrl)) {
				mImdbBackBtn.setEnabled(true);
			} else {
				mImdbBackBtn.setEnabled(false);
			}
			if (view.canGoForward()) {
				mImdbForwardBtn.setEnabled(true);
			} else {
				mImdbForwardBtn.setEnabled(false);
			}
		}
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			Log.v("PlayerActivityBase", "Double Tap detected!");
			changeDisplayMode(null);
			FlurryAgent.logEvent("Double tap on overlay");
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Any exception from the event data is swallowed, so a bad fling does nothing.
			try {				
				// ignore mostly vertical swipes
				if (Math.abs(e1.getY()-e2.getY())>250){
					return false;
				}
				// right to left
				if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX)>200) {
					flingLeft();
				} else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX)>200) {
					flingRight();
				}
			} catch (Exception e) {
				; // nothing
			}

			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.d("PlayerActivityBase", "-------- OnSingle Tap Confirmed --------");
			
			// While casting, the tap is consumed and the overlay is not toggled.
			if(mIsCastConnected){
				return true;
			}
			
			// A tap during subtitle editing only leaves editing mode; the overlay stays as it is.
			if (editingSubs) {
				mSubtitle1Layer.setBackgroundResource(android.R.color.transparent);
				mSubtitle2Layer.setBackgroundResource(android.R.color.transparent);
				mSubtitleUsageTxt.setText(R.string.subtitle_usage);
				mSubtitleUsageTxt.setVisibility(View.GONE);
				mSubtitle1OffsetLayer.setVisibility(View.INVISIBLE);
				mSubtitle2OffsetLayer.setVisibility(View.INVISIBLE);
				editingSubs = false;
			} else {

				if (mTopLayout.getVisibility() == View.VISIBLE) {
					mTopLayout.setVisibility(View.INVISIBLE);
					mDoneTouchArea.setVisibility(View.INVISIBLE);
					mControlsLayout.setVisibility(View.INVISIBLE);
					if (mSuperSharpLayer != null)
						mSuperSharpLayer.setVisibility(View.INVISIBLE);
					
					if(getResources().getBoolean(R.bool.zappo_tv) && zappoTVBtn!=null)
						zappoTVBtn.setVisibility(View.INVISIBLE);
					
					mResumingTxt.setVisibility(View.INVISIBLE);
					m3DBtn.setVisibility(View.INVISIBLE);
					mImdbBtn.setVisibility(View.INVISIBLE);
					// The pending auto-hide is dropped when the overlay is hidden by hand. Showing
					// it again re-arms the task through resetOverlayTask.
					mOverlayHandler.removeCallbacks(mOverlayTask);
					mDrataZaImg.setVisibility(View.INVISIBLE);
					if (dolbyEnabled) {
						mDolbyImg.setVisibility(View.INVISIBLE);
					}
					
				} else {
					mTopLayout.setVisibility(View.VISIBLE);
					mDoneTouchArea.setVisibility(View.VISIBLE);
					mControlsLayout.setVisibility(View.VISIBLE);
					if (mSuperSharpLayer != null)
						mSuperSharpLayer.setVisibility(View.VISIBLE);
					
					if(getResources().getBoolean(R.bool.zappo_tv) && zappoTVBtn!=null)
						zappoTVBtn.setVisibility(View.VISIBLE);
					
					// The IMDb button appears only when the feature flag is on, the file has an
					// IMDb id and the screen is not in portrait.
					if (getResources().getBoolean(R.bool.enable_imdb_popup) && mMediaFile.hasImdbId()
							&& getResources().getConfiguration().orientation !=Configuration.ORIENTATION_PORTRAIT)
						mImdbBtn.setVisibility(View.VISIBLE);
					mDrataZaImg.setVisibility(View.VISIBLE);
					if (dolbyEnabled) {
						mDolbyImg.setVisibility(View.VISIBLE);
					}
					resetOverlayTask();
				}
			}
			FlurryAgent.logEvent("Single tap on overlay");
				
			return false;
		}
	}

	protected class ProgressUpdateCDT extends CountDownTimer {
		private long mCountDownInterval = 0;

		public ProgressUpdateCDT(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			mCountDownInterval = countDownInterval;
			int position = mMediaPlayerWrapper.getCurrentPosition();
			Log.d("PlayerActivityBase", "ProgressUpdateCDT " + millisInFuture + " & " + countDownInterval);
			// Positions of 0 or past the known duration are not shown, so the labels keep their
			// last valid value.
			if (position > 0 && position <= mMediaDuration) {
				mMediaElapsedTxt.setText(Utils.convertTimeToText(position));
				// The time left is shown as a negative value: position 60000 with duration 90000
				// gives -30000.
				mMediaTimeLeftTxt.setText(Utils.convertTimeToText(position - mMediaDuration));
				mProgressSeek.setProgress(position);
			}
			
			// The timer starts itself, so creating an instance is enough to begin updates; the
			// display is refreshed once before the first tick.
			start();
		}

		@Override
		public void onFinish() {
			Log.d("PlayerActivityBase", "ProgressUpdateCDT.onFinish");
			// Only the elapsed text is reset here; the time-left text keeps its last value.
			mMediaElapsedTxt.setText(Utils.convertTimeToText(0));
			mProgressSeek.setProgress(0);
			
			if (mCastSeekBar != null) {
				mCastSeekBar.setProgress(0);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {

			if (mMediaPlayerWrapper != null) {

				int position = mMediaPlayerWrapper.getCurrentPosition();
				if (position > 0 && position <= mMediaDuration) {
					mMediaTimeLeftTxt.setText(Utils.convertTimeToText(position - mMediaDuration));
					mMediaElapsedTxt.setText(Utils.convertTimeToText(position));
					mProgressSeek.setProgress(position);

				}
				// Streams never reach this branch. For local files it fires on every tick once the
				// remaining time is within the end_buffer resource, until the activity finishes or
				// a seek moves the position back.
				if (!mMediaFile.isStreaming() && mMediaDuration - position <= getResources().getInteger(R.integer.end_buffer)) {
					FlurryAgent.logEvent("End of movie reached");
					// Playlist handling applies only to files whose folder id is not -1. Otherwise
					// the single-file loop or finish logic below is used.
					if (prefPlaylistMode && mMediaFile.getFolder().getId() != -1) {
						// orderInFolder counts from 0, so with 5 files a next file exists while
						// orderInFolder is 0 to 3.
						if (orderInFolder < mOtherFilesInFolder.size() - 1) {
							playNextFile();
						} else {
							if (prefLoopMovie) {
								// At the last file with looping on, the first file of the folder
								// is handed back to the caller through result code 300 with its
								// name and path.
								MediaFile mf = mOtherFilesInFolder.get(0);
								Log.i("PlayerActivityBase", "Requesting to play next file: " + mf);

								Intent resultIntent = new Intent();
								resultIntent.putExtra("file_name", mf.getFileName());
								resultIntent.putExtra("file_path", mf.getFilePath());
								setResult(300, resultIntent);

								finish();
							} else {
								setResult(RESULT_OK);
								prefResumeFileName = null;
								prefReturnToPlayer = false;
								finish();
								mLVSurface = null;
								mDisplaySurfaceHolder = null;
							}
						}
					} else {
						if (prefLoopMovie) {
							FlurryAgent.logEvent("Looping movie");
							Log.d("PlayerActivityBase", "Looping movie");
							mMediaPlayerWrapper.seekTo(0);
						} else {
							setResult(RESULT_OK);
							prefResumeFileName = null;
							prefReturnToPlayer = false;
							finish();
							mLVSurface = null;
							mDisplaySurfaceHolder = null;
						}
					}
				}
			}
		}
	}

	public class ProfilePicGetter extends AsyncTask<String, Void, Bitmap> {

		private static final String TAG = "ProfilePicGetter";

		@Override
		protected Bitmap doInBackground(String... response) {
			Log.i(TAG, "Got JSON: " + response[0]);

			try {
				JSONObject jsonObject = Util.parseJson(response[0]);
				// The response must be JSON with a "picture" field; parse errors lead to a null
				// bitmap, which onPostExecute only logs.
				String url = jsonObject.getString("picture");

				Log.i(TAG, "Got URL: " + url);

				return getBitmap(url);

			} catch (JSONException ex) {
				ex.printStackTrace();
			} catch (FacebookError ex) {
				ex.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				mProfilePic.setImageBitmap(bitmap);
			} else {
				Log.e(TAG, "Error getting screenshot");
			}
		}

	}

	public class ProfilePicListener extends BaseRequestListener {

		private static final String TAG = "ProfilePicListener";

		@Override
		public void onComplete(final String response, final Object state) {
			// The picture task is skipped once the activity is finishing. It is started from the
			// UI thread because onComplete may be called on another thread.
			if (!isFinishing()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ProfilePicGetter().execute(response);
					}
				});
			}
		}
	}
	
	/**
	 * this called when the underlying media route is selected
	 */
	private final class MediaRouteCastCallback extends MediaRouter.Callback {
		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
			Log.d("PlayerActivityBase", "---------- onRouteSelected -------");
			
			if(mIsDestroyed ) {
				return;
			}
			
			if(!mIsChromCastSupported) {
				return;
			}
			
			FlurryAgent.logEvent("Chromecast on: Playing Local Content");
			
			mIsRouteSelected = true;
			
			mRouteInfo = info;
			// Handle the user route selection.			
			
			boolean mIsFirstTimeSelect = false;
			// A null device means nothing was selected before in this activity, so this selection
			// counts as the first one.
			if (mSelectedDevice == null)
				mIsFirstTimeSelect = true;
			
			Log.d("PlayerActivityBase", "-------- mIsFirstTimeSelect: "+mIsFirstTimeSelect);

			mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
			
			// The existing connection is reused only when the same device is picked again after an
			// earlier selection. A first selection or a different device goes through
			// initGoogleApiClient and connect instead.
			if(!CastManager.getInstance().isSelectedDeviceDifferent(mSelectedDevice) && !mIsFirstTimeSelect) {
				
				int state = CastManager.getInstance().getCastState();
				// In state 23 with a local file, the cast restarts from the local seek bar
				// position, or from 0 when there is no seek bar. The cast starts only if the HTTP
				// server has a serve URL.
				if (state == 23 && mFilePath != null) {
					Log.d("PlayerActivityBase", "------- Casting Afresh Again ------");
					String fileUrl = HTTPServer.getFileServeUrl();
					if (fileUrl != null) {
						hideVideoView();
						HTTPServer.setFileNameAndPath(fileName, filePath);
						CastManager.getInstance().setCastCallbackListener(mCastListener);
						
						// lets start playing from where we left
						if (mProgressSeek != null) {
							CastManager.getInstance().castVideo(mMediaFileHash,
									mVideoTitle, fileUrl,
									1,
									19,
									mCountryCode, mProgressSeek.getProgress());
						} else {
							CastManager.getInstance().castVideo(mMediaFileHash,
									mVideoTitle, fileUrl,
									1,
									19,
									mCountryCode, 0L);
						}
					}
				} else {
					hideVideoView();					
					CastManager.getInstance().setCastState(21);
				}
			} else {
				
				HTTPServer.setFileNameAndPath(fileName, filePath);
				// Let us send the device to cast manager and set-up and connect
				// the device
				CastManager.getInstance().initGoogleApiClient(mSelectedDevice, getApplicationContext());
				CastManager.getInstance().setCastCallbackListener(mCastListener);
				CastManager.getInstance().connect();
			}
			
			if (mCastTimer != null) {
				mCastTimer.cancel();
			}
			// Long.MAX_VALUE means this timer never finishes on its own; it polls the cast
			// position every 1000 ms and cancels itself once the cast state stops being 21. Any
			// previous timer is cancelled first, so only one poller runs.
			mCastTimer = new CastTimer(Long.MAX_VALUE, 1000);
			
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
			if(mIsDestroyed ) {
				return;
			}
			
			if(!mIsChromCastSupported) {
				return;
			}
			
			Log.d("PlayerActivityBase", "---------- onRouteUnselected -------");

			FlurryAgent.logEvent("Chromecast off: Stopped Local Content");

			mIsRouteSelected = false;
			// The base callback is skipped when the router or route is null.
			if (router != null && info != null) {
				super.onRouteUnselected(router, info);
			}
			cleanUpCastConnection();
			// When back was pressed while casting, leaving the route also closes the player, after
			// the cast connection is cleaned up.
			if(mIsBackPressed) {
				closeScreen();
				finish();
			}			
		}
	}

	private class CastTimer extends CountDownTimer {

		@Override
		public void onFinish() {
		}

		public CastTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			start();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			
			if (mIsDestroyed) {
				cancel();
			}
			if (CastManager.getInstance().getCastState() == 21) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							long curPos = CastManager.getInstance().getCurrentStreamPosition();
							String text = Utils.convertTimeToText(curPos);
							TextView progress = (TextView) findViewById(R.id.text_view_time_elapsed);
							if (progress != null && text != null)
								progress.setText(text);
							if(mCastSeekBar!=null){
								// The cast seek bar stays hidden while the reported position is 0
								// or negative.
								if(curPos<=0){
									mCastSeekBar.setVisibility(View.GONE);									
								}else{
									mCastSeekBar.setVisibility(View.VISIBLE);
								}
								mCastSeekBar.setProgress((int)curPos);
							}
							long totalDur = CastManager.getInstance().getStreamDuration();
							// The end of the cast is detected only when the position exactly
							// equals the stream duration. The cast controls are then hidden and
							// the user is told to press back.
							if ( totalDur == curPos) {
								Log.d("PlayerActivityBase", "-----------  Casting Ended ------");
								
								try {
									findViewById(R.id.text_view_time_elapsed).setVisibility(View.GONE);
									findViewById(R.id.text_view_total_duration).setVisibility(View.GONE);
									findViewById(R.id.imageview_chrome_cast_play_pause)
											.setVisibility(View.GONE);
									findViewById(R.id.seekbar_cast_volume)
											.setVisibility(View.GONE);
									TextView titleView = (TextView) findViewById(R.id.textview_cast_video_title);
									if (titleView != null) {
										titleView.setText(getString(R.string.cast_over));
									}
									TextView castOver  = (TextView) findViewById( R.id.text_view_cast_over);
									if (castOver != null) {
										castOver.setVisibility(View.VISIBLE);
										castOver.setText(getString(R.string.press_back));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}							
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				cancel();
			}
		}
	}
}
