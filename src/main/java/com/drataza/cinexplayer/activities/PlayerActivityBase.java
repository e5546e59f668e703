package com.drataza.cinexplayer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.MediaPlayerWrapper;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.chromecast.CastManager;
import com.drataza.cinexplayer.chromecast.ICastCallbackListener;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.server.HTTPServer;
import com.dortelix.sdk.ZappoTVButton;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class PlayerActivityBase extends BaseBrowserActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	public enum SubtitleState {
		SUB_STATE_DISABLED, SUB_STATE_ON, SUB_STATE_OFF
	}

	public enum VideoDisplay {
		FULLSCREEN_FIT, FULLSCREEN_CROPPED
	}

	// volume stream type
	private final int VOLUME_TYPE = AudioManager.STREAM_MUSIC;

	private VideoDisplay mDisplayMode = VideoDisplay.FULLSCREEN_FIT;
	private SubtitleState mSubtitleState = SubtitleState.SUB_STATE_OFF;
	protected int superSharpMode = 1;

	private boolean zappoTV = false;
	private boolean httpZappo = false;
	private boolean mIsResumeAfterCreate = true;

	// Updates the battery text and the width of the battery meter.
	private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

		// Maps the battery level onto a bar at most 15dp wide. For example, at level 50 with 15dp
		// = 30px the bar is 15px wide.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int level = intent.getIntExtra("level", 0);
				mBatteryTxt.setText(level + "%");
				final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBatteryMeterView
						.getLayoutParams();
				float temp = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
								.getDisplayMetrics());
				float newLen = level / 100.0F * temp;
				// Above 97 percent the bar is drawn at full width, so it reads as full before
				// reaching exactly 100.
				if (level > 97)
					newLen = temp;
				lp.width = (int) newLen;
				mBatteryMeterView.setLayoutParams(lp);
				Log.d("PlayerActivityBase", "Need to set width to: " + (int) newLen);
				Log.d("PlayerActivityBase", "Battery Changed: " + level + "%");
			}
		}
	};
	protected boolean showSplash = false;
	private boolean wasPlayingBeforeSeek = false;
	protected boolean wasPlayingBeforeDialog = false;
	protected boolean autoPlay = true;

	protected boolean pickingSettings = false;
	private boolean pickingShare = false;

	protected LinearLayout mControlsLayout;
	protected LinearLayout mSubtitle1OffsetLayer;
	protected LinearLayout mSubtitle2OffsetLayer;

	protected SeekBar mProgressSeek;

	protected TextView mBatteryTxt;
	protected TextView mSubtitle1Txt;
	protected TextView mSubtitle2Txt;
	private TextView mFlingLeftTxt;
	private TextView mFlingRightTxt;

	protected TextView mResumingTxt;
	protected TextView mSubtitleUsageTxt;

	protected View mBatteryMeterView;
	protected RelativeLayout mTopLayout;
	private View mDoneTouchArea;
	protected LinearLayout mSuperSharpLayer;
	protected ImageView mDrataZaImg;
	protected ImageView mDolbyImg;

	protected MediaPlayerWrapper mMediaPlayerWrapper;

	protected int mPlayerHeight;
	private int mSubHeight;

	private final Handler mFlingHandler = new Handler();
	private final Calendar mTimeEnd = Calendar.getInstance();

	protected boolean eqEffectSupported = false;
	protected boolean viEffectSupported = false;
	protected boolean bbEffectSupported = false;

	protected Handler sub1Handler = new Handler();
	protected Handler sub2Handler = new Handler();

	private boolean editingSubs = false;

	private ArrayList<MediaFile> mOtherFilesInFolder = new ArrayList<MediaFile>();
	private int orderInFolder = 0;
	protected boolean useResumePoints = true;

	private ZappoTVButton zappoTVBtn;

	public boolean browserLocked = false;

	private boolean AC3Detected = false;
	private boolean dolbyEnabled = false;
	private final boolean enable3D = false;

	// / Below are chromecast related
	protected CastDevice mSelectedDevice = null;
	private boolean mIsRouteSelected = false;
	protected String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	protected String mFilePath = null;
	protected String mVideoTitle = null;

	private ImageView mCastImageViewIcon = null;
	private SeekBar mCastSeekBar = null;

	private boolean mIsDestroyed = false;
	private int mFileDuration = 0;
	private String mMediaFileHash = null;
	private String mCountryCode = null;
	private boolean mIsChromCastSupported = false;
	private MediaRouter.RouteInfo mRouteInfo = null;
	private boolean mIsCastConnected = false;

	private CastTimer mCastTimer = null;

	private ICastCallbackListener mCastListener = new ICastCallbackListener() {
		@Override
		public void onPauseSuccess() {
		}

		@Override
		public void onResumeSuccess() {
		}

		@Override
		public void onConnectionFailed() {
		}

		@Override
		public void onLoadFailed() {
			// Callbacks that arrive after the activity is destroyed are ignored, so no toast is
			// shown on a dead activity.
			if (mIsDestroyed)
				return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d("PlayerActivityBase", "-------  onLoadFailed------");
					Toast.makeText(PlayerActivityBase.this,
							getString(R.string.cast_media_load_failed),
							Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onLoadSuccess() {
			Log.d("PlayerActivityBase", "--------- onLoadSuccess -----");
			if (mIsDestroyed) {
				return;
			}
			// The duration is read only while it is still 0, so a later load keeps the first known
			// duration.
			if (mFileDuration == 0 && mMediaPlayerWrapper != null) {
				mFileDuration = mMediaPlayerWrapper.getDuration();
				// View updates are posted to the UI thread because this callback may run on
				// another thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView totalTimeText = (TextView) findViewById(R.id.text_view_total_duration);
						if (totalTimeText != null) {
							totalTimeText.setText(Utils
									.convertTimeToText(mFileDuration));
						}
						if (mCastSeekBar != null) {
							mCastSeekBar.setMax(mFileDuration);
							long curPos = CastManager.getInstance()
									.getCurrentStreamPosition();
							mCastSeekBar.setProgress((int) curPos);
						}
					}
				});
			}
			// Any earlier timer is cancelled before it is replaced, so only the newest one stays
			// referenced.
			if (mCastTimer != null) {
				mCastTimer.cancel();
			}
			mCastTimer = new CastTimer(Long.MAX_VALUE, 1000);
		}

		@Override
		public void onIdle(final int idleReason) {
			if (mIsDestroyed)
				return;
			// A cancelled session is only logged. Only an interrupted or failed session tears down
			// the cast connection.
			if (idleReason == MediaStatus.IDLE_REASON_CANCELED) {
				Log.d("PlayerActivityBase", "-------  IDLE_REASON_CANCELED ------");
			} else if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d("PlayerActivityBase", "-------  IDLE_REASON_FINISHED ------");
						Toast.makeText(PlayerActivityBase.this,
								getString(R.string.cast_complete),
								Toast.LENGTH_LONG).show();
					}
				});

			} else if (idleReason == MediaStatus.IDLE_REASON_INTERRUPTED
					|| idleReason == MediaStatus.IDLE_REASON_ERROR) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (idleReason == MediaStatus.IDLE_REASON_INTERRUPTED) {
							Log.d("PlayerActivityBase", "-------  IDLE_REASON_INTERRUPTED ------");
							Toast.makeText(
									PlayerActivityBase.this,
									getString(R.string.cast_session_interrupted),
									Toast.LENGTH_LONG).show();
						} else if (idleReason == MediaStatus.IDLE_REASON_ERROR) {
							Log.d("PlayerActivityBase", "-------  IDLE_REASON_ERROR ------");
							Toast.makeText(PlayerActivityBase.this,
									getString(R.string.cast_session_error),
									Toast.LENGTH_LONG).show();
						}
						// Cleanup runs after the toast for both the interrupted and the error
						// case.
						cleanUpCastConnection();
					}
				});
			}
		}

		@Override
		public void onConnected() {
			// Casting starts only when the activity is alive, cast support is on, and the server
			// has a URL to serve.
			if (!mIsDestroyed) {
				if (mIsChromCastSupported) {
					String fileUrl = HTTPServer.getFileServeUrl();
					if (fileUrl != null) {
						hideVideoView();
						Log.d("PlayerActivityBase", "-------- File to be Cast: " + mFilePath);
						Log.d("PlayerActivityBase", "-------- fileUrl: " + fileUrl);
						HTTPServer.setFileNameAndPath(fileName, filePath);
						// Casting resumes from the local seek bar position, or from 0 when there
						// is no seek bar.
						if (mProgressSeek != null) {
							CastManager.getInstance().castVideo(mMediaFileHash,
									mVideoTitle, fileUrl, 1, 19, mCountryCode,
									mProgressSeek.getProgress());
						} else {
							CastManager.getInstance().castVideo(mMediaFileHash,
									mVideoTitle, fileUrl, 1, 19, mCountryCode,
									0L);
						}
					}
				}
			}
		}
	};

	private MediaRouteActionProvider mMediaRouteActionProvider = null;

	/**
	 * Drag moves a subtitle layer, a two-finger pinch resizes both subtitles, and a double tap
	 * opens the offset controls.
	 */
	View.OnTouchListener dragListener = new View.OnTouchListener() {
		private float oldDist = 1f;
		private int mode = NONE;
		private static final int NONE = 0;
		private static final int ZOOM = 1;
		private static final int MIN_FONT_SIZE = 14;
		private static final int MAX_FONT_SIZE = 50;
		// double tap code
		private static final long DOUBLE_PRESS_INTERVAL = 250; // in millisecond
		private long lastPressTime;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int topMarginSub1 = -1;
			int topMarginSub2 = -1;

			final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v
					.getLayoutParams();
			TextView text;
			if (v.getId() == R.id.subtitle1_layer
					|| v.getId() == R.id.subtitle2_layer) {

				v.setBackgroundResource(R.color.subselected);

				text = null;
				if (v.getId() == R.id.subtitle1_layer)
					text = mSubtitle1Txt;
				else if (v.getId() == R.id.subtitle2_layer)
					text = mSubtitle2Txt;

				// Every event is consumed (see the final return), so touches on a subtitle layer
				// never reach views underneath.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// The layer height is cached on the first touch and is used to keep the layer
					// inside the player.
					if (mSubHeight == 0)
						mSubHeight = v.getHeight();

					long pressTime = System.currentTimeMillis();

					// A second press within 250 ms counts as a double tap and switches into offset
					// editing.
					if (pressTime - lastPressTime <= DOUBLE_PRESS_INTERVAL) {
						mSubtitleUsageTxt.setText(R.string.subtitle_offset);
						editingSubs = true;
						if (v.getId() == R.id.subtitle1_layer)
							mSubtitle1OffsetLayer.setVisibility(View.VISIBLE);
						else if (v.getId() == R.id.subtitle2_layer)
							mSubtitle2OffsetLayer.setVisibility(View.VISIBLE);
					} else {
						editingSubs = false;
						mSubtitleUsageTxt.setVisibility(View.VISIBLE);
					}
					lastPressTime = pressTime;
					break;
				case MotionEvent.ACTION_UP:
					// After 250 ms the usage hint and highlight are cleared, but only if no double
					// tap turned on editing in the meantime.
					final Handler myHandler = new Handler() {

						public void handleMessage(Message m) {
							if (!editingSubs) {
								mSubtitleUsageTxt.setVisibility(View.GONE);
								v.setBackgroundResource(android.R.color.transparent);
								mSubtitleUsageTxt
										.setText(R.string.subtitle_usage);
								if (v.getId() == R.id.subtitle1_layer)
									mSubtitle1OffsetLayer
											.setVisibility(View.INVISIBLE);
								else if (v.getId() == R.id.subtitle2_layer)
									mSubtitle2OffsetLayer
											.setVisibility(View.INVISIBLE);
							}
						}
					};

					Message m = new Message();
					myHandler.sendMessageDelayed(m,
							DOUBLE_PRESS_INTERVAL);

					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					Log.d("PlayerActivityBase", "oldDist=" + oldDist);
					// Zoom starts only if the two fingers are more than 10px apart, which keeps
					// the later division by oldDist away from tiny values.
					if (oldDist > 10f) {
						mode = ZOOM;
						Log.d("PlayerActivityBase", "mode=ZOOM");
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:

					if (mode == ZOOM) {
						mSubHeight = v.getHeight();

						float newDist = spacing(event);
						// Below 100px of finger spacing the pinch is ignored.
						if (newDist > 100f) {
							float scale = newDist / oldDist;
							// Each move event changes the size by exactly 1 percent either way,
							// whatever the pinch distance. For example, 30px becomes 30.3px or
							// 29.7px.
							if (scale > 1) {
								scale = 1.01f;
							}
							if (scale < 1) {
								scale = 0.99f;
							}
							float currentSize = text.getTextSize() * scale;
							// Sizes stay between 14px and 50px. Once a bound is reached, only a
							// change back toward the range is applied.
							if ((currentSize < MAX_FONT_SIZE && currentSize > MIN_FONT_SIZE)
									|| (currentSize >= MAX_FONT_SIZE && scale < 1)
									|| (currentSize <= MIN_FONT_SIZE && scale > 1)) {
								// Both subtitle lines are set to the same size, whichever layer
								// was pinched.
								mSubtitle1Txt.setTextSize(
										TypedValue.COMPLEX_UNIT_PX,
										currentSize);
								mSubtitle2Txt.setTextSize(
										TypedValue.COMPLEX_UNIT_PX,
										currentSize);
								prefSubtitleSize = (int) text.getTextSize();
							}
						}

					} else {

						// Switch from bottom to top gravity when moving
						// vertically
						if (lp.gravity == (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL))
							lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

						// The layer is centred on the finger. For example, rawY 400 with a 60px
						// layer gives a margin of 370.
						int topMargin = (int) event.getRawY()
								- (v.getHeight() / 2);
						// The margin is kept between 0 and the player height minus the subtitle
						// height, so the layer stays inside the player.
						if (topMargin > 0
								&& topMargin < mPlayerHeight - mSubHeight) {
							lp.topMargin = topMargin;
							if (v.getId() == R.id.subtitle1_layer)
								topMarginSub1 = topMargin;
							else if (v.getId() == R.id.subtitle2_layer)
								topMarginSub2 = topMargin;
						} else if (topMargin < 1) {
							lp.topMargin = 0;
							if (v.getId() == R.id.subtitle1_layer)
								topMarginSub1 = 0;
							else if (v.getId() == R.id.subtitle2_layer)
								topMarginSub2 = 0;
						} else if (topMargin > (mPlayerHeight - mSubHeight)) {
							int maxSize = mPlayerHeight - mSubHeight;
							lp.topMargin = maxSize;
							if (v.getId() == R.id.subtitle1_layer)
								topMarginSub1 = maxSize;
							else if (v.getId() == R.id.subtitle2_layer)
								topMarginSub2 = maxSize;
						}

						// The position is saved as a fraction of the player height, so it still
						// fits if the height changes. For example, 370 / 1080 is about 0.34.
						if (v.getId() == R.id.subtitle1_layer) {
							prefSub1PercentHeight = (float) topMarginSub1
									/ (float) mPlayerHeight;
						} else if (v.getId() == R.id.subtitle2_layer) {
							prefSub2PercentHeight = (float) topMarginSub2
									/ (float) mPlayerHeight;
						}

						v.setLayoutParams(lp);
					}

					break;
				}

			}

			return true;
		}

	};

	private boolean mIsBackPressed = false;

	private int mCastSeekPos = -1;

	/**
	 * Hides both fling labels together.
	 */
	protected Runnable mFlingTask = new Runnable() {
		public void run() {
			mFlingLeftTxt.setVisibility(View.GONE);
			mFlingRightTxt.setVisibility(View.GONE);
		}
	};

	/**
	 * Hides the overlay controls. The ZappoTV button is touched only when the resource flag
	 * enables it, and the Dolby image only when Dolby is enabled.
	 */
	protected Runnable mOverlayTask = new Runnable() {

		@Override
		public void run() {
			Log.v("PlayerActivityBase", "Running mOverlayTask");
			mTopLayout.setVisibility(View.INVISIBLE);
			mDoneTouchArea.setVisibility(View.INVISIBLE);
			mControlsLayout.setVisibility(View.INVISIBLE);
			if (mSuperSharpLayer != null) {
				mSuperSharpLayer.setVisibility(View.INVISIBLE);
			}
			if(getResources().getBoolean(R.bool.zappo_tv)){ 
				if(zappoTVBtn != null)
					zappoTVBtn.setVisibility(View.INVISIBLE);
			}
			mDrataZaImg.setVisibility(View.INVISIBLE);
			if (dolbyEnabled) {
				mDolbyImg.setVisibility(View.INVISIBLE);
			}
			mResumingTxt.setVisibility(View.INVISIBLE);
			m3DBtn.setVisibility(View.INVISIBLE);
			mImdbBtn.setVisibility(View.INVISIBLE);
		}

	};
	protected Button m3DBtn;
	protected Button mImdbBtn;

}
