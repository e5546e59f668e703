package com.drataza.cinexplayer.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.adapter.SubtitleAdapter;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.view.AutoRepeatButton;
import com.dortelix.sdk.RendererRegistrationMethod;
import com.dortelix.sdk.ZappoTVButton;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.ZappoTVMediaItem;
import java.security.InvalidKeyException;
import java.text.Format;
import java.text.SimpleDateFormat;

abstract public class PlayerActivityBase extends BaseBrowserActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	protected Uri mMediaUri;
	protected Uri mContentUri;
	
	protected String alias;

	protected View mPlayerLayout;
	protected RelativeLayout mTopLayout;
	protected LinearLayout mControlsLayout;
	protected ProgressBar mLoadingBar;
	private TextView mTimeNowTxt;
	private TextView mTimeEndTxt;
	protected TextView mResumingTxt;
	protected TextView mMediaTitleTxt;
	protected TextView mMediaElapsedTxt;
	protected TextView mBatteryTxt;
	protected View mBatteryMeterView;

	protected SeekBar mProgressSeek;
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

	protected ImageView mDrataZaImg;
	protected ImageView mDolbyImg;

	private GestureDetector mGestureDetector;
	protected View.OnTouchListener mGestureListener;

	private TextView mFlingRightTxt;
	private TextView mFlingLeftTxt;
	protected Button m3DBtn;
	protected Button mImdbBtn;

	private View mDoneTouchArea;

	private LinearLayout mSuperSharpLeft;
	private LinearLayout mSuperSharpRight;

	private TextView mSuperSharpTxt;
	private TextView mSuperSharpHDSD;
	private SeekBar mSuperSharpSeek;

	protected TextView mSubtitleUsageTxt;

	protected String mFilePath;

	protected FrameLayout mSubtitleFrame;

	protected RelativeLayout mSubtitle1Layer;
	protected LinearLayout mSubtitle1OffsetLayer;
	protected TextView mSubtitle1Txt;
	protected TextView mSub1OffsetTxt;
	protected RelativeLayout mSubtitle2Layer;
	protected LinearLayout mSubtitle2OffsetLayer;
	protected TextView mSubtitle2Txt;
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
	protected LinearLayout mSuperSharpLayer;

	private Animation mFadeInAnim;
	private Animation mFadeOutAnim;
	private Animation mControlsOutAnim;
	private Animation mControlsInAnim;

	private int DEVICE_TYPE = 0;

	protected Format mFormatter;

	protected String base64EncodedPublicKey;

	private boolean zappoTV;
	private boolean httpZappo;

	private ZappoTVButton zappoTVBtn;

	protected Handler mOverlayHandler;

	protected int playerType;

	private String mCountryCode;

	protected boolean wasPlayingBeforeDialog;

	protected boolean useResumePoints;

	public boolean browserLocked;

	private boolean AC3Detected;

	private boolean dolbyEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("PlayerActivityBase", "onCreate");
		super.onCreate(savedInstanceState);

		// A blank or whitespace-only country is treated as no country, leaving mCountryCode null.
		if(getResources().getConfiguration().locale != null)
    		mCountryCode = getResources().getConfiguration().locale.getCountry();
    	if(mCountryCode!=null && mCountryCode.trim().length()==0)
    		mCountryCode = null;
    	if(mCountryCode!=null)
    		Log.d("PlayerActivityBase", "------------ Country Code: " + mCountryCode);
		
		// The screen stays on for as long as this activity's window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mFormatter = new SimpleDateFormat(getResources().getString(
				R.string.date_format));

		// Preferences must load before the orientation choice below reads prefScreenagerMode and
		// before the SuperSharp seek bar is set from prefSuperSharpLevel.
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
		
        // Normal and small screens are always locked to landscape. Large and xlarge screens are
        // locked only when screenager mode is off in resources or in the user preference. Sensor
        // landscape is used only from the API level in min_sensor_api_level; below that, fixed
        // landscape.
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
			
			// A missing "ac3_detected" extra counts as false, so neither the AC3 popup nor Dolby
			// is enabled.
			AC3Detected = getIntent().getExtras().getBoolean(
					"ac3_detected", false);

			// mContentUri is set only when the "uri" extra is present. It later decides whether a
			// new media record is stored.
			if (getIntent().getExtras().getString("uri") != null)
				mContentUri = Uri.parse(getIntent().getExtras().getString(
						"uri"));

			// The path is plain string concatenation, so filePath must carry its trailing
			// separator, e.g. "/sdcard/Movies/" + "a.mp4". Without extras, filePath and fileName
			// keep their prior values and mMediaUri stays null.
			mMediaUri = Uri.parse(filePath + fileName);
			mFilePath = filePath + fileName;
			Log.v("PlayerActivityBase", "Got file path: " + filePath);
			Log.v("PlayerActivityBase", "Got file name: " + fileName);
		}

		MediaFile mf = new MediaFile();
		mf.setFileName(fileName);

		// Player type 1 picks the native or VideoView layout; every other value gets the cinex
		// layout. The layout must be set before any findViewById call below.
		if (playerType == 1) {
			if (getResources().getBoolean(R.bool.use_video_view))
				setContentView(R.layout.video_view_layout);
			else
				setContentView(R.layout.native_layout);
		} else
			setContentView(R.layout.cinex_layout);

		// Subtitle and other views can attach mGestureListener to route their touches into
		// MyGestureDetector.
		mGestureDetector = new GestureDetector(new MyGestureDetector());
		mGestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		};

        // Passing true makes this a timed Flurry event, which runs until it is ended elsewhere.
        FlurryAgent.logEvent("Time in player screen",true);

        mTopLayout = (RelativeLayout) findViewById(R.id.top);

		mControlsLayout = (LinearLayout) findViewById(R.id.controls_bar);
		mSuperSharpLayer = (LinearLayout) findViewById(R.id.supersharp_layer);
		
		// When SuperSharp is disabled the field is nulled, so any later use of mSuperSharpLayer
		// must check for null.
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

		// seek_swipe_time is in milliseconds and is divided as an integer. 10000 shows as "+10",
		// and 1500 would show as "+1".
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

		// Fill-after keeps views at their final alpha once a fade ends. Without it they would snap
		// back to their original visibility.
		mFadeInAnim.setFillAfter(true);
		mFadeOutAnim.setFillAfter(true);

		// The 3D dialog opens on ACTION_DOWN rather than on click. The shadow is only a press
		// highlight, cleared on ACTION_UP. Returning false leaves the button's normal touch
		// handling in place.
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

		// The progress bar starts disabled and empty; nothing in onCreate enables it.
		mProgressSeek.setEnabled(false);
		mProgressSeek.setOnSeekBarChangeListener(this);
		mProgressSeek.setProgress(0);
		mProgressSeek.setSecondaryProgress(0);

		mVolumeSeek.setOnSeekBarChangeListener(this);
		
		mSuperSharpSeek.setOnSeekBarChangeListener(this);
		mSuperSharpSeek.setProgress(prefSuperSharpLevel);

		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The seek bar's max equals the music stream's max index, so each progress step is one
		// volume step of STREAM_MUSIC.
		mVolumeSeek.setMax(mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mVolumeSeek.setProgress(mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));

		Log.v("PlayerActivityBase", "Initialising volume to: + "
				+ mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		mMediaFile = getDataAdapter().get(fileName, filePath);
		
		populateOtherFilesInFolder();
		drawPrevNextButtons();

		// No stored record means a new one is built from the full path. It is persisted only when
		// no content URI was passed and the "store_media_file" extra is false or absent.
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
		
		
		
		// If audio effects are disabled or the API level is too low, a stored true preference is
		// forced off. initialiseAudioFX then runs with the flag false, and the change is
		// committed. Any exception is only logged, so onCreate carries on.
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

		// The was-playing flag moves from the saved preferences into wasPlayingBeforeDialog and is
		// cleared and saved. This way a later recreation does not apply it a second time.
		if (prefResumeShare) {
			if(prefWasPlayingBeforeShare) {
				prefWasPlayingBeforeShare = false;
				wasPlayingBeforeDialog = true;
				savePreferences();
			}
			showShareDialog();
		}
		
		// The 3D button is always hidden here, whatever the layout declares.
		m3DBtn.setVisibility(View.GONE);
		
		// By this point mMediaFile is never null. The IMDb button stays only when the feature is
		// enabled, the file has an IMDb id, and the screen is not portrait.
		if(!getResources().getBoolean(R.bool.enable_imdb_popup) || !mMediaFile.hasImdbId() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mImdbBtn.setVisibility(View.GONE);
		}
		
		calculateScreenAndPlayerHeight();

		setupSubtitleDrag();
		
		// In landscape the browser layout may be absent from the inflated layout, hence the null
		// check.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			loadBrowser();		
		} else {
			if(mBrowserLayout!=null)
				mBrowserLayout.setVisibility(View.GONE);
		}
		
		if(AC3Detected) {
			if(getResources().getBoolean(R.bool.ac3_popup))
				showAC3NotAvailablePopup();
			
			if(getResources().getBoolean(R.bool.dolby_enabled)) {
				dolbyEnabled = true;
			}
		}
		
		// The zappoTV flag is set only after initialize returns. An InvalidKeyException leaves it
		// false and skips both the HTTP server start and the media setup on the button.
		if(getResources().getBoolean(R.bool.zappo_tv) && zappoTVBtn!=null) {
			try {
				ZappoTVController.initialize(this,
						getString(R.string.zappo_tv_dev_key),
						base64EncodedPublicKey, RendererRegistrationMethod.FREE);
				zappoTV = true;
				Log.i("PlayerActivityBase", "Initialised ZappoTV");

				// The server is started only for local files and only if it is not already
				// running. httpZappo records that this activity is the one that started it.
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
		
		initCastDevice();
	}

}
