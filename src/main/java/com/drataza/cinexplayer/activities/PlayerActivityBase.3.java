package com.drataza.cinexplayer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.MediaPlayerWrapper;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.chromecast.CastManager;
import com.drataza.cinexplayer.core.R;
import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public abstract class PlayerActivityBase extends BaseBrowserActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	protected static final String TAG = "PlayerActivityBase";

	private ImageButton mFrwdBtn, mFfwdBtn;
	private TextView mTimeNowTxt;
	protected Calendar mTimeNow;

	protected TextView mSubtitle1Txt;
	protected RelativeLayout mSubtitle1Layer;
	protected TextView mSubtitle2Txt;
	protected RelativeLayout mSubtitle2Layer;

	protected ProgressBar mLoadingBar;

	protected Format mFormatter;
	
	protected View.OnTouchListener mGestureListener;
	
	protected Button mImdbBtn;
	protected Point mImdbPt;

	private BroadcastReceiver mScreenOnOffReceiver;
	private final BroadcastReceiver mBatteryReceiver;

	protected MediaPlayerWrapper mMediaPlayerWrapper;

	protected int mPlayerHeight;
	private Integer mScreenHeight;
	private Integer mScreenWidth;

	private boolean mIsResumeAfterCreate;

	protected boolean showSplash, autoPlay;
	private ArrayList<MediaFile> mOtherFilesInFolder;
	private int orderInFolder;

	protected  String mFilePath;

	View.OnTouchListener dragListener;
	
	// --------------------- Start Cast ----------------------
	protected CastDevice mSelectedDevice;
	protected MediaRouter mRouter;
	protected MediaRouteSelector mSelector;
	protected MediaRouteCastCallback mCallback;
	protected String mVideoTitle;
	private String mMediaFileHash;
	private boolean mIsChromCastSupported;
	private ImageView mCastImageViewIcon;
	private SeekBar mCastSeekBar;
	private int mFileDuration;
	private int mCastSeekPos;

	private MediaRouter.RouteInfo mRouteInfo;
	private boolean mIsCastConnected;

	private MediaRouteActionProvider mMediaRouteActionProvider;

	// --------------------- End Cast ----------------------

	class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When the device is unlocked, full volume is restored and the loading bar is hidden.
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				Log.v(TAG, "Screen unlocked");
				mMediaPlayerWrapper.setVolume(1.0f, 1.0f);
				mLoadingBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Enables Chromecast for local mp4 files when configured, and sets up the media router,
	 * the action bar and the cast controls.
	 */
	private void initCastDevice() {
		// Any exception during setup turns cast support off, so the rest of the activity runs as a
		// plain local player.
		try {
			// Cast support is only ever switched on for paths ending in ".mp4" (case-sensitive),
			// and it stays off in CinexPlayerActivity.
			if (this instanceof CinexPlayerActivity) {
				mIsChromCastSupported = false;
			} else if (mFilePath != null
					&& mFilePath.endsWith(".mp4")) {
				mIsChromCastSupported = getResources().getBoolean(R.bool.use_chrome_cast);
				Log.d(TAG, "-------- Chromecast Support: " + mIsChromCastSupported);
			}

			if (mMediaFile != null) {
				mMediaFileHash = mMediaFile.getFilehash();
				if (mMediaFileHash != null) {
					Log.d(TAG, "-------- mFileHash: " + mMediaFileHash);
				}
			}
			if (mMediaFile != null) {
				mVideoTitle = mMediaFile.getAlias() != null ? mMediaFile.getAlias() : fileName;
			}
			// The title falls back to fileName when there is no alias, then to the empty string,
			// so it is never null after this point.
			mVideoTitle = mVideoTitle == null ? "" : mVideoTitle;

			ActionBar actionBar = getSupportActionBar();

			if (mIsChromCastSupported) {
				Log.d(TAG, "-------- FilePath: " + mFilePath);
				if (actionBar != null) {
					actionBar.show();
					actionBar.setDisplayShowHomeEnabled(false);
					actionBar.setDisplayShowTitleEnabled(false);
				}

				Log.d(TAG, "---------- initCastDevice ------------");
				mRouter = MediaRouter.getInstance(getApplicationContext());
				mSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID")).build();
				mCallback = new MediaRouteCastCallback();
				mRouter.addCallback(mSelector, mCallback, 1);
				mRouteInfo = mRouter.updateSelectedRoute(mSelector);
				
				// A temporary MediaPlayer is used only to read the duration and is released at
				// once. If it fails, mFileDuration stays 0, so the cast seek bar gets a max of 0
				// and the total duration text is built from 0.
				try {
					MediaPlayer mp = null;
					mp = MediaPlayer.create(this, Uri.parse(mFilePath));
					if (mp != null) {
						mFileDuration = mp.getDuration();
						mp.release();
						mp = null;
					}
				} catch (Exception e) {
					Log.d(TAG, "------- Just Logging th Exception; Exception not a Show Stopper ------");
					e.printStackTrace();
				}
					
				mCastSeekBar = (SeekBar) findViewById(R.id.seekbar_cast_volume);
				if (mCastSeekBar != null) {
					Log.d(TAG, "------- Total Duration: " + mFileDuration);
					mCastSeekBar.setVisibility(View.GONE);
					mCastSeekBar.setOnSeekBarChangeListener(this);
					mCastSeekBar.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								// Seeking is skipped while the cast state is 22. Returning false
								// lets the SeekBar still handle the touch itself, so its own drag
								// and progress updates keep working.
								if (CastManager.getInstance().getCastState() != 22) {
									if (mCastSeekPos > -1) {
										mCastSeekPos = mCastSeekBar.getProgress();
										CastManager.getInstance().seek(mCastSeekPos);
									}
								}
							}

							return false;

						}
					});
					mCastSeekBar.setMax(mFileDuration);
				}

				final TextView tv = (TextView) findViewById(R.id.text_view_total_duration);
				if (tv != null) {
					tv.setText(Utils.convertTimeToText(mFileDuration));
				}

				// Add listener to the cast icon
				mCastImageViewIcon = (ImageView) findViewById(R.id.image_view_cast_icon);
				if (mCastImageViewIcon != null) {
					mCastImageViewIcon.setOnClickListener(this);
				}
			} else {
				if (actionBar != null) {
					actionBar.hide();
				}
			}

		} catch (Exception e) {
			Log.d(TAG, "-------------- Cast Disabled due to Exception :");
			mIsChromCastSupported = false;
			e.printStackTrace();
		}
	}

	/**
	 * Switches the screen to the cast controls and marks the cast as connected. The video title
	 * line is set twice, once in each block, each time only when a device friendly name is known.
	 */
	private void hideVideoView() {
		mIsCastConnected = true;
		
		if (mLoadingBar != null) {
			mLoadingBar.setVisibility(View.GONE);
		}

		try {
			findViewById(R.id.text_view_time_elapsed).setVisibility(View.VISIBLE);
			findViewById(R.id.text_view_total_duration).setVisibility(View.VISIBLE);
			findViewById(R.id.imageview_chrome_cast_play_pause).setVisibility(View.VISIBLE);
			findViewById(R.id.seekbar_cast_volume).setVisibility(View.VISIBLE);

			TextView tv = (TextView) findViewById(R.id.textview_cast_video_title);
			if (tv != null) {
				String friendlyName = null;
				if (mSelectedDevice != null) {
					friendlyName = mSelectedDevice.getFriendlyName();
				}
				
				if (friendlyName != null) {
					tv.setText("Playing at " + friendlyName);
				}
			}
			
			final TextView castOverView = (TextView) findViewById(R.id.text_view_cast_over);
			if (castOverView != null) {
				castOverView.setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// ----------------------- Hide -----------------------
		View v = null;
		v = findViewById(R.id.player_layout_normal);
		if (v != null) {
			v.setVisibility(View.GONE);
		}

		v = findViewById(R.id.video_view);
		if (v != null) {
			v.setVisibility(View.GONE);
		}

		v = findViewById(R.id.native_video_surface);
		if (v != null) {
			v.setVisibility(View.GONE);
		}

		v = findViewById(R.id.video_layer_large);
		if (v != null) {
			v.setVisibility(View.GONE);
		}

		v = findViewById(R.id.video_layer_xlarge);
		if (v != null) {
			v.setVisibility(View.GONE);
		}

		// ---------------------- Show -----------------------
		v = findViewById(R.id.player_cast_controls);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
			
			if (mFilePath != null) {
				Bitmap bitMap = ThumbnailUtils.createVideoThumbnail(mFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
				ImageView iv = (ImageView) findViewById(R.id.image_view_cast_icon);
				if (iv != null && bitMap != null) {
					iv.setImageBitmap(bitMap);
					findViewById(R.id.image_view_cast_filter).setVisibility(View.VISIBLE);
				}
				
				if (iv != null) {
					iv.setOnTouchListener(mGestureListener);
				}
				
				ImageView playPauseIcon = (ImageView) findViewById(R.id.imageview_chrome_cast_play_pause);
				if (playPauseIcon != null) {
					playPauseIcon.setImageResource(R.drawable.btn_pause_normal);
				}
				
				TextView tv = (TextView) findViewById(R.id.textview_cast_video_title);
				if (tv != null && mSelectedDevice != null) {
					String friendlyName = mSelectedDevice.getFriendlyName();
					if (friendlyName != null) {
						tv.setText("Playing at " + friendlyName);
					}
				}
			}

		}

		// Local playback is paused so that only the cast device keeps playing.
		if (mMediaPlayerWrapper != null && mMediaPlayerWrapper.isPlaying()) {
			pausePlayback();
		}
	}

	/**
	 * Reverses hideVideoView's visibility changes but does not restart local playback.
	 */
	private void showVideoView() {
		mIsCastConnected = false;
		
		View v = findViewById(R.id.player_layout_normal);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}

		v = findViewById(R.id.video_view);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}

		v = findViewById(R.id.native_video_surface);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}

		v = findViewById(R.id.video_layer_large);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}

		v = findViewById(R.id.video_layer_xlarge);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}

		v = findViewById(R.id.player_cast_controls);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		boolean returnVal = false;

		// Returning false when casting is unsupported keeps the options menu from being shown at
		// all.
		if (mIsChromCastSupported) {
			returnVal = true;
			getMenuInflater().inflate(R.menu.chromecast_actionbar_menu, menu);

			final MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
			final MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
			if (mediaRouteActionProvider != null) {
				mediaRouteActionProvider.setRouteSelector(mSelector);
				mMediaRouteActionProvider = mediaRouteActionProvider;
			}
		}

		return returnVal;
	}

	/**
	 * While Chromecast is supported, volume key presses are routed to the cast device,
	 * except in cast state 23, where they are handled locally.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean returnVal = true;

		if (mIsChromCastSupported) {
			final int action = event.getAction();
			final int keycode = event.getKeyCode();

			if (keycode == KeyEvent.KEYCODE_VOLUME_UP || keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// In cast state 23 the volume keys go through normal handling. In every other
				// state both their down and up events are consumed, but only ACTION_DOWN changes
				// the cast volume, so one press moves it one step.
				if (CastManager.getInstance().getCastState() == 23) {
					returnVal = super.dispatchKeyEvent(event);
				} else {
					switch (keycode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
						if (action == KeyEvent.ACTION_DOWN) {
							CastManager.getInstance().volumeUp();
						}
						break;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						if (action == KeyEvent.ACTION_DOWN) {
							CastManager.getInstance().volumeDown();
						}
						break;
					default:
						returnVal = super.dispatchKeyEvent(event);
						break;
					}
				}
			} else {
				returnVal = super.dispatchKeyEvent(event);
			}
		} else {
			returnVal = super.dispatchKeyEvent(event);
		}

		return returnVal;
	}

	// Player takes the full screen height, or half of it in portrait orientation
	private void calculateScreenAndPlayerHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		mPlayerHeight = mScreenHeight;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mPlayerHeight = mScreenHeight.intValue() / 2;
		}
	}

    public MediaFile getMediaFile() {
        return mMediaFile;
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mBrowserLayout = findViewById(R.id.browser_layout);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (mBrowserLayout != null) {
				loadBrowser();
				mBrowserLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (mBrowserLayout != null) {
				mBrowserLayout.setVisibility(View.GONE);
			}
		}
		// Heights must be recomputed before setupSubtitleDrag, because placeSubtitle sizes its
		// margin from mPlayerHeight.
		calculateScreenAndPlayerHeight();
		setupSubtitleDrag();
	}

	/**
	 * Reads pointers 0 and 1, so the event must carry at least two pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void setupSubtitleDrag() {
		mSubtitle1Layer.setOnTouchListener(dragListener);
		mSubtitle2Layer.setOnTouchListener(dragListener);
		Log.d(TAG, "Found subtitle 1 offset: " + prefSub1PercentHeight);
		// A stored value of -1 means no saved position, and the layer keeps its layout default.
		if (prefSub1PercentHeight != -1) {
			placeSubtitle(mSubtitle1Layer, prefSub1PercentHeight);
		}
		Log.d(TAG, "Found subtitle 2 offset: " + prefSub2PercentHeight);
		if (prefSub2PercentHeight != -1) {
			placeSubtitle(mSubtitle2Layer, prefSub2PercentHeight);
		}
	}

	/**
	 * percentOfHeight is a fraction of the player height. For example, 0.8 with mPlayerHeight 960
	 * gives a top margin of 768 px.
	 */
	private void placeSubtitle(RelativeLayout view, float percentOfHeight) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
		// move gravity from bottom to top for accurate placing
		if (lp.gravity == (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM)) {
			lp.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		}
		Log.d(TAG, "Player height = " + mPlayerHeight);
		int margin = (int) (mPlayerHeight * percentOfHeight);
		Log.d(TAG, "Need to place subtitle at: " + margin);
		lp.topMargin = margin;
		view.setLayoutParams(lp);
	}

	private void populateOtherFilesInFolder() {
		if (mMediaFile != null && mMediaFile.getFolder() != null) {
			mOtherFilesInFolder = getDataAdapter().getMediaForFolder(mMediaFile.getFolder());
			Log.v(TAG, "Found " + mOtherFilesInFolder.size() + " files in this folder");
		}
	}

	private void drawPrevNextButtons() {
		// With fewer than two files both buttons are dimmed and disabled. Otherwise the list is
		// sorted first, so the index matches the displayed order.
		if (mOtherFilesInFolder.size() < 2) {
			mFfwdBtn.setAlpha(125);
			mFfwdBtn.setEnabled(false);
			mFrwdBtn.setAlpha(125);
			mFrwdBtn.setEnabled(false);
		} else {
			Collections.sort(mOtherFilesInFolder);
			orderInFolder = getOrderInFolder();
			// On the first or last file only the button at that boundary is changed here.
			if (orderInFolder == 0) {
				mFrwdBtn.setAlpha(125);
				mFrwdBtn.setEnabled(false);
			} else if (orderInFolder == mOtherFilesInFolder.size() - 1) {
				mFfwdBtn.setAlpha(125);
				mFfwdBtn.setEnabled(false);
			} else {
				// 255 is full opacity for an enabled button, while 125 dims a disabled one.
				mFfwdBtn.setAlpha(255);
				mFfwdBtn.setEnabled(true);
				mFrwdBtn.setAlpha(255);
				mFrwdBtn.setEnabled(true);
			}
		}
	}

	/**
	 * Returns the index of the first entry equal to mMediaFile. It returns the list size when
	 * there is no match, and 0 when the list or file is null.
	 */
	private int getOrderInFolder() {
		int i = 0;
		if (mOtherFilesInFolder != null && mMediaFile != null) {
			for (MediaFile mf : mOtherFilesInFolder) {
				if (mf.equals(mMediaFile)) {
					return i;
				}
				i = i + 1;
			}
		}
		return i;
	}

	private void populateIMDBPoint() {
		int[] location = new int[2];
		mImdbBtn.getLocationOnScreen(location);
		mImdbPt = new Point();
		mImdbPt.x = location[0];
		mImdbPt.y = location[1];
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "onStart");
		super.onStart();
		// The flag is cleared before finishing, so the resume preferences are saved and the
		// activity closes once instead of creating the player.
		if (showSplash) {
			showSplash = false;
			prefReturnToPlayer = true;
			prefResumeFileName = fileName;
			prefResumePath = filePath;
			savePreferences();
			this.finish();
		} else {
			createMediaPlayer();
		}
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();

		// The loading bar is kept as it is on the first resume after creation and hidden on later
		// resumes.
		if (!mIsResumeAfterCreate) {
			mLoadingBar.setVisibility(View.INVISIBLE);
		}
		mIsResumeAfterCreate = false;

		mSubtitle1Txt.setTextSize(prefSubtitleSize);
		mSubtitle2Txt.setTextSize(prefSubtitleSize);

		mTimeNow = Calendar.getInstance();
		mTimeNowTxt.setText(mFormatter.format(mTimeNow.getTime()));

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// A new ScreenReceiver is created and registered on every resume.
		mScreenOnOffReceiver = new ScreenReceiver();
		registerReceiver(mScreenOnOffReceiver, filter);

		registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		prefReturnToPlayer = true;
		// An instant resume is consumed once and suppresses autoplay for this start.
		if (prefResumeInstant) {
			prefResumeInstant = false;
			autoPlay = false;
		}
		prefResumeFileName = fileName;
		prefResumePath = filePath;
		overridePendingTransition(0, 0);
		if (getResources().getBoolean(R.bool.http_server_enabled)) {
			startHttpServer(this);
		}
	}

}
