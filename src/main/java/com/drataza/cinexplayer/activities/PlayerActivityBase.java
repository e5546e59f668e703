package com.drataza.cinexplayer.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.dortelix.sdk.RendererRegistrationMethod;
import com.dortelix.sdk.ZappoTVButton;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.ZappoTVMediaItem;
import com.drataza.LVSurfaceView;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.MediaPlayerWrapper;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.adapter.ImageLoader;
import com.drataza.cinexplayer.adapter.SubtitleAdapter;
import com.drataza.cinexplayer.chromecast.CastManager;
import com.drataza.cinexplayer.chromecast.ICastCallbackListener;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.facebook.BaseRequestListener;
import com.drataza.cinexplayer.facebook.LoginButton;
import com.drataza.cinexplayer.facebook.SessionEvents;
import com.drataza.cinexplayer.facebook.SessionStore;
import com.drataza.cinexplayer.server.HTTPServer;
import com.drataza.cinexplayer.subtitles.Subtitle;
import com.drataza.cinexplayer.subtitles.SubtitleFile;
import com.drataza.cinexplayer.view.AutoRepeatButton;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaStatus;
import com.rosaloves.bitlyj.Bitly;
import com.rosaloves.bitlyj.BitlyException;
import com.rosaloves.bitlyj.Url;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing in this class assigns mMediaDuration, mStreamWidth, mStreamHeight or a non-null
 * mMediaPlayerWrapper, and createMediaPlayer and show3DDialog have empty bodies here. Until those
 * fields are set, duration checks see 0 and changeDisplayMode treats the stream size as unknown.
 * The activity is the click listener for the control buttons and the change listener for the
 * progress, volume, SuperSharp and cast seek bars, so onClick dispatches on view id and the
 * SeekBar callbacks dispatch on which bar they received.
 */
public abstract class PlayerActivityBase extends BaseBrowserActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * DISABLED hides both subtitle layers with GONE and makes the CC button open the subtitle
	 * picker. OFF keeps the layers INVISIBLE with empty text. ON shows layer 1, and shows layer 2
	 * only when the file lists more than one subtitle path. toggleSubtitleState flips between ON
	 * and OFF only.
	 */
	public enum SubtitleState {
		SUB_STATE_DISABLED, SUB_STATE_ON, SUB_STATE_OFF
	}

	/**
	 * changeDisplayMode sends FULLSCREEN_FIT to the wrapper as mode 0 and FULLSCREEN_CROPPED as
	 * mode 2; a null request toggles between the two.
	 */
	public enum VideoDisplay {
		FULLSCREEN_FIT, FULLSCREEN_CROPPED
	}

	// volume stream type
	private final int VOLUME_TYPE = AudioManager.STREAM_MUSIC;

	/**
	 * Updated only after the wrapper has been given a new mode, so the next toggle starts from the
	 * mode last sent.
	 */
	private VideoDisplay mDisplayMode = VideoDisplay.FULLSCREEN_FIT;
	private SubtitleState mSubtitleState = SubtitleState.SUB_STATE_OFF;
	/**
	 * Mode 0 shows the off state, mode 1 the HD label and mode 2 the SD/HD label.
	 * toggleSuperSharpMode swaps only 1 and 2, and toggleSuperSharpOnOff turns a stored 0 back
	 * into 1 before switching on.
	 */
	protected int superSharpMode = 1;

	/**
	 * Becomes true only after ZappoTVController.initialize succeeds in onCreate; onDestroy closes
	 * the controller only in that case.
	 */
	private boolean zappoTV = false;
	/**
	 * Set when onCreate starts the HTTP server for the renderer. While it is true, onPause leaves
	 * the server running and onDestroy stops it instead.
	 */
	private boolean httpZappo = false;
	/**
	 * The first onResume after onCreate leaves the loading bar as the layout set it. Every later
	 * onResume hides it, undoing the VISIBLE that onPause sets when not sharing.
	 */
	private boolean mIsResumeAfterCreate = true;

	// Updates the battery text and the width of the battery meter.
	private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int level = intent.getIntExtra("level", 0);
				mBatteryTxt.setText(level + "%");
				final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBatteryMeterView
						.getLayoutParams();
				// The full meter is 15 dp converted to pixels. At density 2 that is 30 px, so
				// level 50 gives 0.5 * 30 = 15 px, and any level above 97 is drawn at the full 30
				// px.
				float temp = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
								.getDisplayMetrics());
				float newLen = level / 100.0F * temp;
				if (level > 97)
					newLen = temp;
				lp.width = (int) newLen;
				mBatteryMeterView.setLayoutParams(lp);
				Log.d("PlayerActivityBase", "Need to set width to: " + (int) newLen);
				Log.d("PlayerActivityBase", "Battery Changed: " + level + "%");
			}
		}
	};
	/**
	 * Set by onPause when not sharing. The following onStart then stores this file as the one to
	 * return to and finishes instead of creating a player. The settings and IMDb results clear it
	 * because playback resumes in place there.
	 */
	protected boolean showSplash = false;
	/**
	 * Records whether the progress bar drag paused playback, so onStopTrackingTouch restarts
	 * playback only in that case.
	 */
	private boolean wasPlayingBeforeSeek = false;
	/**
	 * Set when the share dialog, IMDb popup or subtitle picker paused playback, or when a share is
	 * being restored after recreation. resumeFromDialog restarts playback once and clears it.
	 */
	protected boolean wasPlayingBeforeDialog = false;
	/**
	 * Cleared when onResume consumes prefResumeInstant, and set again when the settings or IMDb
	 * screen returns.
	 */
	protected boolean autoPlay = true;

	/**
	 * Set before leaving for the settings screen or the external IMDb page, and cleared when their
	 * results arrive.
	 */
	protected boolean pickingSettings = false;
	/**
	 * While true, onPause keeps the loading bar hidden and skips muting, pausing, saving and
	 * receiver cleanup. It is set through setPickingShare and cleared by the result for request
	 * code 11.
	 */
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
	/**
	 * Height in pixels of a touched subtitle layer, measured on the first touch and again on every
	 * zoom move. Dragging keeps the layer's top margin between 0 and mPlayerHeight minus this
	 * height.
	 */
	private int mSubHeight;

	/**
	 * Posts mFlingTask one second after a swipe so that the +/- swipe label disappears.
	 */
	private final Handler mFlingHandler = new Handler();
	/**
	 * Reused by updateTimeEnds to compute the clock time at which playback will end.
	 */
	private final Calendar mTimeEnd = Calendar.getInstance();

	/**
	 * Set by initialiseAudioFX when AudioEffect.queryEffects lists an effect whose type UUID
	 * matches the resource value. They decide whether the matching effect may be enabled.
	 */
	protected boolean eqEffectSupported = false;
	protected boolean viEffectSupported = false;
	protected boolean bbEffectSupported = false;

	/**
	 * Each SubtitlePoster reposts itself on its own Handler. Calling removeCallbacks on that
	 * Handler therefore stops one subtitle track without touching the other.
	 */
	protected Handler sub1Handler = new Handler();
	protected Handler sub2Handler = new Handler();

	/**
	 * Turned on by a double press on a subtitle layer. While true, the delayed ACTION_UP handler
	 * leaves the offset controls visible, and the next confirmed single tap on the video closes
	 * the editing UI instead of toggling the overlay.
	 */
	private boolean editingSubs = false;

	/**
	 * Media in the current file's folder, taken from the data adapter and sorted by
	 * drawPrevNextButtons. It stays empty when the file has no folder or was not found in the
	 * database.
	 */
	private ArrayList<MediaFile> mOtherFilesInFolder = new ArrayList<MediaFile>();
	/**
	 * Index of the current file in the sorted mOtherFilesInFolder; playNextFile, playPreviousFile
	 * and the end-of-file playlist logic step from it.
	 */
	private int orderInFolder = 0;
	/**
	 * Overwritten from the Intent's boolean extra "resume" whenever extras exist.
	 * Bundle.getBoolean returns false for a missing key, so an Intent that has extras but no
	 * "resume" turns resume points off.
	 */
	protected boolean useResumePoints = true;

	private ZappoTVButton zappoTVBtn;

	/**
	 * Read from the "locked" extra and passed on to the AC3Detector started by playRequestedUri.
	 */
	public boolean browserLocked = false;

	/**
	 * Comes from the "ac3_detected" extra. dolbyEnabled becomes true only when AC3 was detected
	 * and the dolby_enabled resource is set, and only then do the overlay methods show or hide the
	 * Dolby image.
	 */
	private boolean AC3Detected = false;
	private boolean dolbyEnabled = false;
	private final boolean enable3D = false;

	// / Below are chromecast related
	protected CastDevice mSelectedDevice = null;
	/**
	 * True between onRouteSelected and onRouteUnselected. While it is true and no cast is
	 * connected, the back key opens the route dialog instead of closing the player.
	 */
	private boolean mIsRouteSelected = false;
	protected String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	protected String mFilePath = null;
	protected String mVideoTitle = null;

	private ImageView mCastImageViewIcon = null;
	private SeekBar mCastSeekBar = null;

	/**
	 * Set in onDestroy. The cast callbacks, route callbacks and CastTimer check it, so events that
	 * arrive after destruction do nothing.
	 */
	private boolean mIsDestroyed = false;
	/**
	 * Duration in milliseconds for the cast controls, probed with a temporary MediaPlayer in
	 * initCastDevice. If the probe left it at 0, onLoadSuccess takes it from the wrapper.
	 */
	private int mFileDuration = 0;
	private String mMediaFileHash = null;
	/**
	 * Country of the current locale, or null when the locale is missing or its country is blank;
	 * passed to every castVideo call.
	 */
	private String mCountryCode = null;
	/**
	 * True only when the activity is not a CinexPlayerActivity, the path ends in .mp4 and the
	 * use_chrome_cast resource is set. Any exception in initCastDevice resets it to false.
	 */
	private boolean mIsChromCastSupported = false;
	private MediaRouter.RouteInfo mRouteInfo = null;
	/**
	 * True while hideVideoView has replaced the video with the cast panel. Swipes and single taps
	 * on the video are ignored then, and the back key opens the route dialog.
	 */
	private boolean mIsCastConnected = false;

	/**
	 * Polls the cast position once per second. It is replaced on each route selection and each
	 * load success, and cancelled on cleanup or when the cast state is no longer 21.
	 */
	private CastTimer mCastTimer = null;

	/**
	 * Receives CastManager events for the session set up in onRouteSelected. UI work is wrapped in
	 * runOnUiThread so the callbacks may be delivered on any thread, and the callbacks that act
	 * return early once the activity is destroyed.
	 */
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
			// Fills in the duration only when the probe in initCastDevice failed. For example,
			// when MediaPlayer.create returned null the value is still 0 here, and the wrapper's
			// duration then sets the total label and the cast seek bar's maximum.
			if (mFileDuration == 0 && mMediaPlayerWrapper != null) {
				mFileDuration = mMediaPlayerWrapper.getDuration();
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
			if (mCastTimer != null) {
				mCastTimer.cancel();
			}
			// A new timer with Long.MAX_VALUE duration and a 1000 ms interval ticks once per
			// second until cancelled, so each successful load restarts position polling.
			mCastTimer = new CastTimer(Long.MAX_VALUE, 1000);
		}

		@Override
		public void onIdle(final int idleReason) {
			if (mIsDestroyed)
				return;
			// A cancelled session is only logged, and a finished one only shows a toast.
			// Interrupted and error states also tear down the cast session and bring back the
			// video views.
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
						cleanUpCastConnection();
					}
				});
			}
		}

		@Override
		public void onConnected() {
			if (!mIsDestroyed) {
				// Casting starts here only when the HTTP server reports a URL to serve. The start
				// position is the local progress bar's value, so the cast continues where local
				// playback stood, or starts from 0 when there is no progress bar.
				if (mIsChromCastSupported) {
					String fileUrl = HTTPServer.getFileServeUrl();
					if (fileUrl != null) {
						hideVideoView();
						Log.d("PlayerActivityBase", "-------- File to be Cast: " + mFilePath);
						Log.d("PlayerActivityBase", "-------- fileUrl: " + fileUrl);
						// The server is pointed at this file before castVideo hands its URL to the
						// receiver.
						HTTPServer.setFileNameAndPath(fileName, filePath);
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
	 * Touch handler shared by both subtitle layers. A single press shows the usage hint, and a
	 * second press within DOUBLE_PRESS_INTERVAL opens that layer's offset controls. Two fingers
	 * resize both subtitle texts. A one-finger move drags the touched layer vertically and saves
	 * its position as a fraction of the player height.
	 */
	View.OnTouchListener dragListener = new View.OnTouchListener() {
		private float oldDist = 1f;
		// ZOOM while two pointers are down and were more than 10 px apart when the second one
		// landed; NONE otherwise, which makes moves drag the layer.
		private int mode = NONE;
		private static final int NONE = 0;
		private static final int ZOOM = 1;
		private static final int MIN_FONT_SIZE = 14;
		private static final int MAX_FONT_SIZE = 50;
		// double tap code
		private static final long DOUBLE_PRESS_INTERVAL = 250; // in millisecond
		// Time of the previous ACTION_DOWN on either layer, shared by both because one listener
		// instance serves them.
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

				// The touched layer is highlighted at once; the delayed handler or a later single
				// tap clears the highlight.
				v.setBackgroundResource(R.color.subselected);

				text = null;
				if (v.getId() == R.id.subtitle1_layer)
					text = mSubtitle1Txt;
				else if (v.getId() == R.id.subtitle2_layer)
					text = mSubtitle2Txt;

				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Measured once here, and again by zoom moves, because the drag limits need
					// the layer's height before any move.
					if (mSubHeight == 0)
						mSubHeight = v.getHeight();

					long pressTime = System.currentTimeMillis();

					// Two presses within 250 ms count as a double press; for example, presses at
					// t=1000 and t=1200 switch the touched layer to offset editing.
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
					// Hides the hint and offset controls DOUBLE_PRESS_INTERVAL after release,
					// unless a second press in that window has set editingSubs. That check is what
					// keeps the offset controls open after a double press.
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
					// Zoom starts only when the first two pointers are more than 10 px apart, so a
					// near-zero starting distance never becomes the divisor below.
					oldDist = spacing(event);
					Log.d("PlayerActivityBase", "oldDist=" + oldDist);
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

						// Each move changes the size by exactly 1 percent in the direction of the
						// pinch, and only while the fingers are more than 100 px apart; for
						// example, 30 px text with the fingers spreading becomes 30.3 px. The
						// range test still lets a size at or above 50 px shrink and a size at or
						// below 14 px grow.
						float newDist = spacing(event);
						if (newDist > 100f) {
							float scale = newDist / oldDist;
							if (scale > 1) {
								scale = 1.01f;
							}
							if (scale < 1) {
								scale = 0.99f;
							}
							float currentSize = text.getTextSize() * scale;
							if ((currentSize < MAX_FONT_SIZE && currentSize > MIN_FONT_SIZE)
									|| (currentSize >= MAX_FONT_SIZE && scale < 1)
									|| (currentSize <= MIN_FONT_SIZE && scale > 1)) {
								// Both subtitle lines get the same size, whichever layer was
								// pinched.
								mSubtitle1Txt.setTextSize(
										TypedValue.COMPLEX_UNIT_PX,
										currentSize);
								mSubtitle2Txt.setTextSize(
										TypedValue.COMPLEX_UNIT_PX,
										currentSize);
								// Stored in scaled pixels so onResume can reapply it with
								// setTextSize's default unit; for example, 30.3 px at
								// scaledDensity 2 is saved as 15.
								prefSubtitleSize = (int) (text.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
							}
						}

					} else {

						// Switch from bottom to top gravity when moving
						// vertically
						if (lp.gravity == (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL))
							lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

						// Centres the layer on the finger. Raw Y 400 with a 60 px layer gives top
						// margin 370; in a 720 px player that is inside the allowed range of 1 to
						// 659, and it is saved as 370 / 720, about 0.51.
						int topMargin = (int) event.getRawY()
								- (v.getHeight() / 2);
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

						if (v.getId() == R.id.subtitle1_layer) {
							// setupSubtitleDrag and placeSubtitle reapply this saved fraction
							// after a rotation or on the next start.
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

			// Returning true consumes ACTION_DOWN, which Android requires before the following
			// move and up events reach this listener.
			return true;
		}

	};

	private boolean mIsBackPressed = false;

	private int mCastSeekPos = -1;

	/**
	 * Hides both swipe labels; flingLeft and flingRight post it one second after each swipe.
	 */
	protected Runnable mFlingTask = new Runnable() {
		public void run() {
			mFlingLeftTxt.setVisibility(View.GONE);
			mFlingRightTxt.setVisibility(View.GONE);
		}
	};

	/**
	 * Hides the overlay controls. resetOverlayTask schedules it overlay_delay milliseconds after
	 * the last interaction, and seeking, the IMDb popup and hiding by tap remove it.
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

	protected Uri mMediaUri;
	protected Uri mContentUri;

	protected String alias;

	protected View mPlayerLayout;
	protected ProgressBar mLoadingBar;
	private TextView mTimeNowTxt;
	private TextView mTimeEndTxt;
	protected TextView mMediaTitleTxt;
	protected TextView mMediaElapsedTxt;
	protected TextView mMediaTimeLeftTxt;

	private ImageButton mRwdBtn;
	private ImageButton mFrwdBtn;
	private ImageButton mFfwdBtn;
	private ImageButton mFwdBtn;
	protected ImageButton mExpandBtn;
	protected ImageButton mShareBtn;
	protected ImageButton mPlayPauseBtn;
	private Button mDoneBtn;

	protected ImageButton mCCBtn;
	protected ImageButton mCCMenuBtn;
	protected ImageButton mAudioBtn;

	private SeekBar mVolumeSeek;
	private AudioManager mAudioManager;

	private GestureDetector mGestureDetector;
	protected View.OnTouchListener mGestureListener;

	private LinearLayout mSuperSharpLeft;
	private LinearLayout mSuperSharpRight;

	private TextView mSuperSharpTxt;
	private TextView mSuperSharpHDSD;
	private SeekBar mSuperSharpSeek;

	protected FrameLayout mSubtitleFrame;

	protected RelativeLayout mSubtitle1Layer;
	protected TextView mSub1OffsetTxt;
	protected RelativeLayout mSubtitle2Layer;
	protected TextView mSub2OffsetTxt;

	protected AutoRepeatButton mSub1OffsetUpBtn;
	protected AutoRepeatButton mSub1OffsetDownBtn;
	protected Button mSub1OffsetClearBtn;

	protected AutoRepeatButton mSub2OffsetUpBtn;
	protected AutoRepeatButton mSub2OffsetDownBtn;
	protected Button mSub2OffsetClearBtn;

	private SubtitleAdapter subAdapter;
	private ImageView mSuperSharpImg;
	private TextView mSuperSharpTitle;

	private Animation mFadeInAnim;
	private Animation mFadeOutAnim;
	private Animation mControlsOutAnim;
	private Animation mControlsInAnim;

	/**
	 * Type 1 is always held in landscape and opens IMDb through an external ACTION_VIEW activity.
	 * Larger types may follow screenager mode and use the in-app IMDb popup.
	 */
	private int DEVICE_TYPE = 0;

	protected Format mFormatter;

	protected Handler mOverlayHandler;

	/**
	 * Value 1 selects video_view_layout or native_layout according to the use_video_view resource.
	 * Any other value, including a missing extra read as 0, selects cinex_layout.
	 */
	protected int playerType;

	protected static final String TAG = "PlayerActivityBase";
	protected Calendar mTimeNow;
	protected Point mImdbPt;

	/**
	 * Null while no ScreenReceiver is registered; onPause unregisters and clears it so that
	 * onResume registers a fresh one.
	 */
	private BroadcastReceiver mScreenOnOffReceiver;
	/**
	 * Boxed so that changeDisplayMode can tell the screen has not been measured yet (null).
	 */
	private Integer mScreenHeight;
	private Integer mScreenWidth;
	protected MediaRouter mRouter;
	protected MediaRouteSelector mSelector;
	protected MediaRouteCastCallback mCallback;

	//AudioFX
	protected Equalizer mEQEffect;
	protected BassBoost mBBEffect;
	protected Virtualizer mVIEffect;

/**
 * Static so the share screenshot outlives the activity instance. It is recycled and cleared in
 * onPause and when the share dialog is sent or cancelled.
 */
protected static Bitmap screenShotBitmap;

/**
 * Subtitle offsets in whole seconds. The posters receive them as milliseconds (offset * 1000),
 * onPause stores them on the subtitle MediaFile records, and setSubtitles reloads them from there.
 */
private int mSub1Offset;
private int mSub2Offset;
/**
 * Media duration in milliseconds, read by the progress timer, the end-of-file checks, the time
 * labels and onPause.
 */
protected int mMediaDuration;

protected ImageView mScreenShotImg;
protected SurfaceHolder mDisplaySurfaceHolder;
protected LVSurfaceView mLVSurface;
private SubtitleFile mSubtitleFile1;
private SubtitleFile mSubtitleFile2;
protected SubtitlePoster mSubtitle1Poster;
protected SubtitlePoster mSubtitle2Poster;

	/**
	 * The one running progress timer. setProgressUpdate cancels it before creating a new one, so
	 * two timers never update the bar at the same time.
	 */
	protected ProgressUpdateCDT			mProgressUpdateCDT;

	/**
	 * Null or 0 makes changeDisplayMode fall back to FULLSCREEN_FIT; these values are also
	 * reported with the SuperSharp-on analytics event.
	 */
	protected Integer					mStreamHeight;
	protected Integer					mStreamWidth;

	/**
	 * Sorted subtitle list shown in the picker, rebuilt by populateSubs.
	 */
	private ArrayList<MediaFile>		mSubtitleFiles;

    /* View specific */
    protected Button mImdbBackBtn, mImdbForwardBtn, mImdbRefreshBtn;
    private Button mFacebookShareBtn;
    protected ImageView mProfilePic;
    private ProgressBar mShareLoading;
    protected ProgressBar mIMDBPopupProgress;
    protected Dialog shareDialog;

    // Fb components
    private AsyncFacebookRunner mAsyncRunner;
    /**
     * Created together with the share dialog. onActivityResult creates one if a result arrives
     * before any share dialog existed, so authorizeCallback always has an object to run on.
     */
    private Facebook mFacebook;

    /**
     * Last URL the IMDb popup began loading; the refresh button reloads it.
     */
    protected String mImdbCurrentUrl;
    /**
     * Starts as the share_msg resource with "ZZZ" replaced by the file name, then holds the
     * comment text the user sends. SampleRequestListener posts it as the feed message.
     */
    private String shareMsg;

	protected int mHolderWidth, mHolderHeight;
	protected Dialog threeDDialog;

	/**
	 * Order matters here. Preferences load before the orientation choice (which reads
	 * prefScreenagerMode) and before the SuperSharp bar is set. The Intent extras are read before
	 * setContentView because playerType picks the layout, and views are found before listeners are
	 * attached. Screen and player height are computed before setupSubtitleDrag positions the
	 * subtitle layers, and initCastDevice runs last because it needs mMediaFile and mFilePath.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("PlayerActivityBase", "onCreate");
		super.onCreate(savedInstanceState);

		if(getResources().getConfiguration().locale != null)
    		mCountryCode = getResources().getConfiguration().locale.getCountry();
    	// A blank country becomes null, so the cast calls receive null rather than an empty code.
    	if(mCountryCode!=null && mCountryCode.trim().length()==0)
    		mCountryCode = null;
    	if(mCountryCode!=null)
    		Log.d("PlayerActivityBase", "------------ Country Code: " + mCountryCode);
		
		// Keeps the display on for the whole player session; onDestroy clears the flag.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Formats the current time and the expected end time shown by the start and end time
		// labels, using the date_format resource pattern.
		mFormatter = new SimpleDateFormat(getResources().getString(
				R.string.date_format));

		loadPreferences();

		getMeVuId();
		
		// device type: 3 = extra large screen, 2 = large screen, 1 = other
		Configuration config = getResources().getConfiguration();
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
        	DEVICE_TYPE = 3;
        } else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
        	DEVICE_TYPE = 2;
        } else {
        	DEVICE_TYPE = 1;
        }
		
        // Ordinary screens are always forced to landscape. Larger screens are too, unless
        // screenager mode is enabled both in resources and in preferences, in which case
        // orientation is left to the system. Below the min_sensor_api_level API the plain
        // landscape constant is used; at or above it, the sensor-driven one.
        if(DEVICE_TYPE == 1) {
        	if(Build.VERSION.SDK_INT < getResources().getInteger(R.integer.min_sensor_api_level))
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else
        	if(!getResources().getBoolean(R.bool.screenager_mode) || !prefScreenagerMode) {
		    	if(Build.VERSION.SDK_INT < getResources().getInteger(R.integer.min_sensor_api_level))
		        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		        else
		        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		
		// With no extras, file path, name and flags keep their earlier values and mMediaUri stays
		// null.
		if (getIntent().getExtras() != null) {
			filePath = getIntent().getExtras().getString(
					"file_path");
			fileName = getIntent().getExtras()
					.getString("file_name");
			
			alias = getIntent().getExtras()
					.getString("alias");

			playerType = getIntent().getExtras().getInt(
					"player_type");
			
			useResumePoints = getIntent().getExtras().getBoolean(
					"resume");
			
			browserLocked = getIntent().getExtras().getBoolean(
					"locked");
			
			AC3Detected = getIntent().getExtras().getBoolean(
					"ac3_detected", false);

			if (getIntent().getExtras().getString("uri") != null)
				mContentUri = Uri.parse(getIntent().getExtras().getString(
						"uri"));

			// Path and name are concatenated as they are, so "/sdcard/Movies/" and "a.mp4" give
			// "/sdcard/Movies/a.mp4". The path extra is therefore expected to end with a
			// separator.
			mMediaUri = Uri.parse(filePath + fileName);
			mFilePath = filePath + fileName;
			Log.v("PlayerActivityBase", "Got file path: " + filePath);
			Log.v("PlayerActivityBase", "Got file name: " + fileName);
		}

		MediaFile mf = new MediaFile();
		mf.setFileName(fileName);

		if (playerType == 1) {
			if (getResources().getBoolean(R.bool.use_video_view))
				setContentView(R.layout.video_view_layout);
			else
				setContentView(R.layout.native_layout);
		} else
			setContentView(R.layout.cinex_layout);

		// Taps, double taps and flings go through MyGestureDetector; mGestureListener is the
		// adapter attached to views such as the cast thumbnail.
		mGestureDetector = new GestureDetector(new MyGestureDetector());
		mGestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		};

        // Timed analytics event; onPause ends it.
        FlurryAgent.logEvent("Time in player screen",true);

        mTopLayout = (RelativeLayout) findViewById(R.id.top);

		mControlsLayout = (LinearLayout) findViewById(R.id.controls_bar);
		mSuperSharpLayer = (LinearLayout) findViewById(R.id.supersharp_layer);
		
		// With SuperSharp disabled, the layer is hidden and the field set to null, and every later
		// use of the field checks for null.
		if(!getResources().getBoolean(R.bool.supersharp_enabled)) {
			mSuperSharpLayer.setVisibility(View.GONE);
			mSuperSharpLayer = null;
		}

		mLoadingBar = (ProgressBar) findViewById(R.id.loading);

		mDoneBtn = (Button) findViewById(R.id.done_btn);

		mTimeNowTxt = (TextView) findViewById(R.id.time_start);
		mTimeEndTxt = (TextView) findViewById(R.id.time_end);
		mResumingTxt = (TextView) findViewById(R.id.resuming);

		mMediaTitleTxt = (TextView) findViewById(R.id.media_title);
		mMediaElapsedTxt = (TextView) findViewById(R.id.media_elapsed);
		
		mBatteryTxt = (TextView) findViewById(R.id.battery);
		
		mBatteryMeterView = findViewById(R.id.battery_meter);

		mProgressSeek = (SeekBar) findViewById(R.id.seek);
		mMediaTimeLeftTxt = (TextView) findViewById(R.id.media_time_left);

		mShareBtn = (ImageButton) findViewById(R.id.share_button);
		mExpandBtn = (ImageButton) findViewById(R.id.expand_button);
		mFrwdBtn = (ImageButton) findViewById(R.id.frwd_button);
		mFfwdBtn = (ImageButton) findViewById(R.id.ffwd_button);
		mRwdBtn = (ImageButton) findViewById(R.id.rwd_button);
		mFwdBtn = (ImageButton) findViewById(R.id.fwd_button);
		mPlayPauseBtn = (ImageButton) findViewById(R.id.play_pause_button);
		mCCBtn = (ImageButton) findViewById(R.id.cc_button);
		mCCMenuBtn = (ImageButton) findViewById(R.id.cc_menu_button);
		mAudioBtn = (ImageButton) findViewById(R.id.fx_button);

		mVolumeSeek = (SeekBar) findViewById(R.id.volume);

		mDrataZaImg = (ImageView) findViewById(R.id.by_drataza);
		mDolbyImg = (ImageView) findViewById(R.id.dolby);

		mFlingRightTxt = (TextView) findViewById(R.id.fling_right);
		mFlingLeftTxt = (TextView) findViewById(R.id.fling_left);

		m3DBtn = (Button) findViewById(R.id.three_d_btn);
		mImdbBtn = (Button) findViewById(R.id.imdb_btn);

		mDoneTouchArea = findViewById(R.id.done_touch_area);

		mSuperSharpLeft = (LinearLayout) findViewById(R.id.supersharp_left);
		mSuperSharpRight = (LinearLayout) findViewById(R.id.supersharp_right);

		mSuperSharpTxt = (TextView) findViewById(R.id.supersharp);
		mSuperSharpHDSD = (TextView) findViewById(R.id.supersharp_sd_hd);

		mSuperSharpSeek = (SeekBar) findViewById(R.id.supersharp_seek);
		
		mSuperSharpImg = (ImageView) findViewById(R.id.supersharp_image); 
		mSuperSharpTitle = (TextView) findViewById(R.id.supersharp_title);

		// The label shows the swipe time in whole seconds by integer division: 10000 ms gives "+10
		// " followed by the swipe string, and 10500 ms also gives 10.
		mFlingRightTxt.setText("+" + getResources().getInteger(R.integer.seek_swipe_time) / 1000
				+ " " + getResources().getText(R.string.swipe));
		mFlingLeftTxt.setText("-" + getResources().getInteger(R.integer.seek_swipe_time) / 1000
				+ " " + getResources().getText(R.string.swipe));

		mSubtitleFrame = (FrameLayout) findViewById(R.id.subtitle_frame);
		mSubtitleUsageTxt = (TextView) findViewById(R.id.subtitle_usage);

		mSubtitle1Layer = (RelativeLayout) findViewById(R.id.subtitle1_layer);
		mSubtitle1OffsetLayer = (LinearLayout) findViewById(R.id.subtitle1_offset_layer);
		mSubtitle1Txt = (TextView) findViewById(R.id.subtitle1);
		mSub1OffsetTxt = (TextView) findViewById(R.id.sub1_offset);

		mSubtitle2Layer = (RelativeLayout) findViewById(R.id.subtitle2_layer);
		mSubtitle2OffsetLayer = (LinearLayout) findViewById(R.id.subtitle2_offset_layer);
		mSubtitle2Txt = (TextView) findViewById(R.id.subtitle2);
		mSub2OffsetTxt = (TextView) findViewById(R.id.sub2_offset);

		mSub1OffsetUpBtn = (AutoRepeatButton) findViewById(R.id.sub1_offset_up);
		mSub1OffsetDownBtn = (AutoRepeatButton) findViewById(R.id.sub1_offset_down);
		mSub1OffsetClearBtn = (Button) findViewById(R.id.sub1_offset_reset);

		mSub2OffsetUpBtn = (AutoRepeatButton) findViewById(R.id.sub2_offset_up);
		mSub2OffsetDownBtn = (AutoRepeatButton) findViewById(R.id.sub2_offset_down);
		mSub2OffsetClearBtn = (Button) findViewById(R.id.sub2_offset_reset);

		mPlayerLayout = findViewById(R.id.player_layout);
		mBrowserLayout = findViewById(R.id.browser_layout);

		zappoTVBtn = (ZappoTVButton) findViewById(R.id.zappoTVButton);
		if(!getResources().getBoolean(R.bool.zappo_tv))
			zappoTVBtn.setVisibility(View.GONE);

		mFadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mFadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		mControlsOutAnim = AnimationUtils.loadAnimation(this, R.anim.controls_out);
		mControlsInAnim = AnimationUtils.loadAnimation(this, R.anim.controls_in);

		// Fill-after keeps the faded state once each fade animation ends.
		mFadeInAnim.setFillAfter(true);
		mFadeOutAnim.setFillAfter(true);

		// The 3D button reacts on ACTION_DOWN rather than on click: it glows, restarts the overlay
		// timer and calls show3DDialog. Returning false lets normal touch handling continue.
		m3DBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					m3DBtn.setShadowLayer(4, 0, 0, Color.WHITE);
					resetOverlayTask();
					show3DDialog();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					m3DBtn.setShadowLayer(0, 0, 0, Color.WHITE);
				}

				return false;
			}
		});

		mSuperSharpHDSD.setOnClickListener(this);
		mSuperSharpLeft.setOnClickListener(this);
		mDoneTouchArea.setOnClickListener(this);
		mImdbBtn.setOnClickListener(this);
		mDoneBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		mFrwdBtn.setOnClickListener(this);
		mFfwdBtn.setOnClickListener(this);
		mRwdBtn.setOnClickListener(this);
		mFwdBtn.setOnClickListener(this);
		mExpandBtn.setOnClickListener(this);
		mPlayPauseBtn.setOnClickListener(this);
		mCCBtn.setOnClickListener(this);
		mAudioBtn.setOnClickListener(this);
		mCCMenuBtn.setOnClickListener(this);
		mSub1OffsetUpBtn.setOnClickListener(this);
		mSub1OffsetDownBtn.setOnClickListener(this);
		mSub1OffsetClearBtn.setOnClickListener(this);
		mSub2OffsetUpBtn.setOnClickListener(this);
		mSub2OffsetDownBtn.setOnClickListener(this);
		mSub2OffsetClearBtn.setOnClickListener(this);

		// The progress bar starts disabled and empty, with this activity as its listener.
		mProgressSeek.setEnabled(false);
		mProgressSeek.setOnSeekBarChangeListener(this);
		mProgressSeek.setProgress(0);
		mProgressSeek.setSecondaryProgress(0);

		mVolumeSeek.setOnSeekBarChangeListener(this);
		
		mSuperSharpSeek.setOnSeekBarChangeListener(this);
		mSuperSharpSeek.setProgress(prefSuperSharpLevel);

		// The volume bar uses the music stream's own index range, so one bar step is one volume
		// step; for example, a stream maximum of 15 gives 16 bar positions.
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mVolumeSeek.setMax(mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mVolumeSeek.setProgress(mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));

		Log.v("PlayerActivityBase", "Initialising volume to: + "
				+ mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The file is looked up in the database before its neighbours are collected, so a file not
		// yet stored has an empty neighbour list and disabled next and previous buttons. A missing
		// record is created from the full path and stored, except for content URIs and when the
		// store_media_file extra is true.
		mMediaFile = getDataAdapter().get(fileName, filePath);
		
		populateOtherFilesInFolder();
		drawPrevNextButtons();

		if (mMediaFile == null) {
			mMediaFile = new MediaFile(filePath + fileName, this);
			mMediaFile.setAlias(alias);
			if (mContentUri == null) {

				boolean playStreamUrl = getIntent().getBooleanExtra(
						"store_media_file", false);
				
				if (!playStreamUrl)
					getDataAdapter().insert(mMediaFile);
			}
		}
		
		
		
		// When audio effects are disabled by resource or by API level, the button is hidden. A
		// stored preference that is still on is switched off before initialiseAudioFX runs, so its
		// final toggleAudioFX leaves every created effect disabled, and the off value is then
		// written back.
		if (!getResources().getBoolean(R.bool.enable_audio_fx) || Build.VERSION.SDK_INT < getResources().getInteger(R.integer.min_audio_api_level)) {
			mAudioBtn.setVisibility(View.GONE);
			try {
				Log.d("PlayerActivityBase", "----- PreAudioFx:" + prefAudioFX);
				if (prefAudioFX) {
					prefAudioFX = false;
					initialiseAudioFX();
					if(prefs!=null)
						prefs.edit().putBoolean("audio_fx", false).commit();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		subAdapter = new SubtitleAdapter(this);

		mOverlayHandler = new Handler();

		// A share that was open when the activity went away is reopened. If playback was running
		// at that point, wasPlayingBeforeDialog makes closing the dialog resume it.
		if (prefResumeShare) {
			if(prefWasPlayingBeforeShare) {
				prefWasPlayingBeforeShare = false;
				wasPlayingBeforeDialog = true;
				savePreferences();
			}
			showShareDialog();
		}
		
		m3DBtn.setVisibility(View.GONE);
		
		// The IMDb button needs the popup enabled, an IMDb id and landscape orientation; showing
		// the controls checks the same rule again.
		if(!getResources().getBoolean(R.bool.enable_imdb_popup) || !mMediaFile.hasImdbId() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mImdbBtn.setVisibility(View.GONE);
		}
		
		// Must run before setupSubtitleDrag, which turns stored fractions into margins using
		// mPlayerHeight.
		calculateScreenAndPlayerHeight();

		setupSubtitleDrag();
		
		// In portrait, the browser panel is loaded next to a player that gets half the screen
		// height; in landscape it is hidden.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			loadBrowser();		
		} else {
			if(mBrowserLayout!=null)
				mBrowserLayout.setVisibility(View.GONE);
		}
		
		// An AC3 track can trigger a notice popup, and it enables the Dolby image when the
		// dolby_enabled resource is set.
		if(AC3Detected) {
			if(getResources().getBoolean(R.bool.ac3_popup))
				showAC3NotAvailablePopup();
			
			if(getResources().getBoolean(R.bool.dolby_enabled)) {
				dolbyEnabled = true;
			}
		}
		
		// For a local file, the renderer receives it over HTTP from this device, so the server is
		// started if needed and httpZappo records that this activity owns it. A streaming file
		// passes its own URL instead. An InvalidKeyException from initialize leaves zappoTV false.
		if(getResources().getBoolean(R.bool.zappo_tv) && zappoTVBtn!=null) {
			try {
				ZappoTVController.initialize(this,
						getString(R.string.zappo_tv_dev_key),
						base64EncodedPublicKey, RendererRegistrationMethod.FREE);
				zappoTV = true;
				Log.i("PlayerActivityBase", "Initialised ZappoTV");

				if(!httpServerRunning && !mMediaFile.isStreaming()) {
					startHttpServer(this);
					httpZappo = true;
				}
				
				if(mMediaFile.isStreaming()) {
					zappoTVBtn.setMedia(new ZappoTVMediaItem(mMediaFile.getFullPath(), ZappoTVMediaItem.MediaType.VIDEO, "video/mp4"));
				} else {
					// local files are served to the renderer through the built-in HTTP server
					zappoTVBtn.setMedia(new ZappoTVMediaItem("http://" + getIPAddress() + ":"
							+ getHttpServerPort() + "/download?id=" + mMediaFile.getId(),
							ZappoTVMediaItem.MediaType.VIDEO, "video/mp4"));
				}

			} catch (InvalidKeyException e) {
				e.printStackTrace();
			}
		}
		
		// Runs after mMediaFile is settled because it reads the hash and alias from it.
		initCastDevice();
	}

	// --------------------- End Cast ----------------------

	class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On unlock, restores the volume that onPause muted and hides the loading bar.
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
		try {
			// CinexPlayerActivity never casts. Other players cast only .mp4 paths; any other path
			// keeps the default false.
			if (this instanceof CinexPlayerActivity) {
				mIsChromCastSupported = false;
			} else if (mFilePath != null
					&& mFilePath.endsWith(".mp4")) {
				mIsChromCastSupported = getResources().getBoolean(R.bool.use_chrome_cast);
				Log.d(TAG, "-------- Chromecast Support: " + mIsChromCastSupported);
			}

			// The hash and title are passed to castVideo. The title falls back to the file name
			// and then to an empty string, so with no alias and file "a.mp4" the title is "a.mp4".
			if (mMediaFile != null) {
				mMediaFileHash = mMediaFile.getFilehash();
				if (mMediaFileHash != null) {
					Log.d(TAG, "-------- mFileHash: " + mMediaFileHash);
				}
			}
			if (mMediaFile != null) {
				mVideoTitle = mMediaFile.getAlias() != null ? mMediaFile.getAlias() : fileName;
			}
			mVideoTitle = mVideoTitle == null ? "" : mVideoTitle;

			// With cast support, the action bar is shown to hold the route button from
			// onCreateOptionsMenu; without it, the bar is hidden.
			ActionBar actionBar = getSupportActionBar();

			if (mIsChromCastSupported) {
				Log.d(TAG, "-------- FilePath: " + mFilePath);
				if (actionBar != null) {
					actionBar.show();
					actionBar.setDisplayShowHomeEnabled(false);
					actionBar.setDisplayShowTitleEnabled(false);
				}

				Log.d(TAG, "---------- initCastDevice ------------");
				// The selector limits route discovery to receivers that can run
				// CastManager.APPLICATION_ID, and mCallback then receives the route selection
				// events.
				mRouter = MediaRouter.getInstance(getApplicationContext());
				mSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(CastManager.APPLICATION_ID)).build();
				mCallback = new MediaRouteCastCallback();
				mRouter.addCallback(mSelector, mCallback, 1);
				mRouteInfo = mRouter.updateSelectedRoute(mSelector);
				
				try {
					// A throwaway MediaPlayer reads the duration and is released at once. A
					// failure is only logged and leaves mFileDuration at 0 for onLoadSuccess to
					// fill.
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
					// On release, the cast seeks to the bar position, but only when
					// onProgressChanged has armed mCastSeekPos during the drag and the cast state
					// is not 22. Returning false keeps the SeekBar's own touch handling.
					mCastSeekBar.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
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
					// Bar units are milliseconds, taken from MediaPlayer.getDuration.
					mCastSeekBar.setMax(mFileDuration);
				}

				final TextView tv = (TextView) findViewById(R.id.text_view_total_duration);
				if (tv != null) {
					tv.setText(Utils.convertTimeToText(mFileDuration));
				}

				// Add listener to the cast icon
				mCastImageViewIcon = (ImageView) findViewById(R.id.image_view_cast_icon);
				if (mCastImageViewIcon != null) {
					// Clicking the cast icon toggles cast play and pause in onClick.
					mCastImageViewIcon.setOnClickListener(this);
				}
			} else {
				if (actionBar != null) {
					actionBar.hide();
				}
			}

		} catch (Exception e) {
			// Any failure here switches casting off for this activity instead of breaking
			// onCreate.
			Log.d(TAG, "-------------- Cast Disabled due to Exception :");
			mIsChromCastSupported = false;
			e.printStackTrace();
		}
	}

	/**
	 * Switches the screen to the cast panel. It marks the cast as connected and shows the cast
	 * time, play/pause and seek views. It hides the video views, each lookup null-checked because
	 * a view may be absent from the current layout. It then shows a thumbnail of the file and
	 * pauses local playback.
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
				// The thumbnail comes from the file via ThumbnailUtils, and the filter overlay is
				// shown only when a thumbnail was produced.
				Bitmap bitMap = ThumbnailUtils.createVideoThumbnail(mFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
				ImageView iv = (ImageView) findViewById(R.id.image_view_cast_icon);
				if (iv != null && bitMap != null) {
					iv.setImageBitmap(bitMap);
					findViewById(R.id.image_view_cast_filter).setVisibility(View.VISIBLE);
				}
				
				if (iv != null) {
					// The thumbnail takes the video's gesture listener, so gestures on it still
					// reach MyGestureDetector while the video view is gone.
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

		// Local playback pauses so that only the receiver plays.
		if (mMediaPlayerWrapper != null && mMediaPlayerWrapper.isPlaying()) {
			pausePlayback();
		}
	}

	/**
	 * Reverses hideVideoView's visibility changes and clears mIsCastConnected; local playback is
	 * not resumed here.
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

	/**
	 * The cast route button exists only when Chromecast is supported, and its provider is kept for
	 * the back key. Returning false when casting is unsupported shows no options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		boolean returnVal = false;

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
				if (CastManager.getInstance().getCastState() == 23) {
					returnVal = super.dispatchKeyEvent(event);
				} else {
					switch (keycode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
						// Each press steps the cast volume once on ACTION_DOWN. The matching
						// ACTION_UP is consumed too, so neither event reaches onKeyDown or the
						// local stream.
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
		// For example, a 1280 x 720 landscape display gives mPlayerHeight 720, and a 720 x 1280
		// portrait display gives 640.
		mPlayerHeight = mScreenHeight;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mPlayerHeight = mScreenHeight.intValue() / 2;
		}
	}

    public MediaFile getMediaFile() {
        return mMediaFile;
    }

    /**
     * After a rotation, the browser panel is shown in portrait and hidden in landscape. The player
     * height is then recomputed and the saved subtitle fractions are reapplied against it.
     */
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
		calculateScreenAndPlayerHeight();
		setupSubtitleDrag();
	}

	/**
	 * Distance between the first two pointers; for example, (100, 200) and (400, 600) are 500 px
	 * apart. Callers use it only while a second pointer is down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * The same listener serves both layers. A stored fraction of -1 means the layer keeps its
	 * layout position.
	 */
	private void setupSubtitleDrag() {
		mSubtitle1Layer.setOnTouchListener(dragListener);
		mSubtitle2Layer.setOnTouchListener(dragListener);
		Log.d(TAG, "Found subtitle 1 offset: " + prefSub1PercentHeight);
		if (prefSub1PercentHeight != -1) {
			placeSubtitle(mSubtitle1Layer, prefSub1PercentHeight);
		}
		Log.d(TAG, "Found subtitle 2 offset: " + prefSub2PercentHeight);
		if (prefSub2PercentHeight != -1) {
			placeSubtitle(mSubtitle2Layer, prefSub2PercentHeight);
		}
	}

	/**
	 * For example, fraction 0.8 in a 720 px player gives a top margin of 576 px.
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

	/**
	 * Without a folder the list stays empty, and drawPrevNextButtons then disables both buttons.
	 */
	private void populateOtherFilesInFolder() {
		if (mMediaFile != null && mMediaFile.getFolder() != null) {
			mOtherFilesInFolder = getDataAdapter().getMediaForFolder(mMediaFile.getFolder());
			Log.v(TAG, "Found " + mOtherFilesInFolder.size() + " files in this folder");
		}
	}

	/**
	 * Fewer than two files disables both buttons at alpha 125. Otherwise the list is sorted by
	 * MediaFile's natural order and only the button with no neighbour is disabled. With three
	 * files and the current one at index 2, only the next button is disabled; a middle file
	 * enables both.
	 */
	private void drawPrevNextButtons() {
		if (mOtherFilesInFolder.size() < 2) {
			mFfwdBtn.setAlpha(125);
			mFfwdBtn.setEnabled(false);
			mFrwdBtn.setAlpha(125);
			mFrwdBtn.setEnabled(false);
		} else {
			Collections.sort(mOtherFilesInFolder);
			orderInFolder = getOrderInFolder();
			if (orderInFolder == 0) {
				mFrwdBtn.setAlpha(125);
				mFrwdBtn.setEnabled(false);
			} else if (orderInFolder == mOtherFilesInFolder.size() - 1) {
				mFfwdBtn.setAlpha(125);
				mFfwdBtn.setEnabled(false);
			} else {
				mFfwdBtn.setAlpha(255);
				mFfwdBtn.setEnabled(true);
				mFrwdBtn.setAlpha(255);
				mFrwdBtn.setEnabled(true);
			}
		}
	}

	/**
	 * Finds the position with MediaFile.equals. When the file is not in the list, the loop ends
	 * with i equal to the list size.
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

	/**
	 * Screen coordinates of the IMDb button. onClick shows the popup only when x is positive, and
	 * showImdbPopup sizes and places the popup from this point.
	 */
	private void populateIMDBPoint() {
		int[] location = new int[2];
		mImdbBtn.getLocationOnScreen(location);
		mImdbPt = new Point();
		mImdbPt.x = location[0];
		mImdbPt.y = location[1];
	}

	/**
	 * After a pause outside sharing (showSplash set), the activity records this file as the one to
	 * return to, saves and finishes without creating a player. Otherwise createMediaPlayer runs;
	 * it is empty in this class.
	 */
	@Override
	protected void onStart() {
		Log.v(TAG, "onStart");
		super.onStart();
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

		if (!mIsResumeAfterCreate) {
			mLoadingBar.setVisibility(View.INVISIBLE);
		}
		mIsResumeAfterCreate = false;

		// Subtitle text size is applied in scaled pixels, the unit the pinch handler stores.
		mSubtitle1Txt.setTextSize(prefSubtitleSize);
		mSubtitle2Txt.setTextSize(prefSubtitleSize);

		// mTimeNow is captured once per resume and is the base for updateTimeEnds.
		mTimeNow = Calendar.getInstance();
		mTimeNowTxt.setText(mFormatter.format(mTimeNow.getTime()));

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// A ScreenReceiver is created and registered on resume unless one is still registered.
		if (mScreenOnOffReceiver == null) {
			mScreenOnOffReceiver = new ScreenReceiver();
			registerReceiver(mScreenOnOffReceiver, filter);
		}

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as
		// soon as it is registered; onPause unregisters it when not sharing.
		registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Marks this file as the one to return to; closeScreen, the end-of-file paths and content
		// URIs clear the mark again.
		prefReturnToPlayer = true;
		if (prefResumeInstant) {
			prefResumeInstant = false;
			autoPlay = false;
		}
		prefResumeFileName = fileName;
		prefResumePath = filePath;
		overridePendingTransition(0, 0);
		// The HTTP server runs while the player is in the foreground; onPause stops it again
		// except when it serves the renderer.
		if (getResources().getBoolean(R.bool.http_server_enabled)) {
			startHttpServer(this);
		}
	}

/**
 * Saves the resume-point thumbnail on a background thread, then drops the cached copy and sends a
 * refresh so lists load the new image.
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

			ImageLoader.removeFromCache(mMediaFile.getScreenshotPath(PlayerActivityBase.this));
		} else
			Log.e(TAG, "Error saving screenshot");

		sendRefreshMessage();
	}
}

/**
 * Deletes the thumbnail on a background thread, then clears its cache entry and refreshes both the
 * lists and the cover art.
 */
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
		sendCoverArtRefreshMessage(mMediaFile);
	}
}

/**
 * Saves state in this order: the SuperSharp level, stopping the subtitle posters, releasing the
 * share screenshot, the resume point and length, then the subtitle offsets. Only after that, and
 * only when not sharing, is the player muted and paused, showSplash set and the receivers and
 * pending tasks removed.
 */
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
	// A resume point is stored only once playback has moved. If no more than end_buffer ms remain,
	// resume points are used and there is no content URI, the point is reset to 0 and the
	// thumbnail deleted; for example, duration 100000, position 97000 and end_buffer 5000 leave
	// 3000, so the point resets. Otherwise the position, plus a thumbnail when enabled, is saved
	// if resume points are used.
	if (mMediaFile != null && mMediaPlayerWrapper != null &&  mMediaPlayerWrapper.getCurrentPosition() > 0){
		if ( ((mMediaDuration - mMediaPlayerWrapper.getCurrentPosition()) <= getResources().getInteger(R.integer.end_buffer)) && useResumePoints  && mContentUri == null) {
			mMediaFile.setResumePoint(0);
			if (prefShowThumbnails) (new ScreenShotDeleter())
			.execute();
		} else if (useResumePoints) {
			mMediaFile.setResumePoint(mMediaPlayerWrapper.getCurrentPosition());
			if (prefShowThumbnails) (new ScreenShotSaver())
			.execute();
		}
		// The stored length lets showControls size the progress bar from the record.
		mMediaFile.setLength(mMediaDuration);
		getDataAdapter().update(mMediaFile);
	}
	// The current offsets are written back to the subtitle records, so setSubtitles restores them
	// next time.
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
	if (pickingShare == false) {
		if ( mMediaPlayerWrapper != null ) {
			// Muted before pausing; ScreenReceiver restores the volume when the user unlocks the
			// screen.
			mMediaPlayerWrapper.setVolume(0f, 0f);
			if (mMediaPlayerWrapper.isPlaying()) pausePlayback();
			showSplash = true;
			Log.v("PlayerActivityBase", "Need to save resume point: " + mMediaPlayerWrapper.getCurrentPosition() + " progress: " + mProgressSeek.getProgress() + "/" + mProgressSeek.getMax());
		}
		savePreferences();
		unregisterReceiver(mBatteryReceiver);
		unregisterReceiver(mScreenOnOffReceiver);
		mScreenOnOffReceiver = null;
		mOverlayHandler.removeCallbacks(mOverlayTask);
		mFlingHandler.removeCallbacks(mFlingTask);
		// Content URIs are not reopened on the next launch, so their return-to-player entry is
		// cleared.
		if (mContentUri != null){
			prefResumeFileName = null;
			prefReturnToPlayer = false;
			savePreferences();
		}
		overridePendingTransition(0,0);
	}
	// The HTTP server is stopped on every pause, including while sharing, except while it serves
	// ZappoTV's renderer (the SDK's screens cover the player); onDestroy stops that one.
	if (getResources().getBoolean(R.bool.http_server_enabled) && !httpZappo) stopHttpServer();
}

/**
 * Releasing the wrapper inside synchronized (this) pairs with the frame grab in saveScreenshot,
 * which runs on a background thread under the same lock. The grab therefore never uses a wrapper
 * while it is being released.
 */
@Override
protected void onDestroy() {
	Log.v("PlayerActivityBase", "onDestroy");
	super.onDestroy();
	synchronized (this) {
	if (mMediaPlayerWrapper != null){
		mMediaPlayerWrapper.release();
		cleanAudioFX();
		mMediaPlayerWrapper = null;
	}
	}
	// LVSurfaceView.onPause is called only on API 11 and above.
	if (mLVSurface != null && Build.VERSION.SDK_INT >= 11 ) mLVSurface.onPause();
	mLVSurface = null;
	mDisplaySurfaceHolder = null;
	// The renderer controller is closed only if it was initialised, and the HTTP server is stopped
	// here only if this activity started it for the renderer.
	if (zappoTV) {
		if (httpZappo) stopHttpServer();
        ZappoTVController.close();
	}
	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	mIsDestroyed = true;
	// Removes the route callback and tears down the cast session, so no route events reach the
	// destroyed activity.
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
 * Runs on ScreenShotSaver's worker thread. The file name is the MD5 of the full path plus .png, in
 * the screenshot directory. The frame at the resume point is scaled to 100 px high and written as
 * PNG. Returns false when the directory is unavailable, no frame is produced or writing fails, and
 * any scaled bitmap is recycled either way.
 */
private boolean saveScreenshot(MediaFile _mediaFile){
	boolean result = false;

	if (checkAndCreateScreenshotDirectory()) {

		Log.i("PlayerActivityBase", "Generating screenshot for: " + _mediaFile.getFullPath() + " at " + _mediaFile.getResumePoint());
		String screenshotfilename = Utils.generateMD5Hash(_mediaFile.getFullPath()) + ".png";
		Log.i("PlayerActivityBase", "Saving screenshot to: " + getScreenShotDir()+screenshotfilename);
		Bitmap frame;
		synchronized (this) {
			frame = mMediaPlayerWrapper != null ? mMediaPlayerWrapper.getFrameAt(_mediaFile.getResumePoint(), mMediaUri) : null;
		}
		Bitmap shot = getResizedBitmap(frame, 100);
		if (shot != null){
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(getScreenShotDir()+screenshotfilename);
				// PNG is lossless, so the quality value 90 does not change the output.
				result = shot.compress(Bitmap.CompressFormat.PNG, 90, out);
			} catch (Exception e) {
			  e.printStackTrace();
			  result = false;
			} finally {
				shot.recycle();
				if (out != null) {
					try {
						out.close();
					} catch (Exception ioe) {
						ioe.printStackTrace();
					}
				}
			}
		}
	}
	return result;
}

/**
 * Clears the return-to-player entry through closeScreen and finishes.
 */
public void closeFromServer(){
	closeScreen();
	this.finish();
}

/**
 * Clears the return-to-player entry so the next launch does not reopen this file, logs the event,
 * and sets RESULT_OK in both branches.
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

/**
 * Shows the controls, raises the music stream by one step without system UI (flags 0) and mirrors
 * the step on the bar. The bar's listener writes the volume only for user changes, so this
 * setProgress does not adjust the stream a second time.
 */
public void volumeUp(){
	showControls(false);
	resetOverlayTask();
	mAudioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC,
			AudioManager.ADJUST_RAISE,
			0);
	if (mVolumeSeek.getProgress() < mVolumeSeek.getMax()) mVolumeSeek.setProgress(mVolumeSeek.getProgress() + 1);
}

/**
 * Same as volumeUp in the lowering direction; the bar stops at 0.
 */
public void volumeDown(){
	showControls(false);
	resetOverlayTask();
	mAudioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC,
			AudioManager.ADJUST_LOWER,
			0);
	if (mVolumeSeek.getProgress() > 0) mVolumeSeek.setProgress(mVolumeSeek.getProgress() - 1);
}

/**
 * Volume keys reach this method only when dispatchKeyEvent passes them on, that is, without cast
 * support or in cast state 23.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	switch(keyCode)
	{
	case KeyEvent.KEYCODE_VOLUME_UP:
		volumeUp();
		return true;

	case KeyEvent.KEYCODE_VOLUME_DOWN:
		volumeDown();
		return true;

	case KeyEvent.KEYCODE_MENU:
		// The menu key pauses playback and opens SettingsActivity with request code 2;
		// onActivityResult reloads preferences and restarts playback.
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
			// mIsBackPressed marks that back opened the route dialog, so onRouteUnselected closes
			// the player once the user disconnects.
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
			// Without a cast route, back clears the resume entry and then falls through to
			// super.onKeyDown.
			closeScreen();
			break;
		}
		// After the route dialog is shown, the method returns false and the default key handling
		// is not called.
		return false;
	}
	return super.onKeyDown(keyCode, event);
}

@Override
public void onClick(View v) {
	if(v.getId() == R.id.share_button){
		// prefResumeShare makes onCreate reopen the share dialog if the activity is recreated in
		// the meantime.
		prefResumeShare = true;
		prefWasPlayingBeforeShare = false;
		showShareDialog();
	} else if(v.getId() == R.id.done_touch_area){
		// The touch area next to the done button forwards to it only while the controls are
		// visible.
		if (mTopLayout.getVisibility() == View.VISIBLE)
		mDoneBtn.performClick();
	} else if(v.getId() == R.id.done_btn){
		closeScreen();
		finish();
	} else if (v.getId() == R.id.imdb_btn) {
		// Small devices open the IMDb mobile page in another activity with request code 10. Other
		// devices show the in-app popup once the button has a position on screen.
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
		// Flips the audio effects preference and enables or disables each supported effect to
		// match.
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
		// Each press moves subtitle 1 by one second. With the offset at 2 after the press and
		// position 60000 ms, the text for 62000 ms is shown at once and the poster restarts with a
		// 2000 ms delay.
		mSub1Offset++;
		mSub1OffsetTxt.setText(mSub1Offset+" s");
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
		// Tapping the left SuperSharp area switches it on or off; the SD/HD label switches between
		// modes 1 and 2.
		toggleSuperSharpOnOff();
		resetOverlayTask();
	} else if (v.getId() == R.id.supersharp_sd_hd) {
		toggleSuperSharpMode();
		resetOverlayTask();
	} else if (v.getId() == R.id.image_view_cast_icon) {
		// The cast icon toggles receiver playback and shows the opposite icon: play while paused,
		// pause while playing.
		Log.d("PlayerActivityBase", "-------- Cast Icon CLicked -------");
		ImageView imageView = (ImageView) findViewById(R.id.imageview_chrome_cast_play_pause);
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
 * Swaps 1 and 2; mode 0 is left as it is.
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

	/**
	 * Each case stores the mode, sends it with the current SuperSharp level to the wrapper, and
	 * updates the labels, image and colours. While paused, the current frame is decoded again so
	 * the change is visible. Mode 1 also logs the level and stream size, for example "1280x720:
	 * 40".
	 */
	protected void setSuperSharpMode(int mode)
	{
		switch(mode)
		{
			case 0:
				superSharpMode = mode;
				mMediaPlayerWrapper.setVideoExperienceConfig(superSharpMode, mSuperSharpSeek.getProgress());
				mSuperSharpRight.setVisibility(View.GONE);
				mSuperSharpHDSD.setText(R.string.sd_hd);
				mSuperSharpTxt.setText(R.string.ss_off);
				mSuperSharpImg.setImageResource(R.drawable.supersharp_off);
				mSuperSharpTxt.setTextColor(Color.parseColor("#CCCCCC"));
				mSuperSharpTitle.setTextColor(Color.parseColor("#CCCCCC"));
				if(!mMediaPlayerWrapper.isPlaying())
				{
					mMediaPlayerWrapper.decodeFrame(mMediaPlayerWrapper.getCurrentPosition());
				}
				FlurryAgent.logEvent("SuperSharp - Off");
				break;
			case 1:
				superSharpMode = mode;
				mMediaPlayerWrapper.setVideoExperienceConfig(superSharpMode, mSuperSharpSeek.getProgress());
				mSuperSharpRight.setVisibility(View.VISIBLE);
				mSuperSharpHDSD.setText(R.string.hd);

				mSuperSharpTxt.setText(R.string.ss_on);
				mSuperSharpImg.setImageResource(R.drawable.supersharp_on);
				mSuperSharpTxt.setTextColor(Color.parseColor("#FFFFFF"));
				mSuperSharpTitle.setTextColor(Color.parseColor("#FFFFFF"));

				if(!mMediaPlayerWrapper.isPlaying())
				{
					mMediaPlayerWrapper.decodeFrame(mMediaPlayerWrapper.getCurrentPosition());
				}
				HashMap<String, String> parameters=new HashMap<String, String>();

				parameters.put("Percentage", String.valueOf(mSuperSharpSeek.getProgress()));
				parameters.put("Screen Resolution", String.valueOf(this.mStreamWidth + "x" + this.mStreamHeight));
				parameters.put("Screen Resolution and Percentage", String.valueOf(this.mStreamWidth + "x" + this.mStreamHeight + ": " +
							mSuperSharpSeek.getProgress()));

				FlurryAgent.logEvent("SuperSharp - ON", parameters);
				break;
			case 2:
				superSharpMode = mode;
				mMediaPlayerWrapper.setVideoExperienceConfig(superSharpMode, mSuperSharpSeek.getProgress());
				mSuperSharpRight.setVisibility(View.VISIBLE);
				mSuperSharpHDSD.setText(R.string.sd_hd);

				mSuperSharpTxt.setText(R.string.ss_on);
				mSuperSharpImg.setImageResource(R.drawable.supersharp_on);
				mSuperSharpTxt.setTextColor(Color.parseColor("#FFFFFF"));
				mSuperSharpTitle.setTextColor(Color.parseColor("#FFFFFF"));
				if(!mMediaPlayerWrapper.isPlaying())
				{
					mMediaPlayerWrapper.decodeFrame(mMediaPlayerWrapper.getCurrentPosition());
				}
				break;

		}
	}

	/**
	 * Switching on restores the last non-zero mode, or mode 1 if the stored mode is 0.
	 */
	private void toggleSuperSharpOnOff()
	{
		if(prefSuperSharpOn)
		{
			setSuperSharpMode(0);
			prefSuperSharpOn = false;
		}
		else
		{
			if(superSharpMode == 0)
			{
				superSharpMode = 1;
			}
			setSuperSharpMode(superSharpMode);
			prefSuperSharpOn = true;
		}
	}

	/**
	 * Chooses the text for position index right away, without waiting for the poster. It shows the
	 * next subtitle if that starts within 1000 ms; otherwise the subtitle with the next end time
	 * if it has started (or starts within 1000 ms) and has not ended; otherwise nothing. For
	 * example, at 10000 with A running from 9000 to 12000 and B starting at 15000, B is 5000 ms
	 * away, so A is shown. A key of -1 means no later entry exists.
	 */
	private void displaySubAtIndex(long index, TextView textView, SubtitleFile file)
	{
		long nextIndex = -1;
		long endIndex = -1;
		if(file.getTrack().getSubs().ceilingKey(index) != null)
		{
			nextIndex = file.getTrack().getSubs().ceilingKey(index);
		}
		if(file.getTrack().getEndTimes().ceilingKey(index) != null)
		{
			endIndex = file.getTrack().getEndTimes().ceilingKey(index);
		}

		Subtitle nextSub = file.getTrack().getSubs().get(nextIndex);
		Subtitle prevSub = file.getTrack().getEndTimes().get(endIndex);

		if(nextSub != null)
		{
			if((nextIndex - index) < 1000)
			{
				updateSubtitleTxt(textView, true, file.getTrack().getSubs().get(nextIndex).getText());
			}
			else if(prevSub != null)
			{
				if((prevSub.getStartTime() - index) < 1000 && endIndex > index)
				{
					updateSubtitleTxt(textView, true, file.getTrack().getEndTimes().get(endIndex).getText());
				}
				else
				{
					updateSubtitleTxt(textView, false, null);
				}
			}
			else
			{
				updateSubtitleTxt(textView, false, null);
			}
		}
		else
		{
			if(prevSub != null)
			{
				if((prevSub.getStartTime() - index) < 1000 && endIndex > index)
				{
					updateSubtitleTxt(textView, true, file.getTrack().getEndTimes().get(endIndex).getText());
				}
				else
				{
					updateSubtitleTxt(textView, false, null);
				}
			}
			else
			{
				updateSubtitleTxt(textView, false, null);
			}
		}
	}

	/**
	 * Finishes with result 300 and file_name and file_path extras naming the requested file, the
	 * same result used for next, previous and playlist looping.
	 */
	public void playRequestedFile(MediaFile mf)
	{
		Log.i("PlayerActivityBase", "Requesting to play file: " + mf);
		Intent resultIntent = new Intent();
		resultIntent.putExtra("file_name", mf.getFileName());
		resultIntent.putExtra("file_path", mf.getFilePath());
		this.setResult(300, resultIntent);
		this.finish();
	}

	/**
	 * Starts an AC3Detector for the new URI with the given bundle, then finishes with RESULT_OK.
	 */
	public void playRequestedUri(Uri contentUri, Bundle bundle)
	{
		Log.i("PlayerActivityBase", "Requesting to play uri: " + contentUri);
		BaseActivity.AC3Detector ac3Detector = new BaseActivity.AC3Detector(new MediaFile(contentUri), false, browserLocked);
		ac3Detector.setBundle(bundle);
		ac3Detector.setContentUri(contentUri);
		ac3Detector.execute();
		this.setResult(RESULT_OK);
		this.finish();
	}

	private void playNextFile()
	{
		// Does nothing on the last file; otherwise the result names the neighbour at orderInFolder
		// + 1.
		if(orderInFolder < mOtherFilesInFolder.size() - 1)
		{
			MediaFile mf = mOtherFilesInFolder.get(orderInFolder + 1);
			Log.i("PlayerActivityBase", "Requesting to play next file: " + mf);
			Intent resultIntent = new Intent();
			resultIntent.putExtra("file_name", mf.getFileName());
			resultIntent.putExtra("file_path", mf.getFilePath());
			this.setResult(300, resultIntent);
			this.finish();
		}
	}

	private void playPreviousFile()
	{
		// Does nothing on the first file.
		if(orderInFolder > 0)
		{
			MediaFile mf = mOtherFilesInFolder.get(orderInFolder - 1);
			Log.i("PlayerActivityBase", "Requesting to play previous file: " + mf);
			Intent resultIntent = new Intent();
			resultIntent.putExtra("file_name", mf.getFileName());
			resultIntent.putExtra("file_path", mf.getFilePath());
			this.setResult(300, resultIntent);
			this.finish();
		}
	}

	/**
	 * Pauses if playing, stops the progress timer and waits 200 ms on the calling thread. It then
	 * clears the subtitles and their posters, seeks back by jumpTime clamped at 0, and starts
	 * playback even if it was paused before. With jumpTime 10000, position 25000 seeks to 15000
	 * and position 7000 seeks to 0.
	 */
	private void skipBackwards(int jumpTime)
	{
		if(mMediaPlayerWrapper != null)
		{
			if(mMediaPlayerWrapper.isPlaying())
			{
				mMediaPlayerWrapper.pause();

				setProgressUpdate(false);
				try
				{
					Thread.sleep(200);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			if(mMediaFile.hasSubtitles())
			{
				updateSubtitleTxt(mSubtitle1Txt, false, null);
				updateSubtitleTxt(mSubtitle2Txt, false, null);
				sub1Handler.removeCallbacks(mSubtitle1Poster);
				if(mSubtitle2Poster != null)
				{
					sub2Handler.removeCallbacks(mSubtitle2Poster);
				}
			}
			if(mMediaPlayerWrapper.getCurrentPosition() < jumpTime)
			{
				mMediaPlayerWrapper.seekTo(0);
			}
			else
			{
				mMediaPlayerWrapper.seekTo(mMediaPlayerWrapper.getCurrentPosition() - jumpTime);
			}
			mMediaPlayerWrapper.start();
			setProgressUpdate(true);
			if(mMediaFile.hasSubtitles())
			{
				resetSubtitleTask();
			}
			mPlayPauseBtn.setImageResource(R.drawable.btn_pause);
		}
	}

	/**
	 * Same steps as skipBackwards, moving forward. When position + jumpTime + seek_end_fix would
	 * pass the duration, the target becomes duration - seek_end_fix - jumpTime instead. For
	 * example, jumpTime 10000 at 30000 in a 100000 ms file seeks to 40000.
	 */
	private void skipForwards(int jumpTime)
	{
		if(mMediaPlayerWrapper != null)
		{
			int seekFix = getResources().getInteger(R.integer.seek_end_fix);
			if(mMediaPlayerWrapper.isPlaying())
			{
				mMediaPlayerWrapper.pause();

				setProgressUpdate(false);
				try
				{
					Thread.sleep(200);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			if(mMediaFile.hasSubtitles())
			{
				updateSubtitleTxt(mSubtitle1Txt, false, null);
				updateSubtitleTxt(mSubtitle2Txt, false, null);
				sub1Handler.removeCallbacks(mSubtitle1Poster);
				if(mSubtitle2Poster != null)
				{
					sub2Handler.removeCallbacks(mSubtitle2Poster);
				}
			}
			if(mMediaPlayerWrapper.getCurrentPosition() + jumpTime + seekFix > mMediaPlayerWrapper.getDuration())
			{
				mMediaPlayerWrapper.seekTo(mMediaPlayerWrapper.getDuration() -
							getResources().getInteger(R.integer.seek_end_fix) - jumpTime);
			}
			else
			{
				mMediaPlayerWrapper.seekTo(mMediaPlayerWrapper.getCurrentPosition() + jumpTime);
			}
			mMediaPlayerWrapper.start();
			setProgressUpdate(true);
			if(mMediaFile.hasSubtitles())
			{
				resetSubtitleTask();
			}
			mPlayPauseBtn.setImageResource(R.drawable.btn_pause);
		}
	}

	/**
	 * Removing first means only one hide is pending, and the delay counts from this call.
	 */
	protected void resetOverlayTask()
	{
		mOverlayHandler.removeCallbacks(mOverlayTask);
		mOverlayHandler.postDelayed(mOverlayTask, getResources().getInteger(R.integer.overlay_delay));
	}

	/**
	 * Expects mMediaPlayerWrapper to be set; startPlayback and pausePlayback update the button
	 * icon.
	 */
	private void togglePlayPause()
	{
		if(mMediaPlayerWrapper.isPlaying())
		{
			pausePlayback();
			FlurryAgent.logEvent("Pause button pressed");
		}
		else
		{
			startPlayback();
			FlurryAgent.logEvent("Play button pressed");
		}
	}

	/**
	 * With a stored resume point and resume points enabled, the frame at that point is decoded and
	 * the player then seeks there. When log is true and useMeVuServer() returns true, the
	 * MeVuMovieStarted task also starts.
	 */
	protected void resumeIfNecessary(boolean log)
	{
		if(mMediaFile != null && mMediaFile.hasResume() && useResumePoints)
		{
			Log.i("PlayerActivityBase", "Found resumepoint: " + mMediaFile.getResumePoint());
			mMediaPlayerWrapper.decodeFrame(mMediaFile.getResumePoint());
			mMediaPlayerWrapper.seekTo(mMediaFile.getResumePoint());
		}
		else
		{
			Log.i("PlayerActivityBase", "No resume point, starting from the top");
		}
		if(useMeVuServer() && log)
		{
			new BaseActivity.MeVuMovieStarted().execute();
		}
	}

	/**
	 * Pending poster runs are removed before posting, so each Handler never holds two runs of the
	 * same poster. setResumeFromPaused makes each poster compute the time still left instead of
	 * starting over, and the second poster runs only for files with two subtitle paths.
	 */
	protected void startPlayback()
	{
		mMediaPlayerWrapper.start();
		sub1Handler.removeCallbacks(mSubtitle1Poster);
		sub2Handler.removeCallbacks(mSubtitle2Poster);
		if(mMediaFile.hasSubtitles())
		{
			if(mSubtitle1Poster != null)
			{
				mSubtitle1Poster.setResumeFromPaused();
				sub1Handler.post(mSubtitle1Poster);
			}
			if(mMediaFile.getSubtitles().length > 1)
			{
				if(mSubtitle2Poster != null)
				{
					mSubtitle2Poster.setResumeFromPaused();
					sub2Handler.post(mSubtitle2Poster);
				}
			}
		}
		setProgressUpdate(true);
		mPlayPauseBtn.setImageResource(R.drawable.btn_pause);
	}

	protected void pausePlayback()
	{
		mMediaPlayerWrapper.pause();
		sub1Handler.removeCallbacks(mSubtitle1Poster);
		sub2Handler.removeCallbacks(mSubtitle2Poster);
		setProgressUpdate(false);
		mPlayPauseBtn.setImageResource(R.drawable.btn_play);
	}

	/**
	 * Any running timer is cancelled first. When on, a new ProgressUpdateCDT with Long.MAX_VALUE
	 * duration ticks every progress_update_period ms; its constructor refreshes the bar once and
	 * starts the timer.
	 */
	protected void setProgressUpdate(boolean on)
	{
		Log.v("PlayerActivityBase", "setProgressUpdate " + on);
		if(mProgressUpdateCDT != null)
		{
			mProgressUpdateCDT.cancel();
			mProgressUpdateCDT = null;
		}

		if(on)
		{
			long CDTDuration = Long.MAX_VALUE;
			int updatePeriod = getResources().getInteger(R.integer.progress_update_period);
			mProgressUpdateCDT = new ProgressUpdateCDT(CDTDuration, updatePeriod);
		}
	}

	/**
	 * Hook called from onStart whenever that start is not the finish after a pause; empty in this
	 * class.
	 */
	protected void createMediaPlayer()
	{
	}

	/**
	 * Newlines become <br /> because Html.fromHtml treats them as plain whitespace; null text
	 * clears the view.
	 */
	protected void updateSubtitleTxt(TextView textView, boolean newSubtitle, String text)
	{
		textView.setText((text != null ? Html.fromHtml(text.replaceAll("\n", "<br />")) : null));
	}

	/**
	 * Toggle subtitle on/off, or let the user pick subtitles while they are disabled
	 */
	private void toggleSubtitleState()
	{
		if(mSubtitleState == SubtitleState.SUB_STATE_ON)
		{
			setSubtitleState(SubtitleState.SUB_STATE_OFF);
			FlurryAgent.logEvent("Toggle subtitle off");
		}
		else if(mSubtitleState == SubtitleState.SUB_STATE_OFF)
		{
			setSubtitleState(SubtitleState.SUB_STATE_ON);
			FlurryAgent.logEvent("Toggle subtitle on");
		}
		else if(mSubtitleState == SubtitleState.SUB_STATE_DISABLED)
		{
			showSubtitlePickDialog();
		}

	}

	/**
	 * Drops poster 1 and parses both subtitle files again in the background; SubtitleParser
	 * recreates the posters.
	 */
	public void reloadSubs()
	{
		sub1Handler.removeCallbacks(mSubtitle1Poster);
		mSubtitle1Poster = null;
		SubtitleParser sp = new SubtitleParser();
		sp.setReload(true);
		sp.execute();
	}

	/**
	 * Also tells the wrapper whether subtitles are visible and swaps the CC icon; OFF and DISABLED
	 * also clear both texts.
	 */
	private void setSubtitleState(SubtitleState state)
	{
		Log.d("PlayerActivityBase", "Setting state to: " + state);
		mSubtitleState = state;
		if(state == SubtitleState.SUB_STATE_ON)
		{
			if(mMediaPlayerWrapper != null)
			{
				mMediaPlayerWrapper.setSubtitleVisibility(true);
			}
			mSubtitle1Layer.setVisibility(View.VISIBLE);
			String[] subs = mMediaFile.getSubtitles();
			if(subs != null && subs.length > 1)
			{
				mSubtitle2Layer.setVisibility(View.VISIBLE);
			}
			mCCBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_ccoff));
		}
		else if(state == SubtitleState.SUB_STATE_OFF)
		{
			if(mMediaPlayerWrapper != null)
			{
				mMediaPlayerWrapper.setSubtitleVisibility(false);
			}
			mSubtitle1Layer.setVisibility(View.INVISIBLE);
			mSubtitle2Layer.setVisibility(View.INVISIBLE);
			updateSubtitleTxt(mSubtitle1Txt, false, null);
			updateSubtitleTxt(mSubtitle2Txt, false, null);
			mCCBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_ccon));
		}
		else if(state == SubtitleState.SUB_STATE_DISABLED)
		{
			if(mMediaPlayerWrapper != null)
			{
				mMediaPlayerWrapper.setSubtitleVisibility(false);
			}
			mSubtitle1Layer.setVisibility(View.GONE);
			mSubtitle2Layer.setVisibility(View.GONE);
			updateSubtitleTxt(mSubtitle1Txt, false, null);
			updateSubtitleTxt(mSubtitle2Txt, false, null);
			mCCBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_cc_disabled));
		}
	}

	/**
	 * Runs on SubtitleParser's worker thread. For each of up to two subtitle paths that exist on
	 * disk, it reloads the offset from the database; when nothing is parsed yet or reload is true,
	 * it also parses the file and builds a new poster delayed by offset * 1000 ms. The map gets
	 * "OK" if either subtitle is usable, the path mapped to false if reading it threw, and "sub2"
	 * if there is no usable second file. A good first file and no second one give {OK=true,
	 * sub2=false}.
	 */
	protected Map<String, Boolean> setSubtitles(boolean reload)
	{
		Map<String, Boolean> resultMap = new HashMap<String, Boolean>();
		if(mMediaFile != null && mMediaFile.hasSubtitles())
		{
			String[] subtitles = mMediaFile.getSubtitles();

			try
			{
				// A first path that is missing on disk adds no entry, so when there is also no
				// usable second file the map lacks "OK" and the parser disables subtitles.
				if(Utils.fileExists(subtitles[0]))
				{
					MediaFile file1 = (MediaFile)getDataAdapter().get(subtitles[0]);

					mSub1Offset = file1.getOffset();

					if(mSubtitleFile1 == null || reload)
					{
						mSubtitleFile1 = new SubtitleFile(file1.getEncoding());
						mSubtitleFile1.parseFile(subtitles[0]);
						mSubtitle1Poster = new SubtitlePoster(mSubtitleFile1,
									mSubtitle1Txt,
									sub1Handler);
						mSubtitle1Poster.setDelay(mSub1Offset * 1000);
						Log.i("PlayerActivityBase", "Got sub: " + subtitles[0]);
					}
					resultMap.put("OK", true);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mSubtitle1Poster = null;
				mSubtitleFile1 = null;
				mSub1Offset = 0;
				resultMap.put(subtitles[0], false);
			}
			try
			{
				if(subtitles.length > 1 && Utils.fileExists(subtitles[1]))
				{
					MediaFile file2 = (MediaFile)getDataAdapter().get(subtitles[1]);

					mSub2Offset = file2.getOffset();

					if(mSubtitleFile2 == null || reload)
					{
						mSubtitleFile2 = new SubtitleFile(file2.getEncoding());
						mSubtitleFile2.parseFile(subtitles[1]);
						mSubtitle2Poster = new SubtitlePoster(mSubtitleFile2,
									mSubtitle2Txt,
									sub2Handler);
						mSubtitle2Poster.setDelay(mSub2Offset * 1000);
						Log.i("PlayerActivityBase", "Got sub: " + subtitles[1]);
					}
					resultMap.put("OK", true);
				}
				else
				{
					mSubtitle2Poster = null;
					mSubtitleFile2 = null;
					mSub2Offset = 0;
					resultMap.put("sub2", false);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mSubtitle2Poster = null;
				mSubtitleFile2 = null;
				mSub2Offset = 0;
				resultMap.put(subtitles[1], false);
			}
		}
		return resultMap;
	}

	/**
	 * Collects subtitle media of kind 2 from the data adapter and, for content URIs, every
	 * non-directory subtitle file in filePath. The HashSet merges duplicates by MediaFile equality
	 * before the sorted list goes to the adapter.
	 */
	@Override
	protected void populateSubs()
	{
		HashSet<MediaFile> mSubtitleFilesHash = new HashSet<MediaFile>(getDataAdapter().getMedia(2));
		if(mContentUri != null)
		{
			File directory = new File(filePath);

			File[] files = directory.listFiles();

			if(files != null)
			{
				for(int i = 0; i < files.length; i++)
				{
					if(!(files[i]).isDirectory())
					{
						MediaFile mediaFile = new MediaFile(files[i].getPath(), this);

						if(mediaFile.isSubtitle())
						{
							mSubtitleFilesHash.add(mediaFile);
						}
					}
				}
			}
		}

		mSubtitleFiles = new ArrayList<MediaFile>(mSubtitleFilesHash);
		Collections.sort(mSubtitleFiles);

		subAdapter.setSubtitles(mSubtitleFiles);
		subAdapter.notifyDataSetChanged();
	}

	/**
	 * A storage problem shows dialog 2, but the subtitle list is still rebuilt.
	 */
	@Override
	protected void fetchAndDrawFiles(boolean resync)
	{
		if(!checkStorage())
		{
			showDialog(2);
		}
		populateSubs();
	}

	protected void showAC3NotAvailablePopup()
	{
		showBasicDialog(getResources().getString(R.string.ac3_popup_title),
					getResources().getString(R.string.ac3_popup_msg));
	}

    /**
     * Keeps navigation inside the popup's WebView and updates the back and forward buttons. Back
     * is enabled on any page other than the first one loaded; forward follows canGoForward.
     */
    public class ImdbWebViewClient extends WebViewClient {
        
        private String mFirstUrl = null;
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }
        
        @Override
        public void onPageStarted(WebView view, String url,
                Bitmap favicon) {
            mImdbCurrentUrl = url;
            if (mFirstUrl == null) {
                mFirstUrl = url;
            }
            
            if (mFirstUrl == null || url.equals(mFirstUrl)) {
                mImdbBackBtn.setEnabled(false);
            } else {
                mImdbBackBtn.setEnabled(true);
            }
            
            if (view.canGoForward()) {
                mImdbForwardBtn.setEnabled(true);
            } else {
                mImdbForwardBtn.setEnabled(false);
            }
        }
    }

    /**
     * Popup geometry comes from the IMDb button: width 500, height of button y + 10, placed at
     * button x - 45 and y 5. A button at (700, 400) gives a 500 x 410 popup at (655, 5).
     * Dismissing it restarts the overlay timer and resumes playback if the popup paused it.
     */
    private void showImdbPopup(final Activity context) {
        // Pause video, we don't want disturbances
        if (mMediaPlayerWrapper != null && mMediaPlayerWrapper.isPlaying()) {
            wasPlayingBeforeDialog = true;
            pausePlayback();
        }
        
        // Cancel timer for app overlay, this should be default for in-app popups
        mOverlayHandler.removeCallbacks(mOverlayTask);
        
        int popupWidth = 500;
        int popupHeight = mImdbPt.y + 10;
        
        int deltaX = mImdbPt.x -45;
        int deltaY = 5;
        
        LinearLayout viewGroup = (LinearLayout) context
                .findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        final PopupWindow pw = new PopupWindow(context);
        pw.setContentView(layout);
        pw.setWidth(popupWidth);
        pw.setHeight(popupHeight);
        pw.setFocusable(true);
        pw.setBackgroundDrawable(new BitmapDrawable());
        
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                resetOverlayTask();
                resumeFromDialog();
            }
        });
        
        
        
        // Displaying the popup at the specified location, + offsets.
        pw.showAtLocation(layout, 0, deltaX, deltaY);
        
        // The WebView starts with a cleared cache, JavaScript on and no new windows, then loads
        // the title page for the file's IMDb id; the loading bar hides when progress reaches 100.
        final WebView imdbWebView = (WebView) layout.findViewById(R.id.imdb_webview);
        mIMDBPopupProgress = (ProgressBar) layout.findViewById(R.id.loading);
        
        // Clear cache
        imdbWebView.clearCache(true);
        
        imdbWebView.getSettings().setSupportMultipleWindows(false);
        imdbWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        imdbWebView.getSettings().setJavaScriptEnabled(true);
        imdbWebView.loadUrl("http://m.imdb.com/title/tt" + mMediaFile.getImdbId() + "/");
        imdbWebView.setInitialScale(100);
        imdbWebView.setWebViewClient(new ImdbWebViewClient());
        imdbWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress >= 100) {
                    mIMDBPopupProgress.setVisibility(View.GONE);
                }
            }
        });
        
        mImdbBackBtn = (Button) layout.findViewById(R.id.back_btn);
        mImdbBackBtn.setEnabled(false);
        mImdbBackBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Going back always leaves a page to go forward to, so forward is enabled first.
                if (imdbWebView.canGoBack()) {
                    mImdbForwardBtn.setEnabled(true);
                    imdbWebView.goBack();
                }
            }
        });
        mImdbForwardBtn = (Button) layout.findViewById(R.id.forward_btn);
        mImdbForwardBtn.setEnabled(false);
        mImdbForwardBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (imdbWebView.canGoForward()) {
                    mImdbBackBtn.setEnabled(true);
                    imdbWebView.goForward();
                }
            }
        });
        mImdbRefreshBtn = (Button) layout.findViewById(R.id.refresh_btn);
        mImdbRefreshBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Reloads the last page that started loading.
                imdbWebView.loadUrl(mImdbCurrentUrl);
            }
        });
    }

    /**
     * Empty here; the 3D button's ACTION_DOWN calls it.
     */
    protected void show3DDialog() {
    }

    /**
     * Scales to newHeight with filtering, keeping the aspect ratio; 1280 x 720 to height 100 gives
     * width 177.8, truncated to 177. A null input returns null.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight) {
        if (bm == null) {
            return null;
        }
        int width = bm.getWidth();
        int height = bm.getHeight();
        Log.d("PlayerActivityBase", "Got width x height: " + width + " x " + height);
        
        float ratio = (float)width/height;
        Log.d("PlayerActivityBase", "Got ratio: " + ratio);
        float newWidth = newHeight * ratio;
        Log.d("PlayerActivityBase", "Want width x height: " + newWidth + " x " + newHeight);
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Log.d("PlayerActivityBase", "Got ratio: " + scaleWidth);
        Log.d("PlayerActivityBase", "Got ratio: " + scaleHeight);
        
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                            bm, (int) newWidth, newHeight, true);
        return resizedBitmap;
    }

    /**
     * When offline, only the notice dialog is shown. Otherwise playback pauses, preferences are
     * saved and the progress timer stops. The dialog, the Facebook objects and their listeners are
     * built once and kept in shareDialog. Each call then requests the profile picture when the
     * session is valid and takes a new 250 px high frame at the current position as the
     * screenshot.
     */
    protected void showShareDialog() {
        if (!isOnline()) {
            showNotOnlineDialog();
            return;
        }
        
        if (mMediaPlayerWrapper != null && mMediaPlayerWrapper.isPlaying()) {
            wasPlayingBeforeDialog = true;
            pausePlayback();
        }
        
        savePreferences();
        
        setProgressUpdate(false);
        FlurryAgent.logEvent("Facebook share screen requested");
        if (shareDialog == null) {
            shareDialog = new Dialog(this, R.style.dialogStyle);
                
            shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            shareDialog.setContentView(R.layout.share_dialog);
            
            // Initiate Facebook
            mFacebook = new Facebook(getResources().getString(R.string.facebook_app_id));
            mAsyncRunner = new AsyncFacebookRunner(mFacebook);
            
            // Views for Facebook
            LoginButton mLoginButton = (LoginButton) shareDialog.findViewById(R.id.login);
            mFacebookShareBtn = (Button) shareDialog.findViewById(R.id.share_button);
            mScreenShotImg = (ImageView) shareDialog.findViewById(R.id.screenshot);
            final EditText mCommentTxt = (EditText) shareDialog.findViewById(R.id.comment);
            mProfilePic = (ImageView) shareDialog.findViewById(R.id.profile_picture);
            final ImageButton thumbsUpBtn = (ImageButton) shareDialog.findViewById(R.id.thumbs_up_btn);
            final ImageButton thumbsDownBtn = (ImageButton) shareDialog.findViewById(R.id.thumbs_down_btn);
            final ImageView thumbsUpOverlay = (ImageView) shareDialog.findViewById(R.id.thumbs_up_overlay);
            final ImageView thumbsDownOverlay = (ImageView) shareDialog.findViewById(R.id.thumbs_down_overlay);
            final RelativeLayout screenLayer = (RelativeLayout) shareDialog.findViewById(R.id.screenshot_layer);
            mShareLoading = (ProgressBar) shareDialog.findViewById(R.id.loading);
            screenLayer.setDrawingCacheEnabled(true);
            
            thumbsUpOverlay.setAlpha(180);
            thumbsDownOverlay.setAlpha(180);
            thumbsUpBtn.setOnClickListener(new View.OnClickListener() {
                    
                @Override
                public void onClick(View v) { 
                    thumbsUpOverlay.setVisibility(View.VISIBLE);
                    thumbsDownOverlay.setVisibility(View.INVISIBLE);
                }
            });
            
            thumbsDownBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thumbsUpOverlay.setVisibility(View.INVISIBLE);
                    thumbsDownOverlay.setVisibility(View.VISIBLE);
                }
            });
            
            shareMsg = getResources().getString(R.string.share_msg);
            if (mMediaFile != null) {
                shareMsg = shareMsg.replace("ZZZ", mMediaFile.getFileName()); // Use video filename
            }
            mCommentTxt.setText(shareMsg);
            mFacebookShareBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Sending uploads the screenshot layer's drawing cache as PNG to me/photos.
                    // SampleUploadListener then fetches the photo and SampleRequestListener posts
                    // the feed entry. The dialog closes, the screenshot memory is released and
                    // playback resumes without waiting for the upload.
                    shareMsg = mCommentTxt.getText().toString();
                    
                    try {
                        Bundle params = new Bundle();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // saves the bitmap into the stream
                        screenLayer.getDrawingCache().compress(
                                Bitmap.CompressFormat.PNG,
                                100 /* quality */,
                                baos /* target OutputStream */);
                        byte[] imageBytes = baos.toByteArray();
                        params.putByteArray("picture", imageBytes);
                        params.putString("no_story", "true");
                        mAsyncRunner.request("me/photos", params, "POST", new SampleUploadListener(), null);
                 
                        shareDialog.dismiss();
                        if (mScreenShotImg != null) {
                            mScreenShotImg.destroyDrawingCache();
                        }
                        if (screenShotBitmap != null) {
                            screenShotBitmap.recycle();
                        }
                        screenShotBitmap = null;
                        unbindDrawables(findViewById(R.id.share_dialog_layout));
                        System.gc();
                        prefResumeShare = false;
                        savePreferences();
                        resumeFromDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            
     
            Log.d("PlayerActivityBase", "Attempting to restore FB session");
            SessionStore.restore(mFacebook, PlayerActivityBase.this);
            Log.d("PlayerActivityBase", "Restored: getAccessToken(): " + (mFacebook.getAccessToken() != null ? "<set>" : "null"));
            Log.d("PlayerActivityBase", "Restored: getAccessExpires(): " + mFacebook.getAccessExpires());
            SessionEvents.addAuthListener(new SampleAuthListener());
            SessionEvents.addLogoutListener(new SampleLogoutListener());
            // Login asks for the publish_stream and user_photos permissions. Without a valid
            // session, the share button stays disabled until SampleAuthListener enables it.
            mLoginButton.init(PlayerActivityBase.this, mFacebook, new String[] { "publish_stream", "user_photos" });
            if (!mFacebook.isSessionValid()) {
                Log.e("PlayerActivityBase", "Session is not valid!");
                mFacebookShareBtn.setEnabled(false);
                mProfilePic.setImageBitmap(null);
            } else {
                Log.d("PlayerActivityBase", "Session is valid!");
            }
            
            // Cancelling releases the screenshot the same way sending does, clears prefResumeShare
            // and resumes playback.
            shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mScreenShotImg != null) {
                        mScreenShotImg.destroyDrawingCache();
                    }
                    if (screenShotBitmap != null) {
                        screenShotBitmap.recycle();
                    }
                    screenShotBitmap = null;
                    unbindDrawables(findViewById(R.id.share_dialog_layout));
                    System.gc();
                    prefResumeShare = false;
                    savePreferences();
                    resumeFromDialog();
                }
            });
            shareDialog.setCanceledOnTouchOutside(true);
            shareDialog.setCancelable(true);
        }
        if (mFacebook.isSessionValid()) {
            Log.e("PlayerActivityBase", "Requesting profile pic");
            Bundle parameters = new Bundle();
            parameters.putString("fields", "picture");
            mAsyncRunner.request("me",
                    parameters, "GET",
                    new ProfilePicListener(),
                    null);        
        }
        if (mScreenShotImg == null) {
            mScreenShotImg = (ImageView) shareDialog.findViewById(R.id.screenshot);
        }
        
        if (mMediaPlayerWrapper != null) {
            screenShotBitmap = getResizedBitmap(mMediaPlayerWrapper.getFrameAt(mMediaPlayerWrapper.getCurrentPosition(),
                    mMediaUri), 250);
            mScreenShotImg.setImageBitmap(screenShotBitmap);
            mScreenShotImg.setAdjustViewBounds(true);
        }
        shareDialog.show();
    }

    /**
     * Recursively detaches background drawable callbacks and removes the children of every
     * ViewGroup so the views and bitmaps can be collected; a null view is ignored.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * Not cancelable, so OK is the only way out. It clears prefResumeShare so onCreate does not
     * reopen sharing, then resumes playback.
     */
    public void showNotOnlineDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialogStyle);
        dialog.setContentView(R.layout.basic_dialog);
        dialog.setCancelable(false);
        TextView titleTxt = (TextView) dialog.findViewById(R.id.title);
        TextView msgTxt = (TextView) dialog.findViewById(R.id.msg);
        
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        
        titleTxt.setText(R.string.error);
        msgTxt.setText(R.string.not_online_msg);
        
        okBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                prefResumeShare = false;
                savePreferences();
                resumeFromDialog();
            }
        });
        
        dialog.show();
    }

    /**
     * The picture fetch is started on the UI thread through runOnUiThread, and skipped once the
     * activity is finishing.
     */
    public class ProfilePicListener extends BaseRequestListener {
        private static final String TAG = "ProfilePicListener";
        
        @Override
        public void onComplete(final String response, final Object state) {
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
     * On successful login the session is saved and the share button enabled; failures are only
     * logged.
     */
    public class SampleAuthListener implements SessionEvents.AuthListener {
        
        @Override
        public void onAuthSucceed() {
            if (isFinishing()) return;
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    Log.i("PlayerActivityBase", "FB AUTH SUCCESS!");
                    if (mFacebook.isSessionValid()) {
                        Log.i("PlayerActivityBase", "Back from Login: FB session is valid!");
                        SessionStore.save(mFacebook, PlayerActivityBase.this);
                        mFacebookShareBtn.setEnabled(true);
                    } else {
                        Log.i("PlayerActivityBase", "Back from Login: FB session is not valid!");
                    }
                }
            });
            
        }
     
        @Override
        public void onAuthFail(String error) {
            Log.e("PlayerActivityBase", "LOGIN FAIL!");
        }
    }

    /**
     * Logout shows the share spinner. Once the session is no longer valid, it clears the profile
     * picture and disables sharing.
     */
    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        @Override
        public void onLogoutBegin() {
            mShareLoading.setVisibility(View.VISIBLE);
            Log.e("PlayerActivityBase", "LOGGING OUT!");
        }
        
        @Override
        public void onLogoutFinish() {
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (!mFacebook.isSessionValid()) {
                            mFacebookShareBtn.setEnabled(false);
                            mProfilePic.setImageBitmap(null);
                            mShareLoading.setVisibility(View.INVISIBLE);
                        }
                        
                    }
                });
            }
            
            Log.e("PlayerActivityBase", "LOGGED OUT!");
        }
    }

    /**
     * Pauses playback, refreshes the subtitle list and builds a new picker dialog each time. The
     * adapter edits the map from getSubtitlesMap; OK saves it and reparses with reload.
     * SubtitleParser closes the dialog when done, and the dialog's cancel listener resumes
     * playback.
     */
    private void showSubtitlePickDialog() {
        
        if (mMediaPlayerWrapper != null && mMediaPlayerWrapper.isPlaying()) {
            wasPlayingBeforeDialog = true;
            pausePlayback();
        }
        
        setProgressUpdate(false);
        FlurryAgent.logEvent("Subtitle selection screen requested");
        
        // Fetch
        fetchAndDrawFiles(true);
        
        subtitlePickDialog = new Dialog(this, R.style.dialogStyle);
        
        subtitlePickDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        subtitlePickDialog.setContentView(R.layout.subtitle_browser_layout);
        
        final LinkedHashMap<String, MediaFile> selectedSubtitles = mMediaFile.getSubtitlesMap();
        
        final ProgressBar loadingBar = (ProgressBar) subtitlePickDialog.findViewById(R.id.loading);
        ListView subListView = (ListView) subtitlePickDialog.findViewById(R.id.movie_list);
        final Button okBtn = (Button)subtitlePickDialog.findViewById(R.id.ok_btn);
        final Button cancelBtn = (Button)subtitlePickDialog.findViewById(R.id.cancel_btn);
        final Button getMoreBtn = (Button)subtitlePickDialog.findViewById(R.id.get_subs_btn);
        if (!mMediaFile.hasImdbId()) {
            getMoreBtn.setVisibility(Button.GONE);
        }
        // One search task per dialog, and its button disables itself after the first press, since
        // an AsyncTask can execute only once.
        final SearchSubtitlesTask subTask = new SearchSubtitlesTask();
        
        getMoreBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                subTask.execute(mMediaFile);
                getMoreBtn.setEnabled(false);
                okBtn.setEnabled(false);
                cancelBtn.setEnabled(false);
                loadingBar.setVisibility(View.VISIBLE);
            }
        });
        
       
        // So we can enable or disable loading bar
        subAdapter.setListView(subListView);
        subAdapter.setMediaFile(mMediaFile);
        subAdapter.setSelected(selectedSubtitles);
        subListView.setAdapter(subAdapter);
        
        okBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                mMediaFile.setSubtitles(selectedSubtitles);
                // Save so we can retrieve next time
                getDataAdapter().update(mMediaFile);
                // Then parse immediately
                loadingBar.setVisibility(View.VISIBLE);
                SubtitleParser subParser = new SubtitleParser();
                subParser.setReload(true);
                subParser.execute();
            }
            
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                subtitlePickDialog.cancel();
            }
        });
        
        subtitlePickDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                resumeFromDialog();
            }
        });
        
        subtitlePickDialog.setCanceledOnTouchOutside(true);
        subtitlePickDialog.setCancelable(true);
        
        subtitlePickDialog.show();
    }

	/**
	 * Restarts playback only if a dialog or popup paused it, then clears the flag so a second
	 * dismissal does nothing.
	 */
	protected void resumeFromDialog() {
		if (wasPlayingBeforeDialog && mMediaPlayerWrapper != null) {
    		startPlayback();
    		wasPlayingBeforeDialog = false;
    	}
	}

	/**
	 * The end clock is mTimeNow from onResume plus the remaining time. mTimeNow 20:00, duration
	 * 5400000 ms and position 1800000 ms give 21:00. Skipped when the store_media_file extra is
	 * true.
	 */
	protected void updateTimeEnds(int mediaPosition) {
		boolean storeMediaFile = getIntent().getBooleanExtra("store_media_file", false);
		if (!storeMediaFile) {
			int timeLeftMilli = mMediaDuration - mediaPosition;
			mTimeEnd.setTimeInMillis(mTimeNow.getTimeInMillis() + timeLeftMilli);
			mTimeEndTxt.setText(mFormatter.format(mTimeEnd.getTime()));
		}
	}

	/**
	 * Fails without a measured screen. An unknown or zero stream size forces FULLSCREEN_FIT
	 * whatever was requested. A null mode toggles the current one, so FIT becomes CROPPED and is
	 * sent as wrapper mode 2. A paused player decodes the current frame again so the new mode
	 * shows.
	 */
	protected boolean changeDisplayMode(VideoDisplay mode) {
    	
    	Log.d("PlayerActivityBase", "changeDisplayMode - new mode: " + mode);
    
    	if (mScreenWidth == null || mScreenHeight == null) {
            Log.e("PlayerActivityBase", "!!! changeDisplayMode ERROR : invalid screen size " + mScreenWidth + "*" + mScreenHeight);
            return false;
        }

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
        if (!mMediaPlayerWrapper.isPlaying()) {
        	mMediaPlayerWrapper.decodeFrame(mMediaPlayerWrapper.getCurrentPosition());
        }
    	mDisplayMode = mode;  
        return true;
    }

	/**
	 * Marks the equalizer, virtualizer and bass boost as supported when their type UUIDs from
	 * resources appear in the device's effect list. Each supported effect is created with priority
	 * 0 on audio session 0, the stored levels are applied, and toggleAudioFX finally enables or
	 * disables them. An UnsupportedOperationException ends the setup with the effects created so
	 * far.
	 */
	protected void initialiseAudioFX() {

		try {
			AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
			Log.v("PlayerActivityBase", "Available effects:");
			for (AudioEffect.Descriptor effect : effects) {
				Log.d("PlayerActivityBase",
						effect.name.toString() + ", type: " + effect.type.toString());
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
                // Band levels are in millibels: prefBassEffect 12 with max_eq_gain 1500 gives 1200
                // - 1500 = -300. Bands 1 to 3 stay 0, and num_eq_bands may be at most 5 to stay
                // inside this array.
                EQUALIZER_BANDS[0] = (short) ((prefBassEffect * 100) - getResources().getInteger(R.integer.max_eq_gain));
                EQUALIZER_BANDS[4] = (short) ((prefTrebleEffect * 100) - getResources().getInteger(R.integer.max_eq_gain));
                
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
				// "Virtualizer;strength=N" is the string form that Virtualizer.Settings parses.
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
			uoe.printStackTrace();
		}
	}

	/**
	 * With the preference on, each existing effect is enabled only if it is supported; with it
	 * off, every existing effect is disabled. The button image follows the preference.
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

	/**
	 * Releases the native effect objects; onDestroy calls this together with releasing the player.
	 */
	private void cleanAudioFX() {
		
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
		// Every result goes through authorizeCallback first, and a Facebook object is created if
		// no share dialog has built one.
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
				    	// Request code 6 clears the return-to-player entry and finishes with
				    	// RESULT_OK.
				    	setResult(RESULT_OK);
				    	// delete current resume file        	
						prefResumeFileName = null;
						prefReturnToPlayer = false;
						savePreferences();
						finish();
		} else if (requestCode == 2) {
			// Back from settings: reload preferences, apply the audio effect state, clear the
			// pause markers and resume playback.
			loadPreferences();
			toggleAudioFX();
			pickingSettings = false;
			showSplash = false;
			savePreferences();
			autoPlay = true;
			startPlayback();
			mLoadingBar.setVisibility(View.INVISIBLE);			
		} else if (requestCode == 10) {
				// Back from the IMDb page: resume playback the same way, without reloading
				// preferences.
				pickingSettings = false;
    			showSplash = false;
    			savePreferences();
    			autoPlay = true;
    			startPlayback();
    			mLoadingBar.setVisibility(View.INVISIBLE);			
		} else if (requestCode == 11) {
			// Sharing has finished, so onPause does its normal work again.
			pickingShare = false;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar.equals(mProgressSeek)) {
			// A user drag previews the frame and updates the labels without seeking; the seek
			// happens in onStopTrackingTouch. Time left is shown as a negative value: progress
			// 60000 of 100000 shows -40000 ms as text.
			if (fromUser) {
				mMediaPlayerWrapper.decodeFrame(progress);
				updateTimeEnds(progress);										
				mMediaTimeLeftTxt.setText(Utils.convertTimeToText(progress  - mMediaDuration));
				mMediaElapsedTxt.setText(Utils.convertTimeToText(progress));	
			}
		} else if (seekBar.equals(mVolumeSeek)) {
			if (fromUser) mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeSeek.getProgress(), 0);
		} else if (seekBar.equals(mSuperSharpSeek) && fromUser) {
			// SuperSharp level changes apply at once, with a redecode while paused.
			mMediaPlayerWrapper.setVideoExperienceConfig(superSharpMode, progress);
			if (!mMediaPlayerWrapper.isPlaying()) {
				mMediaPlayerWrapper.decodeFrame(mMediaPlayerWrapper.getCurrentPosition());
			}
		} else if (mCastSeekBar != null && seekBar.equals(mCastSeekBar)) {
			if (fromUser && (CastManager.getInstance().getCastState() == 21
									|| CastManager.getInstance().getCastState() == 24)) {
				// Only the first user change during a drag in cast state 21 or 24 arms
				// mCastSeekPos. The touch listener's ACTION_UP then seeks to the bar's final
				// value.
				if (mCastSeekPos == -1) {
					mCastSeekPos = progress;
					Log.d("PlayerActivityBase","--------Cast SeekPos: " + mCastSeekPos);
				}
			}
		}
	}

	/**
	 * Cancels the pending overlay hide for any bar. For the progress bar, it pauses playback,
	 * remembering whether it was playing, and clears the subtitles and their posters so no text
	 * fires during the seek.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mOverlayHandler.removeCallbacks(mOverlayTask);
		if (seekBar.equals(mProgressSeek)) {
			// pause video so as not to play while seeking
			if (mMediaPlayerWrapper.isPlaying()) {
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

	/**
	 * Releasing within end_buffer ms of the end seeks seek_end_fix ms before the chosen point:
	 * 97000 of 100000 with end_buffer 5000 and seek_end_fix 2000 seeks to 95000. Playback restarts
	 * only if the drag paused it, and the posters are reset for the new position.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		resetOverlayTask();
		if (seekBar.equals(mProgressSeek)) {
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

	/**
	 * Resets each existing poster and reposts it only while playing; when paused, startPlayback
	 * posts it later.
	 */
	private void resetSubtitleTask() {
		if (mSubtitle1Poster != null) {
			mSubtitle1Poster.reset();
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

	/**
	 * Shows the overlay and restarts its hide timer. With hideOptional and a resume point, the
	 * resuming label appears and the progress bar is preset from the stored length and resume
	 * point.
	 */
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
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				mImdbBtn.setVisibility(View.VISIBLE);
			}
		}
		if (hideOptional && mMediaFile != null) {
			if (mMediaFile.hasResume() && useResumePoints) {
				mResumingTxt.setVisibility(View.VISIBLE);
				if (mMediaFile.getLength() > 0 ) {
					mProgressSeek.setMax(mMediaFile.getLength());
					mProgressSeek.setProgress(mMediaFile.getResumePoint());
				}
			}
		}
	}

	/**
	 * Ignored while casting and for http content URIs. Otherwise, on the UI thread, it shows the
	 * minus label for one second and skips back by seek_swipe_time.
	 */
	public void flingLeft() {
		if (!mIsCastConnected) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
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

	/**
	 * Mirror of flingLeft: shows the plus label and skips forward.
	 */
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
	 * Reads the whole image from the URL into memory one byte at a time and decodes it; a failure
	 * returns null. Called from ProfilePicGetter's worker thread.
	 */
	private Bitmap getBitmap(String imageUrl) {     

		Bitmap bitmap = null;
		InputStream in = null;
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
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Marks the cast as disconnected, tears down the session, forgets the device, restores the
	 * video views and stops position polling.
	 */
	private void cleanUpCastConnection() {
		mIsCastConnected = false;
		CastManager.getInstance().teardown();
		mSelectedDevice = null;
		showVideoView();
		if (mCastTimer != null) {
			mCastTimer.cancel();
		}
		mCastTimer = null;
	}

	/**
	 * Gestures on the video: a double tap toggles the display mode, horizontal flings skip, and
	 * single taps toggle the overlay or end subtitle editing.
	 */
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
			// A fling counts when it moves more than 120 px horizontally at more than 200 px/s and
			// no more than 250 px vertically; x going from 600 to 400 is a left fling and skips
			// backwards. Exceptions are swallowed and the fling is ignored.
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
			
			// While casting, taps are consumed and change nothing.
			if(mIsCastConnected){
				return true;
			}
			
			// A tap during subtitle editing only closes the editing UI.
			if (editingSubs) {
				mSubtitle1Layer.setBackgroundResource(android.R.color.transparent);
				mSubtitle2Layer.setBackgroundResource(android.R.color.transparent);
				mSubtitleUsageTxt.setText(R.string.subtitle_usage);
				mSubtitleUsageTxt.setVisibility(View.GONE);
				mSubtitle1OffsetLayer.setVisibility(View.INVISIBLE);
				mSubtitle2OffsetLayer.setVisibility(View.INVISIBLE);
				editingSubs = false;
			} else {

				// Hiding the overlay cancels the pending overlay task; showing it restarts the
				// task.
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

	/**
	 * Drives the progress bar and time labels and handles reaching the end. Positions outside 1 to
	 * mMediaDuration are not shown.
	 */
	protected class ProgressUpdateCDT extends CountDownTimer {
		private long mCountDownInterval = 0;

		public ProgressUpdateCDT(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			mCountDownInterval = countDownInterval;
			int position = mMediaPlayerWrapper.getCurrentPosition();
			Log.d("PlayerActivityBase", "ProgressUpdateCDT " + millisInFuture + " & " + countDownInterval);
			if (position > 0 && position <= mMediaDuration) {
				mMediaElapsedTxt.setText(Utils.convertTimeToText(position));
				mMediaTimeLeftTxt.setText(Utils.convertTimeToText(position - mMediaDuration));
				mProgressSeek.setProgress(position);
			}
			
			// Starts itself, so creating an instance is enough; setProgressUpdate keeps at most
			// one alive.
			start();
		}

		@Override
		public void onFinish() {
			Log.d("PlayerActivityBase", "ProgressUpdateCDT.onFinish");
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
				// Within end_buffer ms of the end of a non-streaming file, each tick takes the
				// end-of-file path. Playlist mode moves to the next file, loops to the first or
				// finishes. Otherwise the file loops by seeking to 0, or the activity finishes
				// with RESULT_OK.
				if (!mMediaFile.isStreaming() && mMediaDuration - position <= getResources().getInteger(R.integer.end_buffer)) {
					FlurryAgent.logEvent("End of movie reached");
					// Playlist handling applies only to files in a folder whose id is not -1 (a file
					// opened from another app may have no folder). Otherwise the single-file loop or
					// finish logic below is used.
					if (prefPlaylistMode && mMediaFile.getFolder() != null && mMediaFile.getFolder().getId() != -1) {
						// With four files, indexes 0 to 2 request the next file; index 3 loops to
						// index 0 only when prefLoopMovie is set.
						if (orderInFolder < mOtherFilesInFolder.size() - 1) {
							playNextFile();
						} else {
							if (prefLoopMovie) {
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

	/**
	 * Parses the response on a worker thread, downloads the URL in its "picture" field and sets
	 * the result as the profile image. JSON and Facebook errors give null and only a log line.
	 */
	public class ProfilePicGetter extends AsyncTask<String, Void, Bitmap> {

		private static final String TAG = "ProfilePicGetter";

		@Override
		protected Bitmap doInBackground(String... response) {
			Log.i(TAG, "Got JSON: " + response[0]);

			try {
				JSONObject jsonObject = Util.parseJson(response[0]);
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

	/**
	 * this called when the underlying media route is selected
	 */
	private final class MediaRouteCastCallback extends MediaRouter.Callback {
		/**
		 * A first selection or a different device sets the file on the HTTP server, builds the API
		 * client and connects; mCastListener.onConnected then starts the cast. Selecting the same
		 * device again recasts from the progress bar in cast state 23; in other states it just
		 * shows the cast panel and sets state 21. Position polling restarts whenever the early
		 * returns are passed.
		 */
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
			if (mSelectedDevice == null)
				mIsFirstTimeSelect = true;
			
			Log.d("PlayerActivityBase", "-------- mIsFirstTimeSelect: "+mIsFirstTimeSelect);

			// Read before the comparison, so isSelectedDeviceDifferent sees the newly chosen
			// device.
			mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
			
			if(!CastManager.getInstance().isSelectedDeviceDifferent(mSelectedDevice) && !mIsFirstTimeSelect) {
				
				int state = CastManager.getInstance().getCastState();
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
			mCastTimer = new CastTimer(Long.MAX_VALUE, 1000);
			
		}

		/**
		 * Tears down the cast and shows the video again; if the back key opened the route dialog,
		 * the player closes too.
		 */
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
			if (router != null && info != null) {
				super.onRouteUnselected(router, info);
			}
			cleanUpCastConnection();
			if(mIsBackPressed) {
				closeScreen();
				finish();
			}			
		}
	}

	/**
	 * Polls the receiver once per second while the cast state is 21. It updates the elapsed text
	 * and seek bar, hides the bar while the position is 0 or less, and switches to the cast-over
	 * texts when the position equals the duration. Any other state cancels it; the constructor
	 * starts it.
	 */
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
								if(curPos<=0){
									mCastSeekBar.setVisibility(View.GONE);									
								}else{
									mCastSeekBar.setVisibility(View.VISIBLE);
								}
								mCastSeekBar.setProgress((int)curPos);
							}
							long totalDur = CastManager.getInstance().getStreamDuration();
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

    /**
     * Self-reposting runnable that shows one subtitle track in step with the player. It alternates
     * two phases. With findNext, it clears the text, finds the first subtitle starting at or after
     * the position plus delay, and waits until then. Otherwise it shows that subtitle and waits
     * for its display time. delay is the offset in ms added to the position: delay 2000 at
     * position 10000 looks up 12000, so a subtitle at 15000 appears 3000 ms later.
     */
    public class SubtitlePoster implements Runnable {

        private static final String TAG = "SubtitlePoster";
        
        private final SubtitleFile file;
        private final TextView textView;
        private final Handler handler;
        
        private boolean findNext = true;
        private Subtitle nextSubtitle = null;
        private long wait = 0;
        private long nextIndex = 0;
        private boolean resumeFromPaused = false;
        private boolean showing = false;
        private long delay = 0;
        
        
        public SubtitlePoster(SubtitleFile file, TextView textView, Handler handler) {
            this.file = file;
            this.textView = textView;
            this.handler = handler;
        }
        
        public void setDelay(long delay)
        {
            // Resetting makes the next run look up the next subtitle with the new offset.
            reset();
            this.delay = delay;
        }

        public void run() {
            // Removing itself first keeps at most one pending run per poster.
            handler.removeCallbacks(this);
            if (mMediaPlayerWrapper != null && mMediaFile.hasSubtitles()) {
                long videoPos = mMediaPlayerWrapper.getCurrentPosition() + delay;
                if (file != null) {
                    if (findNext) { // Hide the current subtitle and look up the next one
                        // Resuming while a subtitle is on screen waits out the rest of its display
                        // time: start 10000, display time 3000 and position 11000 leave 3000 -
                        // 1000 = 2000 ms.
                        if (resumeFromPaused && showing) {
                            if (nextSubtitle != null) {
                                wait = nextSubtitle.getDelay() - (videoPos - nextSubtitle.getStartTime());
                            } else {
                                wait = 0;
                            }
                            Log.d(TAG, "Need to wait: " + wait + "millis more");
                            resumeFromPaused = false;
                            handler.postDelayed(this, wait);
                        } else {
    
                            resumeFromPaused = false;
    
                            updateSubtitleTxt(textView, false, null);
    
                            showing = false;
    
                            // No subtitle at or after the position ends the chain; the next start,
                            // seek or reset posts again.
                            if (file.getTrack().getSubs().ceilingKey(videoPos) == null) {
                                Log.d(TAG, "No more subtitles found");
                            } else {
                                nextIndex = file.getTrack().getSubs().ceilingKey(videoPos);
                                wait = nextIndex - videoPos;
                                Log.d(TAG, "Next subtitles in: " + wait + " millis");
                                nextSubtitle = (Subtitle) file.getTrack().getSubs().get(nextIndex);
                                findNext = false;
                                handler.postDelayed(this, wait);
                            }
                        }
                    } else { // Waiting to show nextSubtitle
                        if (resumeFromPaused) {
                            wait = nextSubtitle.getDelay() - (videoPos - nextSubtitle.getStartTime());
                            Log.d(TAG, "Need to wait: " + wait + "millis more");
                            resumeFromPaused = false;
                            handler.postDelayed(this, wait);
                        } else {
                            Log.d(TAG, "Displaying sub: " + nextSubtitle);
                            updateSubtitleTxt(textView, true, nextSubtitle.getText());
    
                            showing = true;
                            findNext = true;
                            handler.postDelayed(this, nextSubtitle.getDelay());
                        }
                    }
                }
            }
        }
        
        /**
         * Set before reposting after a pause, so the next run computes the remaining wait instead
         * of acting at once.
         */
        public void setResumeFromPaused() {
            resumeFromPaused = true;
            
        }
        
        /**
         * Returns to the look-up phase with nothing showing; the caller posts the poster again.
         */
        public void reset() {
            findNext = true;
            nextSubtitle = null;
            resumeFromPaused = false;
            showing = false;
        }
    }

    /**
     * Parses the selected subtitles with setSubtitles on a worker thread and applies the result
     * map on the UI thread.
     */
    public class SubtitleParser extends AsyncTask<Void, Void, Map<String, Boolean>> {

        private static final String TAG = "SubtitleParser";
        
        private boolean reload = false;
        
        public void setReload(boolean reload) {
            this.reload = reload;
        }
        
        protected Map<String, Boolean> doInBackground(Void... v) {
            return (setSubtitles(reload));
        }
        
        protected void onPostExecute(Map<String, Boolean> resultMap) {
            String[] subtitles = mMediaFile.getSubtitles();
            // With fewer than two paths, all subtitle 2 state is removed.
            if(subtitles == null || subtitles.length < 2) {
                updateSubtitleTxt(mSubtitle2Txt, false, null);
                mSubtitleFile2 = null;
                if(mSubtitle2Poster != null) {
                    sub2Handler.removeCallbacks(mSubtitle2Poster);
                }
                mSubtitle2Poster = null;
            }
            // Any usable subtitle turns subtitles on and shows the offsets; none clears the file's
            // subtitle string and disables subtitles.
            if(resultMap.containsKey("OK")){
                resetSubtitleTask();
                setSubtitleState(SubtitleState.SUB_STATE_ON);
                mSub1OffsetTxt.setText(mSub1Offset + " s");
                mSub2OffsetTxt.setText(mSub2Offset + " s");
                
            } else {
                Log.i(TAG, "No subs found, setting state to disabled");
                mMediaFile.setSubtitleFileString(null);
                setSubtitleState(SubtitleState.SUB_STATE_DISABLED);
            }
            
            if(resultMap.containsKey("sub2")) {
                updateSubtitleTxt(mSubtitle2Txt, false, null);
                mSubtitle2Layer.setVisibility(View.GONE);
            }
            
            if(subtitles != null && subtitles.length > 0) {
                // An entry under a path means that file could not be read, and a dialog names it.
                if (resultMap.get(subtitles[0]) != null) {
                    Log.e(TAG, "Error reading: " + subtitles[0]);
                    showBasicDialog(getResources().getString(R.string.error),
                            getResources().getString(R.string.error_loading_subtitle) + " "
                                    + Utils.getFileNameFromPath(subtitles[0]));
    
                    updateSubtitleTxt(mSubtitle1Txt, false, null);
                    mSubtitle2Layer.setVisibility(View.GONE);
                }
                if (subtitles.length > 1) {
                    if (resultMap.get(subtitles[1]) != null) {
                        Log.e(TAG, "Error reading: " + subtitles[1]);
                        showBasicDialog(getResources().getString(R.string.error),
                                getResources().getString(R.string.error_loading_subtitle) + " "
                                        + Utils.getFileNameFromPath(subtitles[1]));
    
                        updateSubtitleTxt(mSubtitle2Txt, false, null);
                        mSubtitle2Layer.setVisibility(View.GONE);
                    }
                }
            }
            
            //If the user is selecting subtitles and the task has finished, close the dialog
            if (subtitlePickDialog != null && subtitlePickDialog.isShowing()) {
                // Cancelling triggers the picker's cancel listener, which resumes playback.
                subtitlePickDialog.cancel();
            }
        }        
        
    }

    /**
     * Second and third steps of the share chain. Type 1 reads the uploaded photo's "source" URL,
     * shortens it with bit.ly and posts a feed entry with shareMsg and the short link. Type 2
     * reads the new post id and reports success. Errors show dialogs on the UI thread unless the
     * activity is finishing.
     */
    public class SampleRequestListener extends BaseRequestListener {
        private static final String TAG = "SampleRequestListener";
        int type; // 1 is handler for getting image source, 2 sends the actual POST with all necessary data
        
        public SampleRequestListener(int type) {
            this.type = type;
        }
        
        @Override
        public void onComplete(final String response, final Object state) {
            JSONObject jsonf;
            try {
                Log.d(TAG, "Response: " + response.toString());
                String id;
                String imgUrl;
                if(type == 1) {
                    jsonf = Util.parseJson(response);
                    imgUrl = jsonf.getString("source");
                    
                    Url url = Bitly.as(getResources().getString(R.string.bitly_username), getResources().getString(R.string.bitly_key)).call(Bitly.shorten(imgUrl));
                    
                    
                    Bundle params = new Bundle();
                    params.putString("message", shareMsg);
                    params.putString("link", url.getShortUrl());
                    params.putString("caption", "Find out more at www.videoapp.example");
                    mAsyncRunner.request("me/feed", params, "POST", new SampleRequestListener(2), null);
                    
                } else if(type == 2){
                    jsonf = Util.parseJson(response);
                    id = jsonf.getString("id");
                    Log.v(TAG, "Post success: " + id);
                    if(!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Dialog 6 reports a successful post. Dialog 7 is used for
                                // JSON, Facebook and bit.ly errors.
                                showDialog(6);
                                
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "JSON Error in response");
                if(!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showDialog(7);                  
                        }
                    });
                }
            } catch (FacebookError | BitlyException e) {
                Log.w(TAG, "Facebook Error: " + e.getMessage());
                if(!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showDialog(7);
                        }
                    });
                }
            }
        }
    }

    /**
     * First step of the share chain: reads the uploaded photo's id and fetches that object,
     * passing the response to SampleRequestListener(1).
     */
    public class SampleUploadListener extends BaseRequestListener {
        private static final String TAG = "SampleUploadListener";
        
        @Override
        public void onComplete(String response, Object state) {
            JSONObject jsonf;

            try {
                Log.d(TAG, "Response: " + response.toString());
                jsonf = Util.parseJson(response);

                final String id = jsonf.getString("id");              
                
                Bundle params = new Bundle();
                mAsyncRunner.request(id, params, "GET", new SampleRequestListener(1), null);
            } catch (JSONException e) {
                Log.e(TAG, "JSON Error in response");               
                if(!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showDialog(7);                  
                        }
                    });
                }
            } catch (FacebookError e) {
                Log.e(TAG, "Facebook Error: " + e.getMessage());
                if(!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showDialog(7);
                        }
                    });
                }
            }
        }
    }

}
