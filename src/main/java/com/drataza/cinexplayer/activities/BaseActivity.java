/*
 * Provides the shared base for the app's activities. It copies a large set of settings from the
 * default shared preferences into protected fields and writes them back, and it lazily builds a
 * database adapter. It also offers helpers for storage folders, network checks, an embedded HTTP
 * server, wake locks, Dropbox sessions and error dialogs. onResume reloads the preferences and
 * reopens the adapter, so subclasses should read the pref fields after super.onResume and call
 * savePreferences to persist changes. Inner AsyncTasks talk to the MeVu server, probe audio before
 * choosing a player activity, and run the subtitle flow. That flow goes from SearchSubtitlesTask,
 * which fills mOpenSubtitleSubList, to a language dialog, then a per-language list dialog, then
 * OpenSubtitleDownloader, which saves the file beside the media and links it in the database.
 */
package com.drataza.cinexplayer.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.flurry.android.FlurryAgent;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.adapter.EncodingAdapter;
import com.drataza.cinexplayer.adapter.OpenSubtitleAdapter;
import com.drataza.cinexplayer.adapter.SubtitleLanguageAdapter;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.db.CineXPlayerDataAdapter;
import com.drataza.cinexplayer.mevu.MeVuServerManager;
import com.drataza.cinexplayer.server.HTTPServer;
import com.drataza.cinexplayer.server.SMBFileServer;
import com.drataza.cinexplayer.subtitles.Encoding;
import com.drataza.cinexplayer.subtitles.Encodings;
import com.drataza.cinexplayer.subtitles.OpenSubtitlesManager;
import com.drataza.cinexplayer.subtitles.OpenSubtitlesSub;
import com.drataza.cinexplayer.subtitles.SubtitleFile;
import com.drataza.cinexplayer.subtitles.SubtitleLanguage;
import com.drataza.lvmediaplayer.LVMediaInfos;
import com.drataza.lvmediaplayer.LVMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base that screens extend; fetchAndDrawFiles and both populateSubs variants are empty
 * hooks that the confirm-delete and encoding dialogs call, so a subclass overrides them to refresh
 * its own views.
 */
public abstract class BaseActivity extends ActionBarActivity {
	private static final String TAG = "BaseActivity";
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds and shows the matching dialog itself
	 * for each of them.
	 */
	public static final int DIALOG_INVALID_MEDIA = 1;
	public static final int DIALOG_MEDIA_NOT_MOUNTED = 2;
	public static final int DIALOG_DEFAULT_ERROR = 3;
	public static final int DIALOG_NO_INTERNET = 5;
	public static final int DIALOG_FACEBOOK_SUCCESS = 6;
	public static final int DIALOG_FACEBOOK_ERROR = 7;
	public static final int DIALOG_EMAIL_ATTACHMENT_PROBLEM = 8;
	/**
	 * Request codes for startActivityForResult; this class itself sends REQUEST_PLAYER when
	 * AC3Detector launches a player and REQUEST_EMAIL for the report chooser.
	 */
	public static final int REQUEST_PLAYER = 1;
	public static final int REQUEST_SETTINGS = 2;
	public static final int REQUEST_BROWSER = 3;
	public static final int REQUEST_SPLASH = 4;
	public static final int REQUEST_CC = 5;
	public static final int REQUEST_EMAIL = 6;
	public static final int REQUEST_HELP = 7;
	public static final int REQUEST_ADD_MOVIES = 8;
	public static final int REQUEST_REVIEW = 9;
	public static final int REQUEST_IMDB = 10;
	public static final int REQUEST_SHARE = 11;
	public static final int REQUEST_DOWNLOADMANAGER = 12;
	public static final int REQUEST_TV = 13;
	/**
	 * Values returned by getNetworkState; they are instance fields, so callers compare against the
	 * activity's own copies.
	 */
	public int NETWORK_WIFI = 2;
	public int NETWORK_MOBILE = 1;
	public int NETWORK_NONE = 0;
	/**
	 * Custom result codes kept well away from RESULT_OK (-1) and RESULT_CANCELED (0); the
	 * media-not-mounted dialog sets RESULT_QUIT before finishing.
	 */
	protected static final int RESULT_QUIT = 100;
	protected static final int RESULT_TRY_CINEX = 200;
	protected static final int RESULT_PLAY_FILE = 300;
	protected static final int RESULT_PHONE_ROOTED = 400;
	protected static final int RESULT_RESCAN = 500;
	/**
	 * Player kinds put under EXTRA_PLAYER_TYPE; AC3Detector sends TYPE_CINEX for the Cinex player
	 * and TYPE_NATIVE for both the native and the VideoView activity.
	 */
	public static final int TYPE_NATIVE = 1;
	public static final int TYPE_CINEX = 2;
	public static final int TYPE_VIDEOVIEW = 3;
	/**
	 * App key pair combined in buildDropboxSession with any access token stored under
	 * PREF_DROPBOX_ACCESS_KEY and PREF_DROPBOX_ACCESS_SECRET.
	 */
	protected static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	protected static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * Every session built by buildDropboxSession uses this app-folder access type.
	 */
	protected static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
	
	/**
	 * Base of a title page address; the id digits are appended after the tt prefix.
	 */
	public static final String IMDB_URL_TITLE = "http://m.imdb.com/title/tt";
	/**
	 * The Dropbox token keys are read and written only by getDropboxKeys, storeDropboxKeys and
	 * clearDropboxKeys, never by loadPreferences or savePreferences.
	 */
	public static final String PREF_DROPBOX_ACCESS_KEY = "dropbox_key";
	public static final String PREF_DROPBOX_ACCESS_SECRET = "dropbox_secret";
	public static final String PREF_DROPBOX_WIFI_ONLY = "dropbox_wifi_only";
	public static final String PREF_DROPBOX_POLL_FREQ = "dropbox_poll_freq";
	/**
	 * Most keys below are mirrored by a pref field that loadPreferences reads and savePreferences
	 * writes back, so renaming a key string makes the stored value unreachable and falls back to
	 * the default.
	 */
	public static final String PREF_SCAN_ALWAYS = "scan_always";
	public static final String PREF_FIRST_SCAN_RUN = "first_scan_run";
	public static final String PREF_BROWSER_MUSIC = "browser_music";
	public static final String PREF_RETURN_PLAYER = "return_to_player";
	public static final String PREF_RESUME_PATH = "resume_path";
	public static final String PREF_RESUME_FILENAME = "resume_filename";
	public static final String PREF_RESUME_INSTANT = "resume_instant";
	public static final String PREF_LICENSE_ACCEPTED = "license_accepted";
	public static final String PREF_LOOP_MOVIE = "loop_movie";
	public static final String PREF_HIDE_LOCKED_FOLDERS = "hide_locked_folders";
	public static final String PREF_SHOW_THUMBNAILS = "show_thumbnails";
	public static final String PREF_SUBTITLE_SIZE = "subtitle_size";
	public static final String PREF_SUB2_PERCENT_HEIGHT = "sub2_percent_height";
	public static final String PREF_SUB1_PERCENT_HEIGHT = "sub1_percent_height";
	public static final String PREF_TREBLE_EFFECT = "treble_effect";
	public static final String PREF_BASS_EFFECT = "bass_effect";
	public static final String PREF_VI_EFFECT = "vi_effect";
	public static final String PREF_BB_EFFECT = "bb_effect";
	public static final String PREF_RESUME_SHARE = "resume_share";
	public static final String PREF_PASSWORD = "password";
	public static final String PREF_MEVU_SERVER_ID = "mevu_server_id";
	public static final String PREF_PLAY_COUNT = "play_count";
	public static final String PREF_REVIEW_NAG_SHOWN = "review_nag_shown";
	public static final String PREF_SCREENAGER_MODE = "enable_screenager_mode";
	public static final String PREF_DTS_AUDIO_USER = "dts_audio_user";
	public static final String PREF_SERVER_SHARE = "server_share";
	public static final String PREF_PLAYING_BEFORE_SHARE = "playing_before_share";
	public static final String PREF_SCAN_AUDIO = "scan_audio";
	public static final String PREF_AUDIO_FX = "audio_fx";
	public static final String PREF_PLAYLIST_MODE = "playlist_mode";
	public static final String PREF_SCAN_UPNP = "scan_upnp";
	public static final String PREF_DTS_AUDIO = "dts_audio";
	public static final String PREF_SUPERSHARP_ON = "supersharp_on";
	public static final String PREF_SUPERSHARP_LEVEL = "supersharp_level";
	/**
	 * Actions sent through LocalBroadcastManager, so only receivers registered inside this process
	 * get them.
	 */
	public static final String EVENT_REFRESH_BROWSER = "refresh-browser";
	public static final String EVENT_RESCAN_BROWSER = "rescan-browser";
	public static final String EVENT_GET_ART = "get-art";
	public static final String EVENT_GET_ART_SINGLE = "get-art-single";
	/**
	 * Extra keys that AC3Detector puts on the player intent; the player side must read them with
	 * the same strings.
	 */
	public static final String EXTRA_FILE_NAME = "file_name";
	public static final String EXTRA_FILE_PATH = "file_path";
	public static final String EXTRA_PLAY_STREAMING_URL = "store_media_file";
	public static final String EXTRA_AC3_DETECTED = "ac3_detected";
	public static final String EXTRA_ALIAS = "alias";
	public static final String EXTRA_USE_RESUME = "resume";
	public static final String EXTRA_FOLDER_LOCK = "folder_lock";
    public static final String EXTRA_BROWSER_LOCKED = "locked";
    public static final String EXTRA_ART_FILE = "art_file";
	public static final String EXTRA_WEBVIEW_STATE = "webview_state";
    public static final String EXTRA_PLAYER_TYPE = "player_type";
    public static final String EXTRA_URI = "uri";
	/**
	 * Prepended to every plain password before hashing in getEncryptedPassword; changing it makes
	 * every stored password hash stop matching.
	 */
	private static final String PASSWORD_SALT = "dkhas733sv0";
	/**
	 * AC3Detector stops mSMBFileServer when the chosen media cannot be played; startHttpServer
	 * creates mHttpServer and stopHttpServer stops it.
	 */
	protected SMBFileServer mSMBFileServer;
	protected HTTPServer mHttpServer;
	/**
	 * Created inside startHttpServer on the calling thread and handed to HTTPServer.
	 */
	protected Handler mServerHandler;
	protected Dialog fileDialog;
	/**
	 * Kept as fields so the async tasks can close them later: SearchSubtitlesTask closes
	 * subtitlePickDialog and OpenSubtitleDownloader dismisses getSubtitleDialog.
	 */
	protected Dialog getSubtitleDialog;
	protected Dialog getSubtitleLanguageDialog;
	protected Dialog subtitlePickDialog;
	/**
	 * showBasicDialog resets these after a password-mismatch message, so a subclass must assign
	 * both before it can show that message.
	 */
	protected TextView msgTxt;
	protected EditText passwordEditTxt;
	/**
	 * These initial values only hold until the first loadPreferences call in onResume replaces
	 * them with stored values or defaults.
	 */
	protected boolean prefDropboxWifiOnly = true;
	protected boolean prefScanAlways=true;
	protected boolean prefFirstScanRun = false;
	protected boolean prefBrowserMusic = false;
	protected boolean prefReturnToPlayer = false;
	protected boolean prefResumeInstant = false;
	protected boolean prefResumeShare = false;
	protected boolean prefWasPlayingBeforeShare = false;
	protected boolean prefLicenseAccepted = false;
	protected boolean prefLoopMovie = false; 
	protected boolean prefHideLockedFolders = false;
	protected boolean prefAudioFX = false;
	protected boolean prefPlaylistMode = false;
	protected boolean prefShowThumbnails = false;
	protected String prefResumeFileName;
	protected String prefResumePath;
	/**
	 * plainTextPassword holds what the user typed; prefPassword holds the salted hash from
	 * getEncryptedPassword, never the plain text.
	 */
	protected String plainTextPassword;
	protected String prefPassword;
	protected String prefMeVuServerId;
	protected int prefSubtitleSize;
	/**
	 * loadPreferences sets -1 for each subtitle height when nothing has been stored yet.
	 */
	protected float prefSub1PercentHeight;
	protected float prefSub2PercentHeight;
	protected int prefVIEffect;
	protected int prefBBEffect;
	protected int prefTrebleEffect;
	protected int prefBassEffect;
	protected int prefPollFreq;
	/**
	 * Raised only by incrementPlayCount while the review nag has not been shown; it reaches
	 * storage only through savePreferences.
	 */
	protected int prefPlayCount;
	protected int prefSuperSharpLevel;
	protected boolean prefReviewNagShown;
	protected boolean prefScreenagerMode;
	protected boolean prefServerShare;
	protected boolean prefScanAudio;
	protected boolean prefScanUpnp;
	protected boolean prefDtsAudio;
	protected boolean prefSuperSharpOn;
	/**
	 * OpenSubtitleDownloader uses mMediaFile when the activity is a PlayerActivityBase and
	 * selectedFile when it is a BrowserActivity; deleteFile and the confirm-delete dialog also act
	 * on selectedFile.
	 */
	protected MediaFile mMediaFile;
	protected CineXPlayerDataAdapter mDataAdapter;
	protected MediaFile selectedFile = null;
	protected String fileName;
	protected String filePath;
	protected String mDirectoryPath;
	protected SharedPreferences prefs;
	/**
	 * showBasicDialog sets this back to 0 when the two password entries did not match.
	 */
	protected int passwordSetCount = 0;
	/**
	 * SearchSubtitlesTask replaces this list on each search; the language and subtitle dialogs
	 * read from whatever list is current.
	 */
	protected List<OpenSubtitlesSub> mOpenSubtitleSubList = new ArrayList<OpenSubtitlesSub>();
	/**
	 * Becomes true only after the HTTPServer constructor returns; if the constructor throws, it
	 * keeps its previous value.
	 */
	protected boolean httpServerRunning = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The support action bar is null when the theme provides none, hence the check before
        // hiding it.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.hide();
        }
	}

	protected void onStart() {
		super.onStart();
		// This opens a Flurry session that onStop closes with onEndSession, so the two calls stay
		// paired across every start and stop.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_id));
	}

	protected void onResume() {
		super.onResume();
		// The same fade pair is set on both resume and pause, so the transition looks the same in
		// either direction.
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
		// Preferences are reloaded on every resume so changes saved by another activity show up
		// here; getDataAdapter opens a newly built adapter itself, and the explicit open covers an
		// adapter that already exists.
		loadPreferences();
		getDataAdapter().open();
	}

	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
	}

	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	protected void onDestroy() {
		super.onDestroy();
        // getDataAdapter builds and opens an adapter if none existed yet, so the close here always
        // runs on a live adapter object.
        if (getDataAdapter() != null) {
            getDataAdapter().close();
        }
	}
	
	/**
	 * Replaced by each startWakeLock call, so stopWakeLock can only release the most recently
	 * created lock.
	 */
	private PowerManager.WakeLock mUploadWakeLock;
	/**
	 * Takes a screen-dim wake lock that also turns the screen on when taken and keeps it lit
	 * briefly after release. It is acquired without a timeout, so each call must be matched by
	 * stopWakeLock before the next start.
	 */
	public void startWakeLock() {
	    Log.v(TAG,"Starting wakelock");
	    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	    mUploadWakeLock = pm.newWakeLock(
	            PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
	            "CXPServerUploadLock");
	    mUploadWakeLock.acquire();
	}
	
	/**
	 * Does nothing when startWakeLock has never run.
	 */
	public void stopWakeLock() {
	    if(mUploadWakeLock != null){
	        Log.v(TAG,"Releasing wakelock");
	        mUploadWakeLock.release();
	    }
	}
	
	/**
	 * Runs only when the use_mevu_server resource flag is on. With no saved id, it sets the base
	 * URL first so FetchDeviceId builds its request against that server; the id then arrives
	 * asynchronously and is saved. With a saved id, both URL and id are set at once.
	 */
	protected void getMeVuId(){
		if (useMeVuServer()){
			if (prefMeVuServerId == null) {
				MeVuServerManager.getInstance().setBaseUrl(getMeVuServerURL());
				new FetchDeviceId().execute();
			}
			else {
				Log.i(TAG, "Found saved MeVu device id: " + prefMeVuServerId);
				MeVuServerManager.getInstance().setBaseUrl(getMeVuServerURL());
				MeVuServerManager.getInstance().setUserId(prefMeVuServerId);
			}
		}
	}
	
	/**
	 * Looks only at the Wi-Fi network, whichever network is active.
	 */
	protected boolean isWifiConnected(){
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWifi.isConnected()) 
			return true;
		else
			return false;
	}
	protected String getIPAddress() {
		WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
		@SuppressWarnings("deprecation")
		int ip = wifiMgr.getConnectionInfo().getIpAddress();

		String ipString = String.format(
				"%d.%d.%d.%d",
				(ip & 0xff),
				(ip >> 8 & 0xff),
				(ip >> 16 & 0xff),
				(ip >> 24 & 0xff));

		return ipString;
	}

	/**
	 * Serves the copied-movies folder on the port from resources; building HTTPServer is the only
	 * start step here. Handler() needs a Looper, so this must be called on a looper thread such as
	 * the UI thread. The IP string is returned even when the constructor threw and no server was
	 * made.
	 */
	protected String startHttpServer(Context context) {
		final String ipAddress = getIPAddress();  
		try {
			mServerHandler = new Handler();
			mHttpServer = new HTTPServer(context, mServerHandler,  getHttpServerPort(), new File(getCopiedMoviesDir()));
			Log.i(TAG, "Starting HTTP Server at: " + "http://"+ipAddress+":"+getHttpServerPort());
			httpServerRunning = true;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return ipAddress;
	}
	/**
	 * Does nothing when no server was ever created.
	 */
	protected void stopHttpServer() {
		if (mHttpServer != null){
			Log.i(TAG, "Stopping HTTP Server");
			mHttpServer.stop();
			httpServerRunning = false;
		}
	}
	protected int getHttpServerPort() {
		return getResources().getInteger(R.integer.http_server_port);
	}
	/**
	 * Only changes the in-memory count and stops counting once the review nag has been shown;
	 * savePreferences must run for the new count to persist.
	 */
	protected void incrementPlayCount(){
		if (!prefReviewNagShown)
			prefPlayCount++;
	}
	
	protected boolean useMeVuServer(){
    	return getResources().getBoolean(R.bool.use_mevu_server);
    }
	protected String getMeVuServerURL(){
		return getResources().getString(R.string.mevu_server_url);
	}
	/**
	 * Hashes the candidate the same way as the stored password and compares strings; with no
	 * stored password prefPassword is null and the result is false.
	 */
	protected boolean checkPassword(String plainTextPassword){
		return getEncryptedPassword(plainTextPassword).equals(prefPassword); 
	}

	/**
	 * Check the inet connection.
	 */
	protected int getNetworkState() {
		// getNetworkInfo(0) and getNetworkInfo(1) are the mobile and Wi-Fi network types. Mobile
		// info can be null on Wi-Fi-only devices, so it is guarded. Mobile is tested first, so a
		// device with both up reports NETWORK_MOBILE, and CONNECTING counts the same as CONNECTED.
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobileInfo = conMan.getNetworkInfo(0);
		NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null;
		NetworkInfo.State wifi = conMan.getNetworkInfo(1).getState();

		if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
			return NETWORK_MOBILE;
		} else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
			return NETWORK_WIFI;
		}else {
			return NETWORK_NONE;
		}
	}

	/**
	 * Builds and opens the adapter on first use, then returns the same instance until the activity
	 * is destroyed.
	 */
	public CineXPlayerDataAdapter getDataAdapter(){
		if (mDataAdapter == null){
			mDataAdapter = new CineXPlayerDataAdapter(this);
			mDataAdapter.open();
		}
		return mDataAdapter;
	}
	/**
	 * Divides the byte length by 1048576, so 734003200 bytes gives 700.0. Directories, missing
	 * paths and streams that have no local file give 0.
	 */
	protected float getFileSizeMB(MediaFile m){
		File file = new File(m.getFullPath());
		if (file != null && file.isFile()) {
			return (float)(file.length()/(1024*1024.0f));
		} else
			return 0;
	}
	/**
	 * Milliseconds since the epoch from File.lastModified, or 0 when the path is not a regular
	 * file.
	 */
	protected long getLastModified(MediaFile m){
		File file = new File(m.getFullPath());
		if (file != null && file.isFile()) {
			return file.lastModified();
		} else
			return 0;
	}

	/**
	 * The salt goes in front of the password, and checkPassword compares hashes as strings, so the
	 * output format of Utils.generateMD5Hash must not change.
	 */
	protected String getEncryptedPassword(String p){
		return Utils.generateMD5Hash(PASSWORD_SALT + p);
	}
	/**
	 * An empty stored string counts as no password, the same as a missing one.
	 */
	protected boolean isPasswordSet() {
		return prefPassword != null && !prefPassword.equals("");
	}
	/**
	 * Keeps the SharedPreferences instance in the prefs field and refreshes every mirrored field.
	 * The defaults for browser music, subtitle size and supersharp level come from resources, so
	 * they can differ per build.
	 */
	protected void loadPreferences() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		prefDropboxWifiOnly = prefs.getBoolean(PREF_DROPBOX_WIFI_ONLY,true);
		prefScanAlways = prefs.getBoolean(PREF_SCAN_ALWAYS,true);
		prefFirstScanRun = prefs.getBoolean(PREF_FIRST_SCAN_RUN,false);
		prefBrowserMusic = prefs.getBoolean(PREF_BROWSER_MUSIC,getResources().getBoolean(R.bool.browser_music));
		prefReturnToPlayer = prefs.getBoolean(PREF_RETURN_PLAYER,false);
		prefResumeInstant = prefs.getBoolean(PREF_RESUME_INSTANT,false);
		prefLicenseAccepted = prefs.getBoolean(PREF_LICENSE_ACCEPTED, false);
		prefHideLockedFolders = prefs.getBoolean(PREF_HIDE_LOCKED_FOLDERS, false);
		prefShowThumbnails = prefs.getBoolean(PREF_SHOW_THUMBNAILS, false);
		prefLoopMovie = prefs.getBoolean(PREF_LOOP_MOVIE, false);
		prefAudioFX = prefs.getBoolean(PREF_AUDIO_FX, false);
		prefPlaylistMode = prefs.getBoolean(PREF_PLAYLIST_MODE, false);
		prefResumeFileName = prefs.getString(PREF_RESUME_FILENAME, null);
		prefResumePath = prefs.getString(PREF_RESUME_PATH, null);
		prefSubtitleSize = prefs.getInt(PREF_SUBTITLE_SIZE, getResources().getInteger(R.integer.default_subtitle_size));
		prefBBEffect = prefs.getInt(PREF_BB_EFFECT, 1000);
		prefVIEffect = prefs.getInt(PREF_VI_EFFECT, 1000);
		prefTrebleEffect = prefs.getInt(PREF_TREBLE_EFFECT, 22);
		prefBassEffect = prefs.getInt(PREF_BASS_EFFECT, 25);
		prefPollFreq = prefs.getInt(PREF_DROPBOX_POLL_FREQ,40); 
		prefSub1PercentHeight = prefs.getFloat(PREF_SUB1_PERCENT_HEIGHT,-1); 
		prefSub2PercentHeight = prefs.getFloat(PREF_SUB2_PERCENT_HEIGHT,-1);
		prefResumeShare = prefs.getBoolean(PREF_RESUME_SHARE,false);
		prefWasPlayingBeforeShare = prefs.getBoolean(PREF_PLAYING_BEFORE_SHARE,false);
		prefPassword = prefs.getString(PREF_PASSWORD, null); 
		prefMeVuServerId = prefs.getString(PREF_MEVU_SERVER_ID, null);  
		prefDtsAudio = prefs.getBoolean(PREF_DTS_AUDIO, false);  
		prefPlayCount = prefs.getInt(PREF_PLAY_COUNT, 0);
		prefReviewNagShown = prefs.getBoolean(PREF_REVIEW_NAG_SHOWN, false);
		prefScreenagerMode = prefs.getBoolean(PREF_SCREENAGER_MODE, true);
		prefScanAudio = prefs.getBoolean(PREF_SCAN_AUDIO, false);  
		prefServerShare = prefs.getBoolean(PREF_SERVER_SHARE, false);
		prefScanUpnp = prefs.getBoolean(PREF_SCAN_UPNP, true);  
		prefSuperSharpOn = prefs.getBoolean(PREF_SUPERSHARP_ON, true);
		prefSuperSharpLevel = prefs.getInt(PREF_SUPERSHARP_LEVEL, getResources().getInteger(R.integer.supersharp_default));
	}
	/**
	 * Writes every mirrored field in one editor. A field that was not reloaded after another
	 * activity changed the same key overwrites that change, which is why onResume reloads first.
	 * putString with null removes the key, so clearing prefResumeFileName erases the stored name.
	 */
	protected void savePreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = prefs.edit();
		
		e.putBoolean(PREF_DROPBOX_WIFI_ONLY, prefDropboxWifiOnly);
		e.putBoolean(PREF_SCAN_ALWAYS, prefScanAlways);
		e.putBoolean(PREF_FIRST_SCAN_RUN, prefFirstScanRun);
		e.putBoolean(PREF_BROWSER_MUSIC, prefBrowserMusic);
		e.putBoolean(PREF_RETURN_PLAYER, prefReturnToPlayer);
		e.putBoolean(PREF_RESUME_INSTANT, prefResumeInstant);
		e.putBoolean(PREF_LICENSE_ACCEPTED, prefLicenseAccepted);
		e.putBoolean(PREF_HIDE_LOCKED_FOLDERS, prefHideLockedFolders);
		e.putBoolean(PREF_LOOP_MOVIE, prefLoopMovie);
		e.putBoolean(PREF_AUDIO_FX, prefAudioFX);
		e.putBoolean(PREF_PLAYLIST_MODE, prefPlaylistMode);
		e.putBoolean(PREF_SHOW_THUMBNAILS, prefShowThumbnails);
		e.putString(PREF_RESUME_FILENAME, prefResumeFileName);
		e.putString(PREF_RESUME_PATH, prefResumePath);
		e.putInt(PREF_SUBTITLE_SIZE, prefSubtitleSize);
		e.putInt(PREF_VI_EFFECT, prefVIEffect);
		e.putInt(PREF_BB_EFFECT, prefBBEffect);
		e.putInt(PREF_TREBLE_EFFECT, prefTrebleEffect);
		e.putInt(PREF_BASS_EFFECT, prefBassEffect);
		e.putInt(PREF_DROPBOX_POLL_FREQ, prefPollFreq);
		e.putFloat(PREF_SUB1_PERCENT_HEIGHT, prefSub1PercentHeight);
		e.putFloat(PREF_SUB2_PERCENT_HEIGHT, prefSub2PercentHeight);
		e.putBoolean(PREF_RESUME_SHARE, prefResumeShare);
		e.putBoolean(PREF_PLAYING_BEFORE_SHARE, prefWasPlayingBeforeShare);
		e.putString(PREF_PASSWORD, prefPassword);
		e.putString(PREF_MEVU_SERVER_ID, prefMeVuServerId);
		e.putBoolean(PREF_DTS_AUDIO, prefDtsAudio);
		e.putInt(PREF_PLAY_COUNT, prefPlayCount);
		e.putBoolean(PREF_REVIEW_NAG_SHOWN, prefReviewNagShown);
		e.putBoolean(PREF_SCREENAGER_MODE, prefScreenagerMode);
		e.putBoolean(PREF_SCAN_AUDIO, prefScanAudio);
		e.putBoolean(PREF_SERVER_SHARE, prefServerShare);
		e.putBoolean(PREF_SCAN_UPNP, prefScanUpnp);
		e.putBoolean(PREF_SUPERSHARP_ON, prefSuperSharpOn);
		e.putInt(PREF_SUPERSHARP_LEVEL, prefSuperSharpLevel);
		
		Log.d(TAG,"Saving Preferences =>" +
						"prefResumeFileName="+prefResumeFileName+
						"|prefReturnToPlayer="+prefReturnToPlayer+
						"|prefResumeInstant="+prefResumeInstant);
		// commit writes synchronously on the calling thread, and its boolean result is not
		// checked.
		e.commit();

	}


	public boolean scanAudio() {
		return prefScanAudio;
	}
	
	/**
	 * Asks local receivers of EVENT_REFRESH_BROWSER to refresh the list; the intent carries no
	 * extras.
	 */
	public void sendRefreshMessage(){
		Log.d(TAG, "Broadcasting refresh request"); 
		Intent intent = new Intent(EVENT_REFRESH_BROWSER);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	/**
	 * Like sendRefreshMessage, but with EVENT_RESCAN_BROWSER to request a rescan.
	 */
	public void sendRescanMessage(){
		Log.d(TAG, "Broadcasting rescan request"); 
		Intent intent = new Intent(EVENT_RESCAN_BROWSER);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	/**
	 * Sends the full path of one file under EXTRA_ART_FILE, so receivers can limit the art fetch
	 * to that file.
	 */
	protected void sendCoverArtRefreshMessage(MediaFile m){
		Log.d(TAG, "Broadcasting art-single refresh request"); 
		Intent intent = new Intent(EVENT_GET_ART_SINGLE);
		intent.putExtra(EXTRA_ART_FILE, m.getFullPath());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	/**
	 * Sends EVENT_GET_ART with only a fixed text extra; unlike the single-file variant, it names
	 * no file path.
	 */
	protected void sendAllArtRefreshMessage(){
		Log.d(TAG, "Broadcasting refresh request"); 
		Intent intent = new Intent(EVENT_GET_ART);
		intent.putExtra("message", "This is my message!");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	/**
	 * True only for MEDIA_MOUNTED; a read-only mount or missing card gives false.
	 */
	protected boolean checkStorage() {
		String state = Environment.getExternalStorageState();
		Log.d(TAG, "External storage directory= "+Environment.getExternalStorageDirectory());
		Log.d(TAG, "External storage state = " + state);
		Log.d(TAG, "External URI: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Log.d(TAG, "Internal URI: " + MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		if (Environment.MEDIA_MOUNTED.equals(state)) return true;
		else return false;
	}
	// makes sure the external storage directory exists
	protected void checkAndCreateDirectory(){
		mDirectoryPath = Environment.getExternalStorageDirectory().toString();
		File f = new File(mDirectoryPath);
		if (!f.exists()){
			Log.i(TAG, "Directory doesn't exist. Creating: "+ f);
			if (f.mkdir()) Log.i(TAG, "Successfully created directory: "+ f);
			else Log.i(TAG, "Error creating directory: "+ f);
		}
		else Log.i(TAG, "Directory exists: "+ f);
	}
	/**
	 * A hidden folder, because of the leading dot, named after the package, with a trailing slash
	 * so a file name can be appended directly.
	 */
	public String getScreenShotDir() {
		return Environment.getExternalStorageDirectory()+"/."+getPackageName()+"/screens/";
	}	
	/**
	 * Visible folder named after the package with no trailing slash; startHttpServer serves this
	 * folder.
	 */
	public String getCopiedMoviesDir() {
		return Environment.getExternalStorageDirectory() + "/" + getPackageName();
	}
	/**
	 * mkdirs also creates missing parents; false means the folder is still missing after the
	 * attempt.
	 */
	protected boolean checkAndCreateScreenshotDirectory(){
		File f = new File(getScreenShotDir());
		if (!f.exists()){
			Log.i(TAG, "Directory doesn't exist. Creating: "+ f);
			if (f.mkdirs()) Log.i(TAG, "Successfully created directory: "+ f);
			else {
				Log.i(TAG, "Error creating directory: "+ f);
				return false;
			}
		}
		else Log.i(TAG, "Directory exists: "+ f);
		return true;
	}
	protected boolean checkAndCreateFileDirectory(){
		File f = new File(getCopiedMoviesDir());
		if (!f.exists()){
			Log.i(TAG, "Directory doesn't exist. Creating: "+ f);
			if (f.mkdirs()) Log.i(TAG, "Successfully created directory: "+ f);
			else {
				Log.i(TAG, "Error creating directory: "+ f);
				return false;
			}
		}
		else Log.i(TAG, "Directory exists: "+ f);
		return true;
	}
	protected void fetchAndDrawFiles(boolean b){
		// do nothing. this is just a stub to simplify code
	}
	public void setSelectedFile(MediaFile mediaFile) {
		selectedFile = mediaFile;
	}
	/**
	 * True only when the file has a screenshot and deleting it succeeded; a null file or any
	 * exception gives false.
	 */
	protected boolean deleteScreenshot(MediaFile m){
		boolean result = false;
		if (m != null) {
			if (m.hasScreenshot(this)) {
				try {
					File ss = new File(m.getScreenshotPath(this));
					Log.i(TAG,"Deleting screenshot: "+ss);
					result = ss.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	/**
	 * The three checks only log, and the delete is attempted anyway. The database row is removed
	 * when the delete succeeded or the entry is a stream, which has no local file to remove.
	 * selectedFile is cleared on every path, so callers must select a file again before the next
	 * delete.
	 */
	protected void deleteFile(){
		if (selectedFile != null) {
			Log.d(TAG,"Deleting: "+selectedFile);
			File f = new File(selectedFile.getFullPath());
			if (!f.exists())
				Log.e(TAG, "Delete: no such file or directory: " + selectedFile.getFullPath());
			if (!f.canWrite())
				Log.e(TAG, "Delete: write protected: " + selectedFile.getFullPath());
			if (f.isDirectory())
				Log.e(TAG, "This is a directory! " + selectedFile.getFullPath());

			boolean success = f.delete();
			if (success || selectedFile.isStreaming()){
				Log.d(TAG,"Delete Successful: "+selectedFile);
				// Reopened before use because the shared adapter may have been closed elsewhere.
				getDataAdapter().open();
				getDataAdapter().delete(selectedFile);
				// Subtitles also lose their subtitle link; other media with a MeVu id are also
				// deleted on that server in the background.
				if (selectedFile.isSubtitle())
					getDataAdapter().removeSubtitle(selectedFile);
				else {
					if (useMeVuServer() && selectedFile.hasMeVuId())
						new MeVuMovieDeleter().execute(selectedFile);
				}
			}
			else {
				Log.e(TAG,"Delete Unsuccessful: "+selectedFile);
			}
		}
		selectedFile = null;
	}
	/**
	 * Tries every known encoding and decodes a sample of the subtitle with each one. Encodings
	 * whose read throws IOException are left out, so the list can be empty. setSample changes the
	 * shared Encoding objects, so the samples remain until the next call.
	 */
	private List<Encoding> getEncodingsWithSample(MediaFile f){
		List<Encoding> encs = new ArrayList<Encoding>();
		for(Encoding enc : Encodings.ENCODINGS){
			try {
				enc.setSample(SubtitleFile.getSample(f.getFullPath(),enc.getCode()));
				encs.add(enc);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return encs;
	}
	/**
	 * shownEncodings feeds both the adapter and the click handler, so a clicked position maps to
	 * the encoding shown in that row. The pick is saved to the subtitle's database row, then the
	 * populateSubs hook redraws.
	 */
	public void showChooseEncodingDialog(MediaFile subtitle){
		final MediaFile s = subtitle;
		final Dialog dialog = new Dialog(BaseActivity.this, R.style.dialogStyle);
		dialog.setContentView(R.layout.encoding_dialog);
		ListView encodingList = (ListView) dialog.findViewById(R.id.encoding_list);
		EncodingAdapter encAdapter = new EncodingAdapter(this);
		final List<Encoding> shownEncodings = getEncodingsWithSample(subtitle);
		encAdapter.setEncodings(shownEncodings);
		encodingList.setAdapter(encAdapter);
		encodingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Encoding encoding = shownEncodings.get(position);
				Log.i(TAG,"Clicked on encoding: "+encoding);
				s.setEncoding(encoding.getCode());
				getDataAdapter().update(s);
				populateSubs();
				dialog.cancel();
			}
		});
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	protected void populateSubs(CineXPlayerDataAdapter dataAdapter){
		// overridden by subclasses
	}
	protected void populateSubs(){
		// overridden by subclasses
	}
	/**
	 * Cannot be cancelled, so OK is the only way out. When the message is the password-mismatch
	 * text, OK also clears the typed password, the set counter and the entry field, and restores
	 * the prompt. The local msgTxt shadows the field, hence the BaseActivity.this qualifier.
	 */
	protected void showBasicDialog(final String title,final String msg) {
		final Dialog dialog = new Dialog(BaseActivity.this,R.style.dialogStyle);
		dialog.setContentView(R.layout.basic_dialog);
		dialog.setCancelable(false);

		final TextView titleTxt = (TextView) dialog.findViewById(R.id.title);
		final TextView msgTxt = (TextView) dialog.findViewById(R.id.msg);
		final Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);

		titleTxt.setText(title);
		msgTxt.setText(msg);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (msg.equals(getResources().getString(R.string.password_match_fail))){
					passwordSetCount = 0;
					plainTextPassword = null;
					passwordEditTxt.setText(null);
					BaseActivity.this.msgTxt.setText(R.string.enter_password);
				}

				dialog.cancel();
			}
		});
		dialog.show();
	}
	/**
	 * The version name stays empty if the package lookup fails. XXX in the subject becomes the
	 * version and XXX in the body becomes the current fileName, or empty. The chooser is started
	 * for REQUEST_EMAIL.
	 */
	protected void sendEmail() {
		String versionName = "";
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.email_to) });
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_title).replaceAll("XXX",versionName));
		intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_message).replace("XXX", fileName != null ? fileName : ""));
		startActivityForResult (Intent.createChooser(intent, "Send mail..."),REQUEST_EMAIL);
	}

	/**
	 * Each case builds and shows its own Dialog and the method then returns null. The Activity
	 * therefore keeps no managed dialog for these ids, and showDialog only triggers the side
	 * effect, so every call builds a new dialog.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// If the MediaPlayer doesn't recognize the format or otherwise can't play
			case DIALOG_INVALID_MEDIA:
				showBasicDialog(getResources().getString(R.string.error),getResources().getString(R.string.unsupported_media));
				break;

			// OK sets RESULT_QUIT and finishes, so the caller can tell this exit from a normal
			// close.
			case DIALOG_MEDIA_NOT_MOUNTED:
				final Dialog dialog = new Dialog(BaseActivity.this,R.style.dialogStyle);
				dialog.setContentView(R.layout.basic_dialog);
				dialog.setCancelable(false);

				TextView titleTxt = (TextView) dialog.findViewById(R.id.title);
				TextView msgTxt = (TextView) dialog.findViewById(R.id.msg);
				Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);

				titleTxt.setText(R.string.error);
				msgTxt.setText(R.string.media_not_mounted);
				okBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						setResult(RESULT_QUIT);
						finish();
					}
				});
				dialog.show();
				break;
			case DIALOG_DEFAULT_ERROR:
				final Dialog extDialog = new Dialog(BaseActivity.this,R.style.dialogStyle);
				extDialog.setContentView(R.layout.yes_no_dialog);
				extDialog.setCancelable(false);

				TextView extTitleTxt = (TextView) extDialog.findViewById(R.id.title);
				TextView extMsgTxt = (TextView) extDialog.findViewById(R.id.msg);
				Button yesBtn = (Button)extDialog.findViewById(R.id.yes_btn);
				Button noBtn = (Button)extDialog.findViewById(R.id.no_btn);

				yesBtn.setText(R.string.report_it);
				noBtn.setText(R.string.close);
				extTitleTxt.setText(R.string.default_error_title);
				extMsgTxt.setText(R.string.default_error_msg);

				// Report closes the alert and opens the email chooser but leaves the activity
				// running.
				yesBtn.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						extDialog.cancel();
						sendEmail();
						FlurryAgent.logEvent("Error : User pressed Send Report on alert");
					}
				});
				// Close clears the resume fields only in memory; they reach storage only if
				// savePreferences runs afterwards.
				noBtn.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						extDialog.cancel();
						setResult(RESULT_OK);
						prefResumeFileName = null;
						prefReturnToPlayer = false;
						FlurryAgent.logEvent("Error : User pressed Close on alert");
						finish();
					}
				});
				extDialog.show();
				break;

			case DIALOG_NO_INTERNET:
				final Dialog warnDialog = new Dialog(BaseActivity.this,R.style.dialogStyle);

				warnDialog.setContentView(R.layout.basic_dialog);
				warnDialog.setCancelable(false);

				TextView warnTitleTxt = (TextView) warnDialog.findViewById(R.id.title);
				TextView warnMsgTxt = (TextView) warnDialog.findViewById(R.id.msg);
				Button warnBtn = (Button) warnDialog.findViewById(R.id.ok_btn);

				warnTitleTxt.setText(R.string.warning_title);
				warnMsgTxt.setText(R.string.warning_msg);

				// Same in-memory resume clearing as the error dialog's Close, then the activity
				// finishes with RESULT_OK.
				warnBtn.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						warnDialog.cancel();
						setResult(RESULT_OK);
						prefResumeFileName = null;
						prefReturnToPlayer = false;
						finish();
					}
				});
				warnDialog.show();
				break;
			case DIALOG_FACEBOOK_SUCCESS:
				showBasicDialog(getResources().getString(R.string.facebook_dialog_success_title), getResources().getString(R.string.facebook_dialog_success_msg));
				break;
			// Facebook Error, display alert box
			case DIALOG_FACEBOOK_ERROR:
				showBasicDialog(getResources().getString(R.string.facebook_dialog_fail_title), getResources().getString(R.string.facebook_dialog_fail_msg));
				break;
			case DIALOG_EMAIL_ATTACHMENT_PROBLEM:
				final Dialog emailErrorDialog = new Dialog(BaseActivity.this,R.style.dialogStyle);
				emailErrorDialog.setContentView(R.layout.basic_dialog);
				emailErrorDialog.setCancelable(false);

				TextView emailErrorTitleTxt = (TextView) emailErrorDialog.findViewById(R.id.title);
				TextView emailErrorMsgTxt = (TextView) emailErrorDialog.findViewById(R.id.msg);
				Button emailErrorOkBtn = (Button) emailErrorDialog.findViewById(R.id.ok_btn);

				emailErrorTitleTxt.setText(R.string.error);
				emailErrorMsgTxt.setText(R.string.email_attachment_usage_msg);
				// Finishes without setting a result, so the caller sees whatever result was set
				// before, by default RESULT_CANCELED.
				emailErrorOkBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						emailErrorDialog.dismiss();
						finish();
					}
				});
				emailErrorDialog.show();
				break;		}
		return null;
	}
	/**
	 * selectedFile must be set before calling, because the message reads its file name. On Yes,
	 * the order is delete, close this dialog, redraw through the fetchAndDrawFiles hook, then
	 * close the file dialog if it is open.
	 */
	public void showConfirmDeleteDialog() {
		final Dialog dialog = new Dialog(BaseActivity.this,R.style.dialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.confirm_delete_dialog);
		TextView deleteMsg = (TextView)dialog.findViewById(R.id.delete_msg);
		Button yesBtn = (Button)dialog.findViewById(R.id.yes_btn);
		Button noBtn = (Button)dialog.findViewById(R.id.no_btn);
		deleteMsg.setText(""+getResources().getString(R.string.delete_file_confirm_msg)+" "+selectedFile.getFileName()+" ?");
		noBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		yesBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteFile();
				dialog.cancel();
                fetchAndDrawFiles(false);

				if (fileDialog != null && fileDialog.isShowing())
					fileDialog.cancel();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	/**
	 * True when the active network, of any type, is connected; no active network gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
	/**
	 * Copies the raw resource one byte at a time, and toString decodes with the platform default
	 * charset. If an IOException occurs, the bytes read so far are returned.
	 */
	public static String getTextAsset(Context context, int resourceId){
		InputStream inputStream = context.getResources().openRawResource(resourceId);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int i;
		try {
				i = inputStream.read();
				while (i != -1)
				{
					byteArrayOutputStream.write(i);
					i = inputStream.read();
				}

				inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArrayOutputStream.toString();
	}
	protected String getLicense() {
		return getTextAsset(this,R.raw.license);
	}
	// add all files and directories (recursively) to container all
	protected static void addFilesRecursively(File root, Collection<File> all) {
		// listFiles returns null for plain files and unreadable folders, which ends the recursion
		// there. Each parent is added before its children.
		final File[] children = root.listFiles();
		if (children != null) {
			for (File child : children) {
				all.add(child);
				addFilesRecursively(child, all);
			}
		}
	}
	/**
	 * With a stored token pair the session starts already linked; without one it is unlinked and
	 * needs authentication first.
	 */
	protected AndroidAuthSession buildDropboxSession() {
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session;

		String[] stored = getDropboxKeys();
		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
			session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
		}
		else {
			session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
		}

		return session;
	}
	/**
	 * Returns null unless both values are stored; otherwise index 0 holds the key and index 1 the
	 * secret.
	 */
	protected String[] getDropboxKeys() {
		String[] ret = null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String key = prefs.getString(PREF_DROPBOX_ACCESS_KEY, null);
		String secret = prefs.getString(PREF_DROPBOX_ACCESS_SECRET, null);

		if (key != null && secret != null) {
			ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
		}

		return ret;
	}
	/**
	 * Both values go in one synchronous commit, so getDropboxKeys never sees only one of them.
	 */
	protected void storeDropboxKeys(String key, String secret) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREF_DROPBOX_ACCESS_KEY, key);
		edit.putString(PREF_DROPBOX_ACCESS_SECRET, secret);
		edit.commit();
	}

	protected void clearDropboxKeys() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		// only the Dropbox keys; the other settings share this preferences file
		edit.remove(PREF_DROPBOX_ACCESS_KEY);
		edit.remove(PREF_DROPBOX_ACCESS_SECRET);
		edit.commit();
	}
	/**
	 * Null files are ignored rather than inserted.
	 */
	public void insertFileIntoDB(MediaFile f){
		if (f != null){
			getDataAdapter().insert(f);
		}
	}
	/**
	 * Launches the right player for a media file. doInBackground checks a local file for AC3 or
	 * EC3 audio, and onPostExecute uses that answer, the extension and the URI scheme to pick the
	 * activity. The setters must be called before execute, because both phases read the fields.
	 */
	public class AC3Detector extends AsyncTask<Void,Void,Boolean> {
		private static final String TAG = "AC3Detector";
		MediaFile mf;
		boolean resume;
		boolean locked;
		boolean contentScheme;
		Uri contentUri;
		Bundle bundle;
		boolean finishActivity;

		public AC3Detector(MediaFile mf, boolean resume, boolean locked) {
			this.mf = mf;
			this.resume = resume;
			this.locked = locked;
		}

		public void setContentScheme(boolean contentScheme) {
			this.contentScheme = contentScheme;
		}

		public void setResume(boolean resume) {
			this.resume = resume;
		}

		public void setBundle(Bundle bundle) {
			this.bundle = bundle;
		}

		public void setContentUri(Uri contentUri) {
			this.contentUri = contentUri;
		}

		public void finishActivity(boolean finishActivity) {
			this.finishActivity = finishActivity;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret = false;
			LVMediaMetadataRetriever mRetriever = null;
			try {
				// Probing is skipped for http URIs, where the result stays false. A URI with no
				// scheme makes getScheme return null, and the catch below turns that into false
				// too.
				if (contentUri == null || !contentUri.getScheme().startsWith("http")){
					mRetriever = new LVMediaMetadataRetriever();
					mRetriever.open(mf.getFullPath());
					// check for an AC3/EC3 audio stream
					LVMediaInfos mInfos = mRetriever.getMediaInfos();
					Log.i(TAG, "Found stream type: " + mInfos.getAudioType());
					if (mInfos.getAudioType() == LVMediaInfos.StreamType.StreamTypeAudioAC3 || mInfos.getAudioType() == LVMediaInfos.StreamType.StreamTypeAudioEC3) {
						Log.i(TAG, "AC3 Stream Detected");
						ret = true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The retriever is closed even when opening or reading fails.
				if (mRetriever != null){
					mRetriever.close();
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean ac3Detected) {
			// Http MP4 or AVI always goes to the Cinex player. Locally, AC3 in an MP4 or AVI also
			// does, as does any file the Cinex player accepts when it did not come from a content
			// scheme. For example, a local MKV with AC3 falls through to the VideoView or native
			// player unless isPlayableCinex accepts it.
			if (mf.isPlayableFromBrowser(BaseActivity.this,true)){
				Intent intent;
				if (contentUri != null && contentUri.getScheme().startsWith("http") &&
						(mf.getExtension().equalsIgnoreCase(".MP4") || mf.getExtension().equalsIgnoreCase(".AVI"))){
					intent = new Intent(BaseActivity.this, CinexPlayerActivity.class);
					intent.putExtra(EXTRA_PLAYER_TYPE,TYPE_CINEX);
				}
				else if ((ac3Detected && mf.getExtension().equalsIgnoreCase(".MP4")) ||
						 (ac3Detected && mf.getExtension().equalsIgnoreCase(".AVI")) ||
						 !contentScheme && mf.isPlayableCinex(BaseActivity.this))
				{
					intent = new Intent(BaseActivity.this, CinexPlayerActivity.class);
					intent.putExtra(EXTRA_PLAYER_TYPE,TYPE_CINEX);
				}
				else {
					if (getResources().getBoolean(R.bool.use_video_view)) {
						intent = new Intent(BaseActivity.this, VideoViewPlayerActivity.class);
					} else {
						intent = new Intent(BaseActivity.this, NativePlayerActivity.class);
					}
					intent.putExtra(EXTRA_PLAYER_TYPE,TYPE_NATIVE);
				}
				// Optional extras are added only when present; the file, resume, lock and AC3
				// extras are always sent.
				if (contentUri != null)
					intent.putExtra(EXTRA_URI,contentUri.toString());
				if (bundle != null)
					intent.putExtra(EXTRA_WEBVIEW_STATE, bundle);
				if (mf.getAlias() != null)
					intent.putExtra(EXTRA_ALIAS, mf.getAlias());
				intent.putExtra(EXTRA_AC3_DETECTED, ac3Detected);
				intent.putExtra(EXTRA_FILE_PATH, mf.getFilePath());
				intent.putExtra(EXTRA_FILE_NAME, mf.getFileName());
				intent.putExtra(EXTRA_USE_RESUME, resume);
				intent.putExtra(EXTRA_BROWSER_LOCKED, locked);
				startActivityForResult (intent, REQUEST_PLAYER);
			}
			else  {
				// An unplayable file also stops the SMB server before the invalid-media dialog
				// appears.
				if (mSMBFileServer != null)
					mSMBFileServer.stop();
				showDialog(DIALOG_INVALID_MEDIA);
			}
		}
	}
	/**
	 * Counts subtitles per language; for example en, en, fr gives en with 2 and fr with 1. HashMap
	 * order is arbitrary, so the list is then sorted using SubtitleLanguage's own ordering.
	 */
	private List<SubtitleLanguage> getLanguages(){
		List<SubtitleLanguage> langs = new ArrayList<SubtitleLanguage>();
		Map<String, Integer> langMap = new HashMap<String, Integer>();
		for (OpenSubtitlesSub s : mOpenSubtitleSubList){
			if (langMap.get(s.getLanguage()) == null) {
				langMap.put(s.getLanguage(), 1);
			} else {
				int count = langMap.get(s.getLanguage());
				langMap.put(s.getLanguage(), ++count);
			}
		}

		for (Map.Entry<String, Integer> entry : langMap.entrySet())
		{
			SubtitleLanguage subtitleLanguage = new SubtitleLanguage(entry.getKey(),entry.getValue());
			langs.add(subtitleLanguage);
		}
		Collections.sort(langs);

		return langs;
	}
	/**
	 * Canonical paths resolve .. and symbolic links before comparing. A separator is added to the
	 * base so a sibling such as /movies2/a does not pass as inside /movies. An IOException counts
	 * as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Matches language strings exactly and keeps the sorted order of mOpenSubtitleSubList.
	 */
	private List<OpenSubtitlesSub> getSubsForLanguage(SubtitleLanguage language){
		List<OpenSubtitlesSub> subs = new ArrayList<>();
		for (OpenSubtitlesSub s : mOpenSubtitleSubList){
			if (s.getLanguage().equals(language.getLanguage()))
				subs.add(s);
		}
		return subs;
	}
	/**
	 * Positions index into the same languages list the adapter shows. A pick opens the subtitle
	 * list for that language, then cancels this dialog.
	 */
	protected void showGetSubtitleLanguageDialog(){
		getSubtitleLanguageDialog = new Dialog(BaseActivity.this, R.style.dialogStyle);
		getSubtitleLanguageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getSubtitleLanguageDialog.setContentView(R.layout.get_subtitles_dialog);
		ListView subList = (ListView) getSubtitleLanguageDialog.findViewById(R.id.subtitle_list);
		final List<SubtitleLanguage> languages = getLanguages();
		SubtitleLanguageAdapter languageAdapter = new SubtitleLanguageAdapter(BaseActivity.this);
		languageAdapter.setLanguages(languages);
		subList.setAdapter(languageAdapter);
		subList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				SubtitleLanguage language = languages.get(pos);
				showGetSubtitleDialog(language);
				getSubtitleLanguageDialog.cancel();
			}
		});
		getSubtitleLanguageDialog.setCancelable(true);
		getSubtitleLanguageDialog.setCanceledOnTouchOutside(true);
		getSubtitleLanguageDialog.show();
	}
	/**
	 * A click disables the list and shows the progress bar before the download starts, so a second
	 * pick cannot start a parallel download. Cancelling returns to the language dialog.
	 * OpenSubtitleDownloader closes this dialog with dismiss, which does not fire the cancel
	 * listener.
	 */
	protected void showGetSubtitleDialog(SubtitleLanguage l){
		getSubtitleDialog = new Dialog(BaseActivity.this, R.style.dialogStyle);
		getSubtitleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getSubtitleDialog.setContentView(R.layout.get_subtitles_dialog);
		final TextView title = (TextView) getSubtitleDialog.findViewById(R.id.title);
		final ListView subList = (ListView) getSubtitleDialog.findViewById(R.id.subtitle_list);
		final ProgressBar loadingBar = (ProgressBar) getSubtitleDialog.findViewById(R.id.loading);
		title.setText(R.string.choose_subtitle);
		final List<OpenSubtitlesSub> subs = getSubsForLanguage(l);
		OpenSubtitleAdapter openSubtitleAdapter = new OpenSubtitleAdapter(BaseActivity.this);
		openSubtitleAdapter.setSubs(subs);
		subList.setAdapter(openSubtitleAdapter);
		subList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				OpenSubtitlesSub sub = subs.get(pos);
				subList.setEnabled(false);
				subList.setClickable(false);
				loadingBar.setVisibility(View.VISIBLE);
				title.setText(R.string.fetching_subtitle);
				new OpenSubtitleDownloader().execute(sub);
			}
		});
		getSubtitleDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				showGetSubtitleLanguageDialog();
			}
		});

		getSubtitleDialog.setCancelable(true);
		getSubtitleDialog.setCanceledOnTouchOutside(true);
		getSubtitleDialog.show();
	}

	/**
	 * Gets a MeVu user id for this device: the raw page is fetched off the UI thread, and parsing
	 * and saving happen on the UI thread.
	 */
	public class FetchDeviceId extends AsyncTask<Void, Void, String> {
		private static final String TAG = "FetchDeviceId";

		@Override
		protected String doInBackground(Void... params) {
			String deviceId = null;
			String url = MeVuServerManager.getInstance().getDeviceIdURL();
			Log.e(TAG, "Fetching: " + url);
			deviceId = MeVuServerManager.getWebPage(url);
			return deviceId;
		}

		@Override
		protected void onPostExecute(String xmlResult) {
			String id;
			if (xmlResult != null){
				id = MeVuServerManager.getInstance().parseResultXML(xmlResult);
				// Null, empty and -1 results are ignored and leave no id. A valid id is set on the
				// manager and saved through savePreferences, which also writes every other pref
				// field.
				if (id != null && !id.equals("") && !id.equals("-1")){
					MeVuServerManager.getInstance().setUserId(id);
					prefMeVuServerId = id;
					savePreferences();
					Log.i(TAG, "Saved ID to preferences: " + id);
				}
			}
			else
				Log.e(TAG, "Error getting MeVU server ID");
		}
	}

	/**
	 * Uploads each file that has an IMDB id but no MeVu id, meaning null or 0, and stores a
	 * returned id unless it is -1 or 0. The database update runs on the background thread through
	 * the shared adapter.
	 */
	public class MeVuFileReporter extends AsyncTask<List<MediaFile>, Void, Boolean> {
		private static final String TAG = "MeVuFileReporter";

		@Override
		protected Boolean doInBackground(List<MediaFile>... params) {
			boolean result = false;
			if (params != null && params.length > 0 && params[0] != null) {
				for (MediaFile file : params[0]) {
					Log.d(TAG, "imdbid|mevuid|filename: " + file.getImdbId() + "|" + file.getMeVuId() + "|" + file.getFileName());
					if (file.hasImdbId() && (file.getMeVuId() == null || file.getMeVuId().equals("0"))) {
						Log.i(TAG, "Found new file need to upload to MeVu server: " + file);
						String mevuId = MeVuServerManager.getInstance().uploadNewMovie(file);
						if (mevuId != null && !mevuId.equals("-1") && !mevuId.equals("0")) {
							file.setMeVuId(mevuId);
							getDataAdapter().update(file);
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}

	/**
	 * Skips files without a MeVu id; the result is false if any server delete returned -1.
	 */
	public class MeVuMovieDeleter extends AsyncTask<MediaFile, Void, Boolean> {
		private static final String TAG = "MeVuMovieDeleter";

		@Override
		protected Boolean doInBackground(MediaFile... params) {
			boolean result = true;
			if (params != null) {
				for (int i = 0 ; i < params.length; i++) {
					if (params[i].hasMeVuId()) {
						if (MeVuServerManager.getInstance().deleteMovie(params[i]) == -1)
							result = false;
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}

	/**
	 * Reads mMediaFile when the task runs, so it reports whichever file is current then; true only
	 * for a server response of 0.
	 */
	public class MeVuMovieStarted extends AsyncTask<Void, Void, Boolean> {
		private static final String TAG = "MeVuMovieStarted";

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = false;
			if (mMediaFile != null) {
				int response = MeVuServerManager.getInstance().startMovie(mMediaFile);
				result = (response == 0 ) ? true : false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

		}
	}
	/**
	 * Fills mOpenSubtitleSubList from one OpenSubtitles search for params[0], then opens the
	 * language picker on success or an error dialog on failure.
	 */
	public class SearchSubtitlesTask extends AsyncTask<MediaFile, Void, Boolean> {
		private static final String TAG = "SearchSubtitlesTask";


		@Override
		protected Boolean doInBackground(MediaFile... params) {
			Boolean result = false;

			// we only want to log in once
			if (!OpenSubtitlesManager.getInstance().isAuthenticated()) {
				OpenSubtitlesManager.getInstance().logIn(getResources().getString(R.string.os_username),
						getResources().getString(R.string.os_password),
						"en",getResources().getString(R.string.os_user_agent));
			}

			Map<String, Object> response = OpenSubtitlesManager.getInstance().searchSubtitles(params[0]);

			// Anything other than an Object array under data counts as no result.
			if (response != null && response.get("data") instanceof Object[]){
				Object[] subs = (Object[]) response.get("data");
				mOpenSubtitleSubList = new ArrayList<>();
				if (subs != null && subs.length > 0){
					for (int i=0; i<subs.length; i++){
						Map<String, String> sub = new HashMap<String, String>();
						// Entries that are not maps are skipped, and each map is taken to hold
						// string values.
						if (subs[i] instanceof HashMap<?, ?>) {
							sub = (HashMap<String, String>) subs[i];
							OpenSubtitlesSub subtitlesSub = new OpenSubtitlesSub(sub);
							Log.i(TAG, "Found sub:" + subtitlesSub);
							mOpenSubtitleSubList.add(subtitlesSub);
						}
					}
				}
				// Sorted once here, so getSubsForLanguage keeps this order inside each language.
				Collections.sort(mOpenSubtitleSubList);
				if (mOpenSubtitleSubList.size() > 0)
					result = true;
				else
					result = false;
			}
			else
				result = false;
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A player dismisses the pick dialog, which fires no cancel listener; other screens
			// cancel it, which does.
			if (subtitlePickDialog != null && subtitlePickDialog.isShowing()){
				if (BaseActivity.this instanceof PlayerActivityBase)
					subtitlePickDialog.dismiss();
				else
					subtitlePickDialog.cancel();
			}
			if (result){
				FlurryAgent.logEvent("Successfully got subtitles from opensubtitles.org");
				if (!isCancelled()) {
					// Playback is paused before the language dialog so the video does not run
					// behind it.
					if (BaseActivity.this instanceof PlayerActivityBase)
						((PlayerActivityBase) BaseActivity.this).pausePlayback();
					showGetSubtitleLanguageDialog();
				}
			}
			else{
				FlurryAgent.logEvent("Error getting subtitles from opensubtitles.org");
				Log.e(TAG,"No subtitles found!");
				showBasicDialog(getString(R.string.error), getString(R.string.error_getting_subs));
			}
		}

	}

	/**
	 * Saves the chosen subtitle next to the media file and links it. It opens its own adapter for
	 * the background work and closes it before returning, separate from the activity's shared one.
	 */
	public class OpenSubtitleDownloader extends AsyncTask<OpenSubtitlesSub, Void, Boolean> {
		private static final String TAG = "OpenSubtitleDownloader";

		@Override
		protected Boolean doInBackground(OpenSubtitlesSub... params) {
			boolean result = false;
			CineXPlayerDataAdapter dataAdapter = new CineXPlayerDataAdapter(BaseActivity.this);
			dataAdapter.open();

			MediaFile mediaFile = null;
			// The target media comes from selectedFile on the browser and from mMediaFile in a
			// player; for any other subclass it stays null and nothing is downloaded.
			if (BaseActivity.this instanceof BrowserActivity)
				mediaFile = selectedFile;

			else if (BaseActivity.this instanceof PlayerActivityBase)
				mediaFile = mMediaFile;

			Log.i(TAG, "Downloading: " + params[0].getDownloadURL());
			if (mediaFile != null) {
				// The path is plain concatenation. A folder /sdcard/Movies/ with name film.srt
				// gives /sdcard/Movies/film.srt, which passes the check. Name ../film.srt resolves
				// to /sdcard/film.srt and is refused.
				String savePath = mediaFile.getFilePath() + params[0].getName();
				if (isInsideFolder(mediaFile.getFilePath(), savePath)) {
					Log.i(TAG, "Saving to: " + savePath);
					result = Utils.uncompressAndSave(params[0].getDownloadURL(), savePath);
				} else {
					Log.e(TAG, "Subtitle name leaves the media folder: " + params[0].getName());
				}
			}

			// result can only be true after mediaFile was non-null. The new subtitle row is
			// inserted, then the media row is updated to point at it.
			if (result) {
				MediaFile subtitleFile = new MediaFile(mediaFile.getFilePath() + params[0].getName(), BaseActivity.this);
				// 2 marks the file as a subtitle
				subtitleFile.setType(2);
				dataAdapter.insert(subtitleFile);
				mediaFile.setSubtitleFileString(subtitleFile.getFullPath());
				dataAdapter.update(mediaFile);
			}
			dataAdapter.close();

			return result;
		}

		/**
		 * The dialog is dismissed, so its cancel listener does not reopen the language list. On
		 * failure the dialog simply closes with no message.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			Log.v(TAG, "Got result: " + result);
			if (getSubtitleDialog != null && getSubtitleDialog.isShowing()) {
				getSubtitleDialog.dismiss();
			}

			if (BaseActivity.this instanceof BrowserActivity) {
				// The browser broadcasts a refresh and redraws its subtitle lists; the player
				// reloads subtitles and resumes playback.
				if (result) {
					sendRefreshMessage();
					((BrowserActivity) BaseActivity.this).populateSubs();
					((BrowserActivity) BaseActivity.this).drawSubsOnFileDialog();
				}
			} else if (BaseActivity.this instanceof PlayerActivityBase) {
				if (result) {
					((PlayerActivityBase) BaseActivity.this).reloadSubs();
					((PlayerActivityBase) BaseActivity.this).resumeFromDialog();
				}
			}
		}
	}
}
