/*
 * Plays the stream URL from the launching intent full-screen in a VideoView and, when a boolean
 * resource enables casting, lets the user move playback to a cast device. onCreate reads the
 * extras, wires the player listeners and the media router in initVideoControls, starts playback,
 * and polls until the position leaves zero so it can hide the loading view. Selecting a route
 * connects CastManager with mCastListener. Once connected, the local view is paused and hidden
 * behind cast controls, and a CastTimer polls CastManager each second to refresh the labels and
 * seek bar. Unselecting the route, or an interrupted or failed cast session, runs
 * cleanupCastConnection, which tears casting down and resumes local playback. onDestroy sets
 * mIsDestroyed, and most callbacks check it first so they do nothing after teardown.
 */
package com.drataza.cinexplayer.activities;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaStatus;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.chromecast.CastManager;
import com.drataza.cinexplayer.chromecast.ICastCallbackListener;
import com.drataza.cinexplayer.core.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * This class represents the Video Player that plays Progressive Videos
 * It is main window as you press the stream and come into sight
 * 
 */
public class StreamVideoPlayerActivity extends ActionBarActivity
		implements SurfaceHolder.Callback, MediaPlayer.OnBufferingUpdateListener {
	
	private static final String TAG = StreamVideoPlayerActivity.class.getName();
	
	private VideoView mVideoView = null; // The Video view to render the surface for independent Stream
	private View mProgressLayoutView = null; // Loading/Progress layout view
	/**
	 * Set only in onDestroy, and read by the player, cast and timer callbacks so that events
	 * arriving after teardown are ignored.
	 */
	private boolean mIsDestroyed = false; // Whether the activity has been destroyed
	/**
	 * Set when start throws or the error listener runs; when true, onDestroy skips stopPlayback.
	 */
	private boolean mIsError = false; // To check whether player is in error mode
	
	private MediaController mMediaController = null; // Embedded transport controls
	private String mStreamUrl = null; // The stream URL to provide
	private String mStreamTitle = null; // The title to display
	
	// Flags to be shown
	private static final int MINIMIZED_SOFTKEYS = 0x80000000;
	/**
	 * Passed as the mask to setFlags in onCreate with FLAG_FULLSCREEN as the value, so fullscreen
	 * is turned on and the MINIMIZED_SOFTKEYS bit, which is in the mask but not the value, is
	 * cleared.
	 */
	private static final int FLAG_MASK = WindowManager.LayoutParams.FLAG_FULLSCREEN | MINIMIZED_SOFTKEYS;
	
	// To support Google Cast
	private MediaRouter mRouter;
	private MediaRouter.Callback mCallback;
    private MediaRouteSelector mSelector;
    /**
     * Null until a route is selected, and reset to null by cleanupCastConnection; onRouteSelected
     * uses null to tell a first selection from a reselection.
     */
    private CastDevice mSelectedDevice = null;
    
    // Whether Casting is connected or not
    private boolean mIsCastConnected = false;
    /**
     * Read from a resource in onCreate; when false, the router is never set up, the route menu is
     * not inflated and the route callbacks return at once.
     */
    private boolean mIsChromeCastSupported = false;
    /**
     * Set to true by onLoadSuccess and to false by onLoadFailed.
     */
    private boolean mIsLoadSuceess = false;
    /**
     * Looked up only when casting is supported; CastTimer sets its maximum and progress from the
     * cast stream duration and position.
     */
    private SeekBar mCastSeekBar = null;
    
    /**
     * Milliseconds taken from VideoView.getDuration, which returns -1 before the player is
     * prepared; onLoadSuccess hides the seek bar when this is zero or negative.
     */
    private int mFileDuration = 0;
    private int mCurPos = 0;
    /**
     * Overwritten in onCreate by the channel extra, which may be null. An id starting with "v" or
     * "V" selects content type 18 instead of 17 when casting.
     */
    private String mChannelId = "2051";
    
    // Explicitly Intent Extras
 	public static final String EXTRA_STREAM_URL = "com.drataza.cinxexplayer.EXTRA_M3U8_URL";
 	public static final String EXTRA_STREAM_TITLE = "com.drataza.cinxexplayer.EXTRA_STREAM_TITLE";
 	public static final String EXTRA_CHANNEL_ID = "com.drataza.cinexplayer.EXTRA_CHANNEL_ID";
    
    /**
     * To handle Network Connectivity changes
     * In this case, it will detect network disconnection, and finish the video playback
     */
	private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "-------- onReceive State -------");
            if (intent.getExtras() != null) {
                NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);

                if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                    Log.d(TAG, "-------- Network State: Connected ------");
                } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    Log.d(TAG, "-------- Network State: Disconnected ------");
                    displayToast(getString(R.string.conn_lost), Toast.LENGTH_LONG);
                    finish();
                }
            }
	    }
	};

	/**
	 * Country of the current locale, or null when there is no locale or its country is blank; it
	 * is passed through to castVideo.
	 */
	private String mCountryCode = null; // The country code
	
	/**
	 * Call Back Listener to implement for capturing events from Cast Mananger
	 */
	private ICastCallbackListener mCastListener = new ICastCallbackListener() {
		
		@Override
		public void onConnectionFailed() {}
		
		// Runs once CastManager reports a connection. It swaps the local player for the cast
		// controls and casts the same channel, title, URL and country. For example, id "V12"
		// lowercases to "v12", so content type 18 is sent; id "2051" keeps 17.
		@Override
		public void onConnected() {
			if (mIsDestroyed)
				return;
			
			mIsCastConnected = true;
			
			hideVideoView();
            int contentType = 17;
			if (mChannelId != null && mChannelId.toLowerCase().startsWith("v"))
				contentType = 18;
			
			CastManager.getInstance().castVideo(mChannelId, mStreamTitle, mStreamUrl,
					1, contentType, mCountryCode, 0);
		}
		
		@Override
		public void onLoadSuccess() {
			if (mIsDestroyed)
				return;
			
			mIsLoadSuceess = true;
			if (mVideoView != null) {
				mFileDuration = mVideoView.getDuration();
			}
			
			if (mCastSeekBar != null) {
				if (mFileDuration <= 0)
					mCastSeekBar.setVisibility(View.GONE);
				else {
					mCastSeekBar.setVisibility(View.VISIBLE);
					mCastSeekBar.setMax(mFileDuration);
				}
			}
			
			if (mCastTimer != null)
				mCastTimer.cancel();
			// A countdown of Long.MAX_VALUE milliseconds never finishes in practice, so the timer
			// ticks every second until cancel is called; the constructor starts it.
			mCastTimer = new CastTimer(Long.MAX_VALUE, 1000);
		}
		
		@Override
		public void onLoadFailed() {
			if (mIsDestroyed)
				return;
			
			mIsLoadSuceess = false;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Log.d(TAG, "-------  onLoadFailed------");
					Toast.makeText(StreamVideoPlayerActivity.this,
							getString(R.string.cast_media_load_failed), Toast.LENGTH_LONG).show();
				}
			});
		}
		
		@Override
		public void onResumeSuccess() {}
		
		@Override
		public void onPauseSuccess() {}
		
		@Override
		public void onIdle(final int idleReason) {
			if (mIsDestroyed)
				return;
			
			if (idleReason
					== MediaStatus.IDLE_REASON_CANCELED) {
				Log.d(TAG, "-------  IDLE_REASON_CANCELED ------");
			} else if (idleReason
					== MediaStatus.IDLE_REASON_FINISHED) {
				// Trigger End of Stream Event
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Log.d(TAG, "-------  IDLE_REASON_FINISHED ------");
						Toast.makeText(StreamVideoPlayerActivity.this,
								getString(R.string.cast_complete),
								Toast.LENGTH_LONG).show();
					}
				});
				
			} else if (idleReason
					== MediaStatus.IDLE_REASON_INTERRUPTED
					|| idleReason
					== MediaStatus.IDLE_REASON_ERROR) {
				// Notify Streaming Error
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (idleReason == MediaStatus.IDLE_REASON_INTERRUPTED) {
							Log.d(TAG, "-------  IDLE_REASON_INTERRUPTED ------");
							Toast.makeText(StreamVideoPlayerActivity.this,
								getString(R.string.cast_session_interrupted),
								Toast.LENGTH_LONG).show();
						} else if (idleReason == MediaStatus.IDLE_REASON_ERROR) {
							Log.d(TAG, "-------  IDLE_REASON_ERROR ------");
							Toast.makeText(StreamVideoPlayerActivity.this,
									getString(R.string.cast_session_error),
                                    Toast.LENGTH_LONG).show();
						}
						
						// Runs inside the same UI-thread runnable after the toast, so local
						// playback resumes right after the message appears.
						cleanupCastConnection();
					}
				});
			}
		}
	};
	
	/**
	 * At most one poll timer is kept, because each place that creates one cancels the previous one
	 * first; cleanupCastConnection and onDestroy cancel it and set the field to null.
	 */
	private CastTimer mCastTimer = null;
	
	/**
	 * CountDownTimer used as a one-second poller of the cast session; onFinish is empty because
	 * the countdown is effectively endless.
	 */
	private class CastTimer extends CountDownTimer {

		public CastTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			start();
		}
		
		@Override
		public void onFinish() {}
		
		@Override
		public void onTick(long millisUntilFinished) {
			// Keeps polling only while the cast state is 21 and cancels itself on any other state.
			// Label and seek-bar updates are posted to the UI thread.
			if (mIsDestroyed)
				this.cancel();
			
			if (CastManager.getInstance().getCastState() == 21) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						long curPos = CastManager.getInstance().getCurrentStreamPosition();
						long totalDuration = CastManager.getInstance().getStreamDuration();
						TextView tv = (TextView) findViewById(R.id.text_view_time_elapsed);
						TextView tv1 = (TextView) findViewById(R.id.text_view_total_duration);
						
						Log.d(TAG, "---------- Total Duration: " + totalDuration);
						// With content type 18, the position, duration and seek bar are shown;
						// with 17, both time labels are hidden and only the elapsed text is
						// updated.
						if (mContentType == 18) {
							// For example, duration 60000 and position 60000 end the cast display,
							// while a duration of 0 never does, so a stream with no known length
							// keeps polling.
							if (totalDuration > 0 && totalDuration == curPos) {
								// That is complete, so end the Casting mode
								try {
									findViewById(R.id.text_view_time_elapsed).setVisibility(View.GONE);
									findViewById(R.id.text_view_total_duration).setVisibility(View.GONE);
									findViewById(R.id.imageview_chrome_cast_play_pause).setVisibility(View.GONE);
									findViewById(R.id.seekbar_cast_volume).setVisibility(View.GONE);
									
									TextView title = (TextView) findViewById(R.id.textview_cast_video_title);
									if (title != null) {
										title.setText(getString(R.string.cast_over));
									}
									
									TextView tv2 = (TextView) findViewById(R.id.text_view_cast_over);
									if (tv2 != null) {
										tv2.setVisibility(View.VISIBLE);
										tv2.setText(getString(R.string.press_back));
									}
									
									// Stops the poller so a later tick cannot show the hidden
									// labels again.
									CastTimer.this.cancel();
									return;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							if (mCastSeekBar != null) {
								if (mCastSeekBar.getVisibility() == View.GONE)
									mCastSeekBar.setVisibility(View.VISIBLE);
								mCastSeekBar.setMax((int)totalDuration);
								// While mCastSeekPos is -1, the seek bar follows the cast position
								// on every tick.
								if (mCastSeekPos == -1)
									mCastSeekBar.setProgress((int)curPos);
							}
						} else {
							if (tv != null)
								tv.setVisibility(View.GONE);
							if (tv1 != null)
								tv1.setVisibility(View.GONE);
						}
						
						if (tv != null) {
							tv.setText(Utils.convertTimeToText(curPos));
						}
						
						if (mCastSeekBar != null && mCastSeekBar.getVisibility() != View.GONE
								&& mCastSeekPos == -1) {
							mCastSeekBar.setProgress((int) curPos);
						}
					}
				});
			} else
				this.cancel();
		}
		
	}
	
	/**
	 * Router callback registered in initVideoControls and removed in onDestroy; it starts and ends
	 * cast sessions as the user picks or drops a device.
	 */
	final private class MyCallback extends MediaRouter.Callback {
		
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
			if (mIsDestroyed || !mIsChromeCastSupported)
				return;
        	// Must be decided before mSelectedDevice is overwritten below, since the earlier null
        	// could not be seen afterwards.
        	boolean mIsFirstTimeSelect = false;
        	if (mStreamTitle != null)
        		FlurryAgent.logEvent("Chromecast On: Playing Channel " + mStreamTitle);
        	Log.d(TAG, "---------- onRouteSelected -------");
        	mIsRouteSelected = true;
        	
            if (mSelectedDevice == null)
            	mIsFirstTimeSelect = true;
            
            mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
            // A first selection, or a device different from CastManager's, builds a new client and
            // connects, and casting then starts in mCastListener.onConnected. Reselecting the same
            // device either casts afresh (state 23 with a URL) or only shows the cast controls and
            // sets state 21.
            if (!CastManager.getInstance().isSelectedDeviceDifferent(mSelectedDevice) &&
            		!mIsFirstTimeSelect) {
            	// This is running Case
            	if (CastManager.getInstance().getCastState() == 23 &&
            			mStreamUrl != null) {
            		Log.d(TAG, "------- Casting Afresh Again ------");
            		hideVideoView();
            		// The listener is set again before castVideo so load and idle events for this
            		// request reach this activity.
            		CastManager.getInstance().setCastCallbackListener(mCastListener);
                    int contentType = 17;
        			if (mChannelId != null && mChannelId.toLowerCase().startsWith("v"))
        				contentType = 18;
        			
        			CastManager.getInstance().castVideo(mChannelId, mStreamTitle, mStreamUrl,
        					1, contentType, mCountryCode, 0);
            	} else {
            		hideVideoView();
            		// State 21 is the one CastTimer polls in, so the timer started below begins
            		// updating the cast controls.
            		CastManager.getInstance().setCastState(21);
            	}
            } else {
            	CastManager.getInstance().initGoogleApiClient(mSelectedDevice, getApplicationContext());
	            CastManager.getInstance().setCastCallbackListener(mCastListener);
	            CastManager.getInstance().connect();
            }
            
			// Prepare and await in a Timer to get the media status
			if (mCastTimer != null)
				mCastTimer.cancel();
			mCastTimer = new CastTimer(Long.MAX_VALUE, 1000);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
			if (mIsDestroyed || !mIsChromeCastSupported)
				return;
        	if (mStreamTitle != null)
        		FlurryAgent.logEvent("Chromecast Off: Stopped Channel " + mStreamTitle);
        	mIsRouteSelected = false;
        	cleanupCastConnection();
        	if (mIsBackPressed)
        		finish();
        }
    }

	/**
	 * Stays 17 unless initVideoControls finds an id starting with "v", which makes it 18. In cast
	 * mode, 17 hides the seek bar and time labels.
	 */
	private int mContentType = 17;
	
	/**
	 * Order matters: the extras must be read before initVideoControls, which sets the video path
	 * from mStreamUrl and picks the content type from mChannelId, and the controls must be wired
	 * before playVideo starts the view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stream_video_view);
		
		mIsChromeCastSupported = getResources().getBoolean(R.bool.use_chrome_cast);
		
		if (getResources().getConfiguration().locale != null)
			mCountryCode = getResources().getConfiguration().locale.getCountry();
		// A blank country such as "  " is turned into null, so castVideo receives either a real
		// code or null.
		if (mCountryCode != null && mCountryCode.trim().length() == 0)
			mCountryCode = null;
		
		ActionBar bar = getActionBar();
		// With casting, the action bar stays to hold the route button but shows neither home nor
		// title; without casting it is hidden.
		if (mIsChromeCastSupported) {
			if (bar != null) {
				bar.setDisplayShowHomeEnabled(false);
				bar.setDisplayShowTitleEnabled(false);
			}
		} else
			if (bar != null)
				bar.hide();
		
		// Keep the Device Awake, just watching movies!
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				FLAG_MASK);
		
		// Registered here and unregistered in onDestroy, so a network loss ends playback only
		// while the activity is alive.
		registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		mProgressLayoutView = findViewById(R.id.loading_view);
		mVideoView = (VideoView) findViewById(R.id.video_view);
		
		mStreamUrl = getIntent().getStringExtra(EXTRA_STREAM_URL);
		mStreamTitle = getIntent().getStringExtra(EXTRA_STREAM_TITLE);
        mChannelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
		
		if (mStreamTitle != null)
			FlurryAgent.logEvent("Playing Stream from channel: " + mStreamTitle);
		if (mStreamUrl != null)
			FlurryAgent.logEvent("Playing Stream from URL: " + mStreamUrl);
		
		initVideoControls();
		playVideo();
		
		try {
			// Runs every second on a background Timer thread. Once the playback position leaves 0,
			// it hides the loading view on the UI thread and cancels its task; it also cancels
			// once the activity is destroyed.
			new Timer().schedule(new TimerTask() {
				
				@Override
				public void run() {
					Log.d(TAG, "------ Timer: run() -------");
					if (mIsDestroyed) {
						this.cancel();
						return;
					}
					// The field is copied into a local so the check and the calls below use the
					// same reference, even if onDestroy sets the field to null in between.
					VideoView videoView = mVideoView;
					if (videoView != null && mProgressLayoutView != null && videoView.getCurrentPosition() != 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProgressLayoutView.setVisibility(View.GONE);
							}
						});
						this.cancel();
					}
				}
			}, 0, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Sets mIsDestroyed before releasing anything, then unregisters the receiver, stops local
	 * playback unless an error was recorded, removes the router callback, tears down CastManager
	 * and cancels the poll timer.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.d(TAG, "------- onDestroy -------");
		
		if (mStreamTitle != null)
			FlurryAgent.logEvent("Stopping channel stream: " + mStreamTitle);
		if (mStreamUrl != null)
			FlurryAgent.logEvent("Stopping channel URL stream: " + mStreamUrl);
		
		mIsDestroyed = true;
		
		if (mNetworkStateReceiver != null)
			unregisterReceiver(mNetworkStateReceiver);
		// Set to null after unregistering so the null check above skips unregistering a second
		// time.
		mNetworkStateReceiver = null;
		
		if (mVideoView != null && !mIsError) {
			mVideoView.stopPlayback();
		}
		
		mVideoView = null;
		
		if (mRouter != null)
			mRouter.removeCallback(mCallback);
		
		CastManager.getInstance().teardown();
		if (mCastTimer != null)
			mCastTimer.cancel();
		mCastTimer = null;
		// Clear the Flag that keeps the device ON
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.d(TAG, "------- onDestroy Ends -----------");
	}
	
	
	/**
	 * Does all the work of starting the player
	 */
	private void playVideo() {
		try {
			mVideoView.start();
		} catch (Exception e) {
			e.printStackTrace();
			mIsError = true;
			displayToast(getString(R.string.unknown_error) + ":" + e.toString(), Toast.LENGTH_LONG);
			finish();
		}
	}
	
	/**
	 * Read the URI, try playing it now
	 */
	private void initVideoControls() {
		// Wires the VideoView with a controller, the URL, the prepared, error and completion
		// listeners and the surface callback. When casting is supported, it also sets up the media
		// router and picks the content type.
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		
		// Embedded Media Controller at the Bottom
		mMediaController = new MediaController(this); 
		mMediaController.setAnchorView(mVideoView);
		mVideoView.setMediaController(mMediaController);
		
		mVideoView.setVideoPath(mStreamUrl);
		mVideoView.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.d(TAG, "------- onPrepared -----");
				if (mIsDestroyed)
					return;
				// The buffering listener is attached only here, because the MediaPlayer is first
				// handed out by this callback.
				mp.setOnBufferingUpdateListener(StreamVideoPlayerActivity.this);
			}
		});
		
		mVideoView.setOnErrorListener(new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mIsDestroyed)
					return false;
				// Each handled error sets mIsError, shows a message chosen by the error kind, and
				// finishes the activity.
				mIsError = true;
				Log.d(TAG, "----------- onError --------");
				
				if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
					// This stream is not supported on mobile
					// So just Finish this activity
					displayToast(getString(R.string.stream_no_support_progressive), Toast.LENGTH_LONG);
				} else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
					displayToast(getString(R.string.conn_lost), Toast.LENGTH_LONG);					
				} else {
					displayToast(getString(R.string.unknown_error), Toast.LENGTH_LONG);
				}
				finish();
				// Returning true marks the error as handled, so VideoView's own error handling
				// does not run after finish() is requested.
				return true;
			}
		});
		
		mVideoView.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d(TAG, "----------- onFinish --------");
				// Reaching the end of the stream closes the player screen.
				finish();
			}
		});
		
		// Surface callbacks show the media controller whenever the surface is created.
		mVideoView.getHolder().addCallback(this);
		mVideoView.requestFocus();
		
		// Get the Duration of the file
		mFileDuration = mVideoView.getDuration();
		
		if (mIsChromeCastSupported) {
			mRouter = MediaRouter.getInstance(this.getApplicationContext());
			mSelector =
			    new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(CastManager.APPLICATION_ID))
			        .build();
			mCallback = new MyCallback();
			// The active-scan flag makes the router search for cast devices while this callback is
			// registered; updateSelectedRoute then aligns the selected route with the selector.
			mRouter.addCallback(mSelector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
			mRouter.updateSelectedRoute(mSelector);
			
			mCastSeekBar = (SeekBar) findViewById(R.id.seekbar_cast_volume);
			
			// Make the Cast Volume Bar Gone
			if (mChannelId != null && mChannelId.toLowerCase().startsWith("v"))
				mContentType = 18;
			
			if (mCastSeekBar != null && mContentType == 17) {
				mCastSeekBar.setVisibility(View.GONE);
			}
		}
	}

	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mIsDestroyed)
			return;
		
		Log.d(TAG, "-------- surfaceCreated ------");
		if (mMediaController != null)
			mMediaController.show();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mIsDestroyed)
			return;
		
		Log.d(TAG, "-------- Surface Destroyed ------");
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mIsDestroyed)
			return;
		
		Log.d(TAG, "-------- onBufferingUpdate: " + percent);
		if (percent == 100) {
			mProgressLayoutView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Posts through runOnUiThread so the network receiver and the player and cast callbacks can
	 * all call it.
	 */
	private void displayToast(final String messge, final int duration) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(StreamVideoPlayerActivity.this, messge, duration).show();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		if (mIsChromeCastSupported) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.chromecast_actionbar_menu, menu);
			
			MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
			MediaRouteActionProvider mediaRouteActionProvider =
			                (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
			        // Set the MediaRouteActionProvider selector for device discovery.
			        if (mediaRouteActionProvider != null) {
			            mediaRouteActionProvider.setRouteSelector(mSelector);
			            mMediaRouteActionProvider = mediaRouteActionProvider;
			        }
		}
	    return true;
	}
	
	private MediaRouteActionProvider mMediaRouteActionProvider = null;
	
	/**
	 * Enters cast mode: pauses and hides the local video and controller, and shows the cast
	 * controls with the total duration, the device name in the title and a pause icon. It sets
	 * mIsCastControlsShown for onBackPressed.
	 */
	private void hideVideoView() {
		mIsCastControlsShown = true;
		if (mProgressLayoutView != null)
			mProgressLayoutView.setVisibility(View.GONE);
		
		if (mMediaController != null)
			mMediaController.setVisibility(View.GONE);
		if (mVideoView != null) {
			mVideoView.pause();
			mVideoView.setVisibility(View.GONE);
		}
		
		findViewById(R.id.player_cast_controls).setVisibility(View.VISIBLE);
		
		TextView tv = (TextView) findViewById(R.id.text_view_total_duration);
		if (tv != null) {
			tv.setText(Utils.convertTimeToText(mFileDuration));
			// With content type 17, both time labels stay hidden in cast mode, while the duration
			// text is still set.
			if (mContentType == 17)
				tv.setVisibility(View.GONE);
		}
		
		tv = (TextView) findViewById(R.id.text_view_time_elapsed);
		if (tv != null && mContentType == 17)
			tv.setVisibility(View.GONE);
		
		tv = (TextView) findViewById(R.id.textview_cast_video_title);
		if (tv != null && mSelectedDevice != null) {
			String title = mSelectedDevice.getFriendlyName();
			if (title != null)
				tv.setText("Playing at " + title);
		}
		
		ImageView cast = (ImageView) findViewById(R.id.image_view_cast_icon);
		if (cast != null) {
			// Clicking the cast icon toggles the cast session between play and pause through the
			// listener below.
			cast.setOnClickListener(mOnPlayPLauseClickListner);
		}
		cast = (ImageView)findViewById(R.id.imageview_chrome_cast_play_pause);
		if (cast != null)
			cast.setImageResource(R.drawable.btn_pause_normal);
	}
	
	private boolean mIsCastControlsShown = false;

	/**
	 * Undoes hideVideoView and resumes local playback with start.
	 */
	private void showVideoView() {
		mIsCastControlsShown = false;
		if (mMediaController != null)
			mMediaController.setVisibility(View.VISIBLE);
		if (mVideoView != null) {
			mVideoView.setVisibility(View.VISIBLE);
			mVideoView.start();
		}
		
		findViewById(R.id.player_cast_controls).setVisibility(View.GONE);
	}
	
	private boolean mIsRouteSelected = false;
	
	@Override
	public void onBackPressed() {
		MediaRouteButton button = mMediaRouteActionProvider != null
				? mMediaRouteActionProvider.getMediaRouteButton() : null;
		
		if (mIsCastControlsShown) {
			if (button != null) {
				mIsBackPressed = false;
		        button.showDialog();
		        mIsBackPressed = true;
			}
		} else if (mIsRouteSelected && !mIsCastControlsShown) {
			if (button != null) {
				mIsBackPressed = false;
		        button.showDialog();
		        mIsBackPressed = true;
			}
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handle the hardware key events to invoke Volume Control
		boolean state = true;
		final int action = event.getAction();
	    final int keyCode = event.getKeyCode();
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
				keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (CastManager.getInstance().getCastState() != 23)
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_DOWN)
					CastManager.getInstance().volumeUp();
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN)
					CastManager.getInstance().volumeDown();
				break;
			default:
				state = super.dispatchKeyEvent(event);
			}
			else
				return super.dispatchKeyEvent(event);
			return state;
		}
		return super.dispatchKeyEvent(event);
	}
	
	private boolean mIsBackPressed = false;
	
	/**
	 * Uses CastManager.isPlaying to decide the toggle: a playing session gets the play icon and is
	 * paused; otherwise the pause icon is shown and playback resumes.
	 */
	private OnClickListener mOnPlayPLauseClickListner = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.d(TAG, "-------- Cast Icon CLicked -------");
			ImageView iv = (ImageView)findViewById(R.id.imageview_chrome_cast_play_pause);
			if (CastManager.getInstance().isPlaying()) {
				if (iv != null) {
					iv.setImageResource(R.drawable.btn_play_normal);
				}
				CastManager.getInstance().pauseCasting();
			} else {
				if (iv != null) {
					iv.setImageResource(R.drawable.btn_pause_normal);
				}
				CastManager.getInstance().resumePlay();
			}
		}
	};
	
	/**
	 * While this is -1, CastTimer sets the seek-bar progress from the cast position on each tick.
	 */
	private int mCastSeekPos = -1;
	
	/**
	 * Shared by route unselect and by an interrupted or failed cast. It tears down CastManager and
	 * forgets the device, so the next selection counts as first. It then returns to local video
	 * and stops the poll timer.
	 */
	private void cleanupCastConnection() {
        mCurPos = 0;
        mIsCastConnected = false;
        Log.d(TAG, "---------- onRouteUnselected -------");
		CastManager.getInstance().teardown();
		mSelectedDevice = null;
		showVideoView();
		if (mCastTimer != null)
			mCastTimer.cancel();
		mCastTimer = null;
	}
}
