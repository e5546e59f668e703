/*
 * Plays a video ad through the IMA SDK before handing the viewer on to StreamVideoPlayerActivity
 * with the channel stream. onCreate reads the channel extras (filling in defaults), registers a
 * connectivity receiver and builds the player UI. It then creates the AdsLoader and requests ads
 * with a tag URL built from the templates. The loader calls onAdsManagerLoaded, which inits the
 * manager, and onAdEvent starts it on LOADED and tracks play state. The ad ending, an ad or player
 * error, the skip button and a lost network all call launchChannelStream and finish.
 * mStreamLaunched makes the stream start at most once, and mIsDestroyed stops SDK callbacks from
 * acting after onDestroy.
 */
package com.drataza.cinexplayer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.tv.api.ImaVideoAdPlayer;
import com.drataza.cinexplayer.tv.api.TrackingVideoView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Plays a pre-roll video ad with the IMA SDK, then launches the channel stream.
 */
public class GoogleIMAVideoPlayerActivity extends ActionBarActivity
        implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener,
        TrackingVideoView.CompleteCallback {
    public static final String EXTRA_VAST_URL = "google.ima.vast_url";

    /**
     * The four extras below are filled in by FilmonWebViewActivity when it starts this activity.
     */
    public static final String EXTRA_CHANNEL_STREAM_URL = "channel_stream_url";
    public static final String EXTRA_CHANNEL_TITLE = "channel_title";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_REFERRER_URL = "referrer_url";


    private static final int FLAG_MASK = -2147482624;
    private static final int MINIMIZED_SOFTKEYS = -2147483648;


    /**
     * [referrer_url] and [timestamp] are replaced unencoded, while the text after cust_params= is
     * filled from VAST_URL_PART2 and URL-encoded in buildAdsRequest.
     */
    private static final String VAST_URL_PART1 = "http://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/NETWORK_CODE/AD_UNIT_PATH&ciu_szs&impl=s&gdfp_req=1&env=vp&output=xml_vast2&unviewed_position_start=1&url=[referrer_url]&correlator=[timestamp]&cust_params=";
    private static final String VAST_URL_PART2 = "channel=[channel]&devicetype=[devtype]&deviceos=android&affid=AFFILIATE_ID";

    private static final String DEFAULT_REFERRER_URL = "http://support.tv-partner.example/nxp.php";

    private int DEVICE_TYPE = 0;

    private static final String TAG =
            GoogleIMAVideoPlayerActivity.class.getName();

    protected ImaVideoAdPlayer videoPlayer;
    protected ImaSdkFactory sdkFactory;
    protected AdsLoader adsLoader;
    protected AdsManager adsManager;
    protected ImaSdkSettings sdkSettings;
    /**
     * Set by STARTED, RESUMED and PAUSED events and cleared by COMPLETED and ALL_ADS_COMPLETED;
     * pauseResumeAd reads it to choose pause or resume.
     */
    protected boolean isAdPlaying;
    protected boolean isAdStarted;

    protected String[] defaultTagUrls;
    protected FrameLayout videoHolder;
    protected AdDisplayContainer container;
    private View mProgressBarView = null;
    private View mSkipAdTextView = null;
    protected boolean prefScreenagerMode;
    /**
     * While false, CONTENT_RESUME_REQUESTED hands off to the channel stream instead of resuming
     * content in this player.
     */
    protected boolean contentStarted = false;
    private String mReferrerUrl = null;
    private String mChannelStreamUrl = null;
    private String mChannelTitle  = null;
    private String mChannelId  = null;
    /**
     * Set in onDestroy; every SDK and player callback checks it first, because those can arrive
     * after the activity is gone.
     */
    private boolean mIsDestroyed = false;
    /**
     * Guards launchChannelStream so that several end paths firing together (for example an error
     * and a network loss) start the stream only once.
     */
    private boolean mStreamLaunched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_ima_video_player);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, FLAG_MASK);

        mChannelTitle = getIntent().getStringExtra(EXTRA_CHANNEL_TITLE);
        mChannelStreamUrl = getIntent().getStringExtra(EXTRA_CHANNEL_STREAM_URL);
        mChannelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        // A missing channel id falls back to "1", so the ad tag and the stream intent always carry
        // an id.
        if (mChannelId == null) {
            mChannelId = "1";
        }
        mReferrerUrl = getIntent().getStringExtra(EXTRA_REFERRER_URL);
        if (mReferrerUrl == null) {
            mReferrerUrl = DEFAULT_REFERRER_URL;
        }
        // Must stay paired with the unregister in onDestroy; the receiver can end the ad early and
        // launch the stream.
        registerReceiver(mNetworkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        initUi();

        sdkFactory = ImaSdkFactory.getInstance();
        // Order matters: initUi creates videoPlayer, which buildAdsRequest needs, and
        // createAdsLoader sets adsLoader, which requestAd uses.
        createAdsLoader();
        requestAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsDestroyed = true;
        if (mNetworkStateReceiver != null) {
            unregisterReceiver(mNetworkStateReceiver);
        }
        mNetworkStateReceiver = null;
        // The manager is destroyed and the listeners removed so the SDK no longer calls back into
        // this finished activity.
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        if (adsLoader != null) {
            adsLoader.removeAdErrorListener(this);
            adsLoader.removeAdsLoadedListener(this);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Back is ignored, so leaving this screen only happens through the skip button or one of the
     * hand-off paths.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (videoPlayer != null) {
            videoPlayer.savePosition();
            // The player is detached from the old holder before the layout is inflated again,
            // because Android refuses to add a view that still has a parent.
            videoHolder.removeView(videoPlayer);
        }
        // don't reset state on rotate
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_ima_video_player);

        initUi();

        // initUi keeps the existing player, so it is not null here and continues from the saved
        // position.
        videoPlayer.restorePosition();
        videoPlayer.play();
    }

    protected void initUi() {
        videoHolder = (FrameLayout) findViewById(R.id.videoHolder);
        mProgressBarView = findViewById(R.id.progress_bar);
        mSkipAdTextView = findViewById(R.id.text_view_skip_ad);
        // Skipping ignores any ad state and goes straight to the stream.
        mSkipAdTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchChannelStream(mChannelStreamUrl, mChannelTitle);
                finish();
            }
        });

        // The player is created only once and then re-added to each new holder, so ad state
        // survives re-inflation.
        if (videoPlayer == null) {
            videoPlayer = new ImaVideoAdPlayer(this);

            videoPlayer.setCompletionCallback(this);

            videoPlayer.setOnErrorCallback(new TrackingVideoView.ErrorCallback() {
                                               @Override
                                               public void onError() {
                                                   // A player error is treated like the ad ending: the
                                                   // stream starts and this screen closes.
                                                   launchChannelStream(mChannelStreamUrl, mChannelTitle);
                                                   finish();
                                               }
                                           }
            );
        }
        videoHolder.addView(videoPlayer);
    }

    protected void createAdsLoader() {
        // This activity is registered as both listeners here, and onDestroy removes them again.
        adsLoader = sdkFactory.createAdsLoader(this, getImaSdkSettings());
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);
    }

    protected ImaSdkSettings getImaSdkSettings() {
        // Lazily created once and then reused for every later loader.
        if (sdkSettings == null) {
            sdkSettings = sdkFactory.createImaSdkSettings();
        }
        return sdkSettings;
    }

    protected void pauseResumeAd() {
        // Does nothing until a STARTED event has arrived; after that it switches between pause and
        // resume according to isAdPlaying.
        if (isAdStarted) {
            if (isAdPlaying) {
                log("Pausing video");
                videoPlayer.pauseAd();
            } else {
                log("Resuming video");
                videoPlayer.resumeAd();
            }
        }
    }

    protected AdsRequest buildAdsRequest() {
        String deviceType = "mobile";
        // Only the size bits of screenLayout are kept. For example, a large screen gives
        // SCREENLAYOUT_SIZE_LARGE and so "tablet". An undefined size matches no case and keeps
        // "mobile".
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                deviceType = "tablet";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                deviceType = "mobile";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                deviceType = "mobile";
                break;
            case 4:
                deviceType = "tablet";  // Configuration.SCREENLAYOUT_SIZE_XLARGE
                break;
        }

        container = sdkFactory.createAdDisplayContainer();
        container.setPlayer(videoPlayer);
        // The ad is drawn into the player's own UI container, so ad overlays sit on top of the
        // video view.
        container.setAdContainer(videoPlayer.getUiContainer());

        log("Requesting ads");
        AdsRequest request = sdkFactory.createAdsRequest();
        String url = VAST_URL_PART1.replace("[referrer_url]", mReferrerUrl);
        // The current time in milliseconds fills the correlator, so each request URL differs.
        url = url.replace("[timestamp]", ""+System.currentTimeMillis());
        String part2 = VAST_URL_PART2.replace("[devtype]", deviceType);
        part2 = part2.replace("[channel]", mChannelId);
        try {
            // The whole part is encoded as one value. For channel 42,
            // "channel=42&devicetype=mobile..." turns into
            // "channel%3D42%26devicetype%3Dmobile...", so its '&' and '=' do not split the outer
            // query.
            url += URLEncoder.encode(part2, "UTF-8");
            Log.d(TAG, "------------ AD URL: "+url);

        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the request is sent without the custom parameters.
            e.printStackTrace();
        }
        request.setAdTagUrl(url);
        request.setAdDisplayContainer(container);
        return request;
    }

    protected void requestAd() {
        adsLoader.requestAds(buildAdsRequest());
    }

    // AdsLoader Listeners

    @Override
    public void onAdError(AdErrorEvent event) {
        // This listener is registered on both the loader and the manager, so load and playback
        // errors both end here and hand off to the stream.
        if (mIsDestroyed) {
            return;
        }
        try {
            AdError error = event.getError();
            if (error != null && error.getMessage() != null) {
                Log.d(TAG, "-------- onAdError: " + error.getMessage());
                log(error.getMessage() + "\n");
            }
            launchChannelStream(mChannelStreamUrl, mChannelTitle);
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        if (mIsDestroyed) {
            return;
        }
        try {
            // Ads were successfully loaded, so get the AdsManager instance. AdsManager has
            // events for ad playback and errors.
            log("Ads loaded!");
            adsManager = event.getAdsManager();
            adsManager.addAdErrorListener(this);
            // Listeners are attached before init so no event from the manager is missed; the
            // LOADED event then triggers start in onAdEvent.
            adsManager.addAdEventListener(this);

            // Initialize the ads manager.
            log("Calling init.");
            adsManager.init();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoPlayer != null) {
            // Paired with restorePosition in onResume so playback continues where it stopped when
            // the activity returns.
            videoPlayer.savePosition();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoPlayer != null) {
            videoPlayer.restorePosition();
        }
    }

    @Override
    public void onComplete() {
        if (mIsDestroyed) {
            return;
        }
        // Only content playback completing is reported to the loader; the end of an ad is left to
        // the SDK events.
        if (videoPlayer.isContentPlaying()) {
            // Lets the SDK play any unplayed post-roll ads.
            adsLoader.contentComplete();
        }
    }

    // AdEvent Listeners
    @Override
    public void onAdEvent(AdEvent event) {
        if (mIsDestroyed) {
            return;
        }
        log("Event:" + event.getType());

        switch (event.getType()) {
            case LOADED:
                // AdEventType.LOADED signals that the ad has been loaded and is ready for playback.
                // Call adsManager.start() to begin playing ads.
                log("Calling start.");
                // Starting here rather than right after init waits until the ad is actually ready.
                adsManager.start();
                break;
            case COMPLETED:
                isAdStarted = false;
                isAdPlaying = false;
                break;
            case CONTENT_PAUSE_REQUESTED:
                if (contentStarted) {
                    videoPlayer.pauseContent();
                }
                break;
            case ALL_ADS_COMPLETED:
                isAdStarted = false;
                isAdPlaying = false;
                // After all ads finish, the manager is released, so later code must treat
                // adsManager as possibly null.
                adsManager.destroy();
                adsManager = null;
                break;
            case CONTENT_RESUME_REQUESTED:
                if (contentStarted) {
                    videoPlayer.resumeContent();
                    if (mProgressBarView != null) {
                        mProgressBarView.setVisibility(View.GONE);
                    }
                } else {
                    // When no content has started in this player, the end of the ads is the signal
                    // to open the channel stream and close this screen.
                    launchChannelStream(mChannelStreamUrl, mChannelTitle);
                    finish();
                }
                break;
            case PAUSED:
                isAdPlaying = false;
                break;
            case RESUMED:
                if (mProgressBarView != null) {
                    mProgressBarView.setVisibility(View.GONE);
                }
                isAdPlaying = true;
                break;
            case STARTED:
                // The loading indicator is hidden once the ad actually plays; RESUMED does the
                // same after a pause.
                if (mProgressBarView != null) {
                    mProgressBarView.setVisibility(View.GONE);
                }
                isAdStarted = true;
                isAdPlaying = true;
                break;
            default:
                break;

        }
    }

    protected void log(String message) {
        // Every message logs under the class tag with a fixed prefix so it can be filtered.
        Log.d(TAG, "------- LoG: "+message);
    }

    private void launchChannelStream(String url, String channelTitle) {
        // After the first call every later call returns at once, even with other arguments.
        if (mStreamLaunched) {
            return;
        }
        mStreamLaunched = true;
        Intent intent = new Intent(getApplicationContext(), StreamVideoPlayerActivity.class);
        intent.putExtra("com.drataza.cinxexplayer.EXTRA_STREAM_TITLE", channelTitle);
        // The channel id comes from the field, which always holds a value after onCreate's
        // default.
        intent.putExtra("com.drataza.cinexplayer.EXTRA_CHANNEL_ID", mChannelId);
        intent.putExtra("com.drataza.cinxexplayer.EXTRA_M3U8_URL", url);
        startActivity(intent);
    }

    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "-------- onReceive State -------");
            if (intent.getExtras() != null) {
                NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                // A connected state only logs; the ad carries on.
                if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                    Log.d(TAG, "-------- Network State: Connected ------");
                    // Network is present and connected
                }
                else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    Log.d(TAG, "-------- Network State: Disconnected ------");
                    launchChannelStream(mChannelStreamUrl, mChannelTitle);
                    finish();
                }
            }
        }
    };

}
