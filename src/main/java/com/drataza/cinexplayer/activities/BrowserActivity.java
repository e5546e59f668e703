/*
 * Runs the app's main media browser: it loads media records from the local database, merges in the
 * current Dropbox listing, and shows the result as per-folder grids or as one sorted list, with a
 * search overlay over unlocked files. The `locked` flag, `folders`, `mMediaFiles` and
 * `mDropboxFiles` are shared state that refreshFromDB rebuilds after most edits, so views and
 * adapters are refed from there rather than patched one by one. AsyncTasks scan the media
 * directory, look up IMDB ids and covers by OpenSubtitles file hash, copy, rename and delete
 * Dropbox files, and probe the local subnet for SMB hosts, each handing its result back on the UI
 * thread. A network dialog browses UPnP ContentDirectory servers in pages of 20 and SMB shares
 * through a directory history, and chosen items go to playMedia, which sends everything except
 * channel shortcuts through the AC3 detector. Results from the player, settings and other screens
 * decide whether to reopen the player, rescan or finish.
 */
package com.drataza.cinexplayer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.adapter.FolderAdapter;
import com.drataza.cinexplayer.adapter.ImageLoader;
import com.drataza.cinexplayer.adapter.MediaGridAdapter;
import com.drataza.cinexplayer.adapter.MediaListAdapter;
import com.drataza.cinexplayer.adapter.MediaSearchAdapter;
import com.drataza.cinexplayer.adapter.NetworkItemAdapter;
import com.drataza.cinexplayer.adapter.SimpleDropdownAdapter;
import com.drataza.cinexplayer.adapter.SubtitleAdapter;
import com.drataza.cinexplayer.chromecast.server.WebServerService;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.db.CineXPlayerDataAdapter;
import com.drataza.cinexplayer.server.SMBFileServer;
import com.drataza.cinexplayer.smb.Share;
import com.drataza.cinexplayer.smb.SortableSmbFile;
import com.drataza.cinexplayer.subtitles.OpenSubtitlesHasher;
import com.drataza.cinexplayer.subtitles.OpenSubtitlesManager;
import com.drataza.cinexplayer.tv.api.FilmonApiHelper;
import com.drataza.cinexplayer.tv.api.IFilmonApiListener;
import com.drataza.cinexplayer.upnp.CXPUPNPService;
import com.drataza.cinexplayer.upnp.UPNPDevice;
import com.drataza.cinexplayer.view.CustomScrollView;
import com.drataza.cinexplayer.view.ExpandableHeightGridView;
import com.drataza.cinexplayer.view.HorizontalListView;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.support.contentdirectory.callback.Browse;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.BrowseResult;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.SortCriterion;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;
import org.teleal.cling.support.model.item.MusicTrack;
import org.teleal.cling.support.model.item.VideoItem;

public class BrowserActivity extends BaseBrowserActivity implements
		View.OnClickListener {

	/**
	 * The view that was shown before the browser view; onBackPressed reads it to decide whether
	 * Back returns to the list or the grid. In the shown code only showListView and showGridView
	 * assign it.
	 */
	private enum ECurrentView {
		EGridView,
		EListView,
		EBrowserView,
		ETVTabView,
		EUnknown
	}

	private static final String TAG = "BrowserActivity";
	/**
	 * Each DropboxCopier takes the current value and increments it when it is built, so concurrent
	 * copies post separate notifications instead of overwriting one.
	 */
	protected int notificationId;
	/**
	 * Device classes set in onCreate from the screen size; much of the code compares DEVICE_TYPE
	 * with the same numbers written as literals 1, 2 and 3.
	 */
	public static final int TYPE_PHONE = 1;
	public static final int TYPE_LARGE = 2;
	public static final int TYPE_TABLET = 3;
	/**
	 * Followed by the numeric IMDB id; showFileDialog builds the same address inline and adds a
	 * trailing slash.
	 */
	public static final String IMDB_URL = "http://www.imdb.com/title/tt";

	/**
	 * Intent action that mShorcutDataReceiver listens for; the SHORTCUT_* keys below name the
	 * extras it reads from that broadcast.
	 */
	public static final String ACTION_RECEIVE_SHORTCUTDATA = "ACTION_RECEIVE_SHORTCUTDATA";
	/**
	 * Boolean extra on the launching intent; when true, onCreate opens the DTS audio dialog, whose
	 * OK button goes to settings and finishes this screen.
	 */
	public static final String EXTRA_SHOW_DTS_DIALOG = "show_dts_dialog";
	public static final String SHORTCUT_CHANNEL_ID = "SHORTCUT_CHANNEL_ID";
	public static final String SHORTCUT_TITLE = "SHORTCUT_TITLE";
	public static final String SHORTCUT_URL = "SHORTCUT_URL";
	/**
	 * ScanHandler tests file names against this same text, ignoring case; finding such a file
	 * clears the password, unlocks every folder and deletes the file.
	 */
	public static final String PW_RESET_FILE = "cxp_password_reset";

	private ImageButton mHelpBtn;
	private TextView mScanningTxt;
	private ProgressBar mLoadingProgress;
	private ImageButton lockFoldersBtn;
	private Button mEditBtn;
	private ImageButton mSettingsBtn;
	private ImageView listRadio;
	private ImageView gridRadio;
	private ImageView browserRadio;
	private ImageView liveViewRadio;
	private CustomScrollView gridScrollView;
	private EditText searchEditTxt;
	private ListView searchResultsList;
	private ListView mFileList;
	private MediaSearchAdapter mediaSearchAdapter;
	private MediaListAdapter mAdapter;
	private ImageButton mServerShareBtn;
	private ImageButton mNetworkBtn;

	private Button deleteBtn;
	private ImageButton downBtn;
	/**
	 * Hash of the Dropbox root listing from the first full metadata call; later polls pass it
	 * back. logOutFromDropbox sets it to null so the next listing starts from scratch.
	 */
	private String dropBoxDirHash;
	private ImageButton dropboxBtn;
	private Dialog editFoldersDialog;
	private Dialog enterPasswordDialog;
	private TextView fileFolderTxt;
	private LinearLayout focusHog;
	private FolderAdapter folderAdapter;
	private ListView folderList;
	private List<Folder> folders;
	private LinearLayout gridViewHolderLayout;
	private ImageButton lockBtn;
	/**
	 * True while the network dialog shows SMB content. It decides whether Back, the scroll pager
	 * and the error dialog work on the SMB history or the UPnP container history.
	 */
	private boolean mBrowsingSMB;
	/**
	 * Page last asked for by executeUpnpBrowse; the scroll listener requests the one after it.
	 */
	private int mCurrentUpnpPage;
	// Dropbox
	private DropboxAPI<AndroidAuthSession> mDBApi;
	/**
	 * Handler created on the main thread in onCreate; it runs dropBoxPoller, so each poll starts
	 * on the UI thread.
	 */
	private Handler mDropboxHandler;
	private LinearLayout mNetworkDialogBtnLayer;
	private TextView mNetworkDialogTitleTxt;
	private ListView mNetworkList;
	private ProgressBar mNetworkLoadingBar;
	private Button mNetworkScanBtn;
	private TextView mNoNetworkServersTxt;
	/**
	 * Item count the list had when the last UPnP page arrived; the scroll listener treats a larger
	 * count as the next page having landed. Page 0 resets it to 0.
	 */
	private int mPreviousUpnpTotal;
	/**
	 * The subnet scan in progress, or null when none runs; cancelSMBScanner cancels it and
	 * restores the scan button.
	 */
	private SMBNetworkScanner mSMBNetworkScanner;
	/**
	 * Display density, used to turn dp sizes into pixels as (int)(dp * mScale + 0.5f); for example
	 * 10 dp at density 1.5 gives (int)15.5 = 15 px.
	 */
	private float mScale;
	private Dialog mScanStatusDialog;
	/**
	 * SMB directories opened in the network dialog, oldest first; the last element is the
	 * directory on screen, and an empty list means the host list is shown.
	 */
	private ArrayList<SmbFile> mSmbFileHistory;
	/**
	 * Hosts that accepted a connection on port 445 during the latest scan; SMBHostCheck tasks
	 * append to it while holding the activity's lock.
	 */
	private ArrayList<String> mSmbScanResults;
	private ArrayList<MediaFile> mSubtitleFiles;
	/**
	 * UPnP container ids from the root "0" down to the container being browsed; executeUpnpBrowse
	 * always browses the last one.
	 */
	private ArrayList<String> mUpnpContainerIdHistory;
	/**
	 * ContentDirectory service of the UPnP device picked in the dialog; null means the host list
	 * is showing. executeUpnpBrowse does nothing while it is null.
	 */
	private Service mUpnpService;
	private TextView nameTxt;
	private NetworkItemAdapter networkBrowseAdapter;
	private Dialog networkDialog;
	private NetworkItemAdapter networkHostAdapter;
	private Button renameBtn;
	/**
	 * Number of SMBHostCheck tasks created and not yet finished; read and changed only through the
	 * synchronized helpers further down.
	 */
	private int runningSmbThreads;
	private LinearLayout searchResultsLayout;
	private Folder selectedFolder;
	/**
	 * Addresses still waiting to be probed by the subnet scan; getNextSmbHost pops them one at a
	 * time.
	 */
	private Stack<String> smbHostStack;
	private SubtitleAdapter subAdapter;
	private LinearLayout touchLayout;
	private ExpandableHeightGridView uncatGrid;
	private ImageButton upBtn;
	/**
	 * Bound UPnP service whose registry and control point run discovery and Browse calls; set in
	 * onServiceConnected and cleared on disconnect.
	 */
	private AndroidUpnpService upnpService;

	/**
	 * Static handle to the bound web server, set once the binder arrives; onDestroy stops the
	 * server and clears it.
	 */
	public static WebServerService mWebServerService = null;
	/**
	 * Bitmap decoded by saveScreenshot; it is recycled right after being written to disk.
	 */
	private static Bitmap screenShotBitmap = null;

	/**
	 * Option menu ids; the menu methods use the same numbers as literals, for example 5 opens the
	 * edit folders dialog and 6 toggles the lock.
	 */
	protected static final int MENU_SETTINGS = 1;
	protected static final int MENU_REVIEW = 2;
	protected static final int MENU_SCAN = 3;
	protected static final int MENU_HELP = 4;
	protected static final int MENU_EDIT = 5;
	protected static final int MENU_LOCK = 6;
	protected static final int MENU_SERVER_SHARE = 7;
	protected static final int MENU_NETWORK_SERVERS = 8;
	protected static final int MENU_CXP_NOW = 9;

	/**
	 * Session key from the channel API's init call. While it is set, channel plays and the live
	 * view skip the init round trip; an error in init clears it.
	 */
	private String mSessionKey = null;
	private ProgressDialog mChannelProgressDialog = null;

	// 2 selects the smaller folder and grid dimensions
	public int DEVICE_TYPE = 0;
	/**
	 * Looping background music, created on the first onResume that allows music, paused in onPause
	 * and released in onDestroy.
	 */
	private MediaPlayer mMusicPlayer = null;
	/**
	 * When true, onRestart finishes this activity. Returning from a screen started for a result,
	 * or launching a channel stream, clears it so the browser stays open.
	 */
	private boolean showSplash = true;

	private boolean playMusic = true;
	/**
	 * Set when returning from the player or other screens; the next onPause puts showSplash back
	 * to true and clears this flag.
	 */
	private boolean backFromPlayOrSettings = false;
	/**
	 * True while the player reopened from a result 200 is in front; onResume then skips starting
	 * music and reloading from the database.
	 */
	private boolean toPlayer = false;
	/**
	 * Lets logMoviesLoaded report the movie count bucket only once per activity instance.
	 */
	private boolean logAnalytics = true;

	/**
	 * Files currently shown, rebuilt by refreshFromDB from type 1 records plus mDropboxFiles and
	 * then sorted. List positions in mFileList index into this list, so it must match what the
	 * list adapter was given.
	 */
	private List<MediaFile> mMediaFiles = new ArrayList<MediaFile>();
	/**
	 * Playable and subtitle files found on disk by the latest scan, handed to the database sync.
	 */
	private List<MediaFile> mMediaFilesTemp = new ArrayList<MediaFile>();
	/**
	 * Media entries from the last non-empty Dropbox listing; refreshFromDB appends them to
	 * mMediaFiles on every refresh.
	 */
	private List<MediaFile> mDropboxFiles = new ArrayList<MediaFile>();

	/**
	 * Starts true, so locked folders stay hidden or blocked until the password is entered;
	 * unlockFolders and lockFolders are the only places that change it.
	 */
	private boolean locked = true;
	/**
	 * The three maps below are keyed by folder; drawGrids clears and refills all three together,
	 * and refreshGridAdapters updates their contents without rebuilding the views.
	 */
	private final Map<Folder, MediaGridAdapter> gridAdapters = new HashMap<Folder, MediaGridAdapter>();
	private final Map<Folder, View> gridViews = new HashMap<Folder, View>();
	private final Map<Folder, List<MediaFile>> gridFiles = new HashMap<Folder, List<MediaFile>>();

	private boolean gridView = true;

	/**
	 * Every DropboxCopier started from the move dialog; onDestroy cancels each one so downloads do
	 * not outlive the activity.
	 */
	private final ArrayList<DropboxCopier> dropboxCopierList = new ArrayList<DropboxCopier>();
	private BrowseRegistryListener registryListener = new BrowseRegistryListener();
	/**
	 * Records that setupNetworkBrowse bound the UPnP service, so onDestroy unbinds only when a
	 * bind was made.
	 */
	private boolean upnpServiceStarted = false;

	/**
	 * Receives the UPnP service binder. Devices the registry already knows are reported first,
	 * then the listener is added for later arrivals.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService = (AndroidUpnpService) service;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					networkHostAdapter.clear();
				}
			});
			// Report devices already known to the registry, then listen for new ones
			for (Device device : upnpService.getRegistry().getDevices()) {
				registryListener.deviceAdded(device);
			}
			upnpService.getRegistry().addListener(registryListener);
			// Sends a discovery search so devices not yet in the registry answer and come in
			// through registryListener.
			upnpService.getControlPoint().search();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Cleared so that showNetworkDialog and onDestroy skip calls on the UPnP service once
			// it is gone.
			upnpService = null;
		}
	};

	/**
	 * Set by playMedia so a running FindMovieMetaDataTask skips its remaining files; onResume
	 * clears it and starts a new lookup over all files.
	 */
	private boolean cancelMetaDataLookup = false;
	private boolean serverSharingOn = false;

	/**
	 * Handles the four local broadcast actions registered in onCreate: "get-art" looks up metadata
	 * for all files, "get-art-single" for one path, "rescan-browser" runs a full scan, and any
	 * other action, which here is "refresh-browser", reloads from the database.
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("get-art")) {
				Log.d(TAG, "Got refresh art request");
				// toArray yields Object[], which matches FindMovieMetaDataTask's Object parameter
				// type; the task casts each element back to MediaFile.
				new FindMovieMetaDataTask().execute(mMediaFiles.toArray());
			} else if (intent.getAction().equals("get-art-single")) {
				Log.d(TAG, "Got refresh art single request");
				String fullPath = intent.getExtras().getString("art_file");
				// Type 1 is the same type value refreshFromDB loads with getMedia(1); the record
				// is built from the path alone for the lookup.
				MediaFile mf = new MediaFile(fullPath, 1);
				new FindMovieMetaDataTask().execute(mf);
			} else if (intent.getAction().equals("rescan-browser")) {
				fetchAndDrawFiles(true);
			} else {
				// Reload only, no disk scan.
				refreshFromDB();
				Log.d(TAG, "Got refresh request");
			}
		}
	};

	/**
	 * Checked together with checkStorage in onResume before reloading from the database; the
	 * settings menu sets it before opening settings.
	 */
	private boolean needsRefresh = true;
	private boolean mIsBrowserViewShown = false;
	// we can check which view was last called before going into browser
	// view, and then restore from this view to the previous view when
	// the back is pressed.
	private ECurrentView mPreviousView = ECurrentView.EUnknown;

	/**
	 * Turns a shortcut broadcast into a stored channel entry, then reloads folders and files so it
	 * appears at once. Any exception is printed and dropped so a malformed broadcast does not
	 * crash the receiver.
	 */
	private BroadcastReceiver mShorcutDataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				try {
					if (action.equals(ACTION_RECEIVE_SHORTCUTDATA)) {
						String id = intent.getStringExtra(SHORTCUT_CHANNEL_ID);
						String title = intent.getStringExtra(SHORTCUT_TITLE);
						String url = intent.getStringExtra(SHORTCUT_URL);
						Log.d(TAG, "------- ID:" + id);
						Log.d(TAG, "------- Title:" + title);
						// The entry carries the channel id as its MeVu id and the shortcut url as
						// its file path; the click handlers send files that have a MeVu id and
						// report isStreaming to playChannelStream with that file path as the
						// referrer.
						MediaFile mediaFile = new MediaFile("http://filmon/" + id, 1);
						mediaFile.setFilmon(true);
						mediaFile.setFileName(title);
						mediaFile.setMeVuId(id);
						mediaFile.setAlias(title);
						mediaFile.setFilePath(url);
						// The application context is passed rather than this activity.
						getDataAdapter().addShortcut(mediaFile,
								getApplicationContext());
						Toast.makeText(BrowserActivity.this,
								R.string.shortcut_added, Toast.LENGTH_LONG).show();
						showNewFolders();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private String mReferrerUrl = null;

	// Re-reads the Dropbox files and schedules itself again after the poll interval
	Runnable dropBoxPoller = new Runnable() {

		@Override
		public void run() {
			populateDropboxFiles();
			// Removing first keeps a single pending poll even if another path already scheduled
			// one; prefPollFreq is in seconds, so 30 becomes 30000 ms.
			mDropboxHandler.removeCallbacks(dropBoxPoller);
			mDropboxHandler.postDelayed(dropBoxPoller, prefPollFreq * 1000);
		}
	};

	/**
	 * Keeps the static mWebServerService pointing at the running server once bound; a disconnect
	 * only logs.
	 */
	private ServiceConnection mWebServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName component) {
			Log.d(TAG, "------- mWebServiceConnection: disconnected ---------");
		}

		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			Log.d(TAG, "------- mWebServiceConnection: onServiceConnected ---------");
			if (binder != null) {
				mWebServerService = ((WebServerService.WebServerServiceBinder) binder)
						.getServerInstance();
			}
		}
	};

	/**
	 * Builds the screen in a fixed order: services and Dropbox session first, preferences before
	 * anything reads pref fields, then views, listeners and receivers, the initial fetch, and the
	 * device type. drawGrids runs after DEVICE_TYPE is known because it sizes rows by it; the
	 * earlier fetch finds gridAdapters empty, so its grid refresh changes nothing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// The result is not used here; when services are missing, cancelling the error dialog
		// finishes this activity.
		checkGooglePlaySevices(this);

		setContentView(R.layout.browser_layout);
		Context context = BrowserActivity.this.getApplicationContext();

		// Started as well as bound: the bind supplies the server instance, while a started service
		// keeps running until stopped even after unbinding.
		Intent serviceIntent = new Intent(context, WebServerService.class);
		context.startService(serviceIntent);

		bindService(serviceIntent, mWebServiceConnection,
				BIND_AUTO_CREATE);

		mScale = getResources().getDisplayMetrics().density;

		new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		// mDBApi wraps this session; every Dropbox call below first checks isLinked on it.
		AndroidAuthSession session = buildDropboxSession();
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		mDropboxHandler = new Handler();

		subAdapter = new SubtitleAdapter(this);
		// On API levels below min_sensor_api_level the orientation follows the sensor.
		if (android.os.Build.VERSION.SDK_INT < getResources().getInteger(
				R.integer.min_sensor_api_level)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// Must run before populateSubs, fetchAndDrawFiles and the view setup, which read the pref
		// fields it fills.
		loadPreferences();
		populateSubs();
		getMeVuId();

		focusHog = (LinearLayout) findViewById(R.id.focus_hog);
		touchLayout = (LinearLayout) findViewById(R.id.touch_layer);
		searchEditTxt = (EditText) findViewById(R.id.search);
		mFileList = (ListView) findViewById(R.id.movie_list);

		mHelpBtn = (ImageButton) findViewById(R.id.help_btn);

		mScanningTxt = (TextView) findViewById(R.id.scanning);
		mLoadingProgress = (ProgressBar) findViewById(R.id.loading);
		lockFoldersBtn = (ImageButton) findViewById(R.id.lock_folders_toggle);
		mEditBtn = (Button) findViewById(R.id.edit_folders_btn);
		mSettingsBtn = (ImageButton) findViewById(R.id.settings_btn);
		listRadio = (ImageView) findViewById(R.id.list_view_radio);
		gridRadio = (ImageView) findViewById(R.id.grid_view_radio);
		browserRadio = (ImageView) findViewById(R.id.browser_view_radio);
		liveViewRadio = (ImageView) findViewById(R.id.liveview_radio);
		gridScrollView = (CustomScrollView) findViewById(R.id.grid_scroll);
		gridViewHolderLayout = (LinearLayout) findViewById(R.id.gridview_holder_layout);
		searchResultsLayout = (LinearLayout) findViewById(R.id.search_results_layout);
		searchResultsList = (ListView) findViewById(R.id.search_results_list);
		mServerShareBtn = (ImageButton) findViewById(R.id.server_share_btn);
		mNetworkBtn = (ImageButton) findViewById(R.id.upnp_btn);
		mBrowserLayout = (LinearLayout) findViewById(R.id.browser_layer);
		mCXPNowView = (WebView) findViewById(R.id.cxp_now);

		mScanningTxt.setOnClickListener(this);
		mLoadingProgress.setOnClickListener(this);
		touchLayout.setOnClickListener(this);
		listRadio.setOnClickListener(this);
		gridRadio.setOnClickListener(this);
		liveViewRadio.setOnClickListener(this);
		browserRadio.setOnClickListener(this);
		mEditBtn.setOnClickListener(this);

		mSettingsBtn.setOnClickListener(this);
		mHelpBtn.setOnClickListener(this);
		if (mServerShareBtn != null) {
			mServerShareBtn.setOnClickListener(this);
		}
		
		// The adapter is handed the same list object as mMediaFiles; refreshFromDB replaces that
		// field, so it passes the new list to the adapter each time.
		mAdapter = new MediaListAdapter(this);
		mAdapter.setMediaFiles(mMediaFiles);

		// Fills folders before any adapter or grid reads it.
		populateVisibleFolders();
		mFileList.setAdapter(mAdapter);
		// Tap on a list row: a file in a locked folder while folders are locked asks for the
		// password with -1, meaning no folder is selected afterwards; otherwise channel shortcuts
		// stream, Dropbox files stream or open details, and the rest play.
		mFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long itemId) {
				// Position indexes mMediaFiles, which holds because the adapter shows that same
				// list.
				MediaFile mf = mMediaFiles.get(pos);
				Log.d(TAG, "Clicked on file id: " + itemId + " at position:"
						+ pos + " File: " + mf);
				if (isLocked() && mf.getFolder().isLocked()) {
					showEnterPasswordDialog(-1);
				} else {
					String channelId = mf.getMeVuId();
					if (channelId != null && mf.isStreaming()) {
						playChannelStream(mf.getFilePath(), channelId);
					} else if (mf.isDropbox()) {
						streamDropboxFileIfPossible(mf);
					} else {

						playMedia(mf);
					}
				}
			};
		});
		// Long press opens the details dialog for the file, subject to the same lock check.
		mFileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int pos, long id) {
				MediaFile mf = mMediaFiles.get(pos);
				Log.d(TAG, "Clicked on file id: " + id + " at position:" + pos);
				if (isLocked() && mf.getFolder().isLocked()) {
					showEnterPasswordDialog(-1);
				} else {
					selectedFile = mf;
					showFileDialog();
				}
				// Consumed, so that the list does not also play the file.
				return true;
			}
		});

		// Search results show only files outside locked folders; the list is refiltered on every
		// keystroke.
		mediaSearchAdapter = new MediaSearchAdapter(this);
		mediaSearchAdapter.setMediaFiles(getUnlockedFilesOnly());
		searchResultsList.setAdapter(mediaSearchAdapter);
		searchResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long itemId) {
				// Looked up by id because the result list is a filtered subset, so positions do
				// not match mMediaFiles; an id not found gives null, which playMedia ignores.
				MediaFile mf = getFileById(itemId);
				Log.d(TAG, "Clicked on file: " + mf);
				playMedia(mf);
			};
		});

		// Gaining focus shows the results and turns on the touch layer, which blocks the list and
		// grid; tapping that layer in onClick hides the results again.
		searchEditTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					searchResultsLayout.setVisibility(View.VISIBLE);
					enableTouchLayer();
				}
			}
		});

		// Each text change replaces the result list with files whose names contain the typed text,
		// ignoring case.
		searchEditTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mediaSearchAdapter.setMediaFiles(filterFilesByName(s));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// While locked, a tap asks for the password, and a correct one calls unlockFolders, which
		// swaps the icon; while unlocked, a tap locks at once.
		lockFoldersBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLocked()) {
					// The icon is set to the locked image before the password dialog appears.
					lockFoldersBtn.setImageResource(R.drawable.locked);
					showEnterPasswordDialog(-1);
				} else {
					lockFolders();
				}
			}
		});

		if (null != getIntent().getExtras()
				&& getIntent().getExtras().getBoolean(EXTRA_SHOW_DTS_DIALOG)) {
			showDtsAudioDialog();
		}

		// The same receiver is registered once per action; onDestroy's single unregisterReceiver
		// call removes all four registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("refresh-browser"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("rescan-browser"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("get-art"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("get-art-single"));
		// A full disk scan runs when no scan has completed yet or the always-scan preference is
		// on; otherwise only the database is read.
		fetchAndDrawFiles(!prefFirstScanRun || prefScanAlways);
		Configuration config = getResources().getConfiguration();

		// Screen size picks the device type: xlarge is type 3 unless the model name starts with
		// the given prefix, which makes it type 2; large is type 2; every other size is type 1.
		int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			if (android.os.Build.MODEL.startsWith("BNTV250")) {
				DEVICE_TYPE = TYPE_LARGE;
			} else {
				DEVICE_TYPE = TYPE_TABLET;
			}
		} else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			DEVICE_TYPE = TYPE_LARGE;
		} else {
			DEVICE_TYPE = TYPE_PHONE;
		}
		Log.d(TAG, "Found device type: " + DEVICE_TYPE);

		// Phones switch to the list and large screens to the grid; tablets only log, keeping the
		// initial gridView value of true without the view switching that showGridView does.
		drawGrids();
		if (DEVICE_TYPE == TYPE_PHONE) {
			FlurryAgent.logEvent("Loaded list view");
			showListView();
		} else if (DEVICE_TYPE == TYPE_LARGE) {
			FlurryAgent.logEvent("Loaded grid view");
			showGridView();
		} else {
			FlurryAgent.logEvent("Loaded grid view");
		}

		// The live view button is shown only on non-phone devices with cxp_now on and API level 14
		// or above.
		if (getResources().getBoolean(R.bool.cxp_now) && DEVICE_TYPE != TYPE_PHONE) {
			if (android.os.Build.VERSION.SDK_INT < 14) {
				liveViewRadio.setVisibility(View.GONE);
			} else {
				liveViewRadio.setVisibility(View.VISIBLE);
			}
		}
		// prefFirstScanRun is set by a finished scan, so files saved earlier get a metadata lookup
		// at start-up.
		if (prefFirstScanRun) {
			FindMovieMetaDataTask task = new FindMovieMetaDataTask();
			task.execute(mMediaFiles.toArray());
		}

		// Reads play count settings loaded above to decide on the review dialog.
		showReviewNagIfNecessary();
		setupServerSharing();
		setupNetworkBrowse();
		registerReceiver(mShorcutDataReceiver, new IntentFilter(
				ACTION_RECEIVE_SHORTCUTDATA));
	}

	/**
	 * Returns true only when Play services report SUCCESS. Otherwise it shows the platform's error
	 * dialog, and cancelling that dialog finishes the calling activity.
	 */
	public static boolean checkGooglePlaySevices(final Activity activity) {
		int googlePlayServicesCheck = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);
		boolean connected = false;
		switch (googlePlayServicesCheck) {
		case ConnectionResult.SUCCESS:
			connected = true;
			break;
		default:
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
					googlePlayServicesCheck, activity, 0);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			});
			dialog.show();
			break;
		}
		return connected;
	}

    /**
     * The file dialog is rebuilt because showFileDialog picks its position and animation by
     * orientation. Grids are redrawn when shown. Any exception is printed and dropped.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (fileDialog!=null && fileDialog.isShowing()) {
                    fileDialog.cancel();
                    showFileDialog();
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (fileDialog!=null && fileDialog.isShowing()) {
                    fileDialog.cancel();
                    showFileDialog();
                }
            }
            if (gridView) {
                drawGrids();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Linear search of mMediaFiles by id; returns null when the list is null or no file has that
     * id.
     */
    private MediaFile getFileById(long id) {
        if (mMediaFiles!=null) {
            for(MediaFile mf : mMediaFiles) {
                if (mf.getId()==id) {
                    return mf;
                }
            }
        }
        return null;
    }

    /**
     * Shows the network button when UPnP is enabled with its preference on, or SMB is enabled.
     * Both adapters are made once and reused. The UPnP service is bound through the application
     * context, which onDestroy also uses to unbind.
     */
    private void setupNetworkBrowse() {
        if ((getResources().getBoolean(R.bool.upnp_enabled) && prefScanUpnp) || getResources().getBoolean(R.bool.smb_enabled)) {
            if (mNetworkBtn!=null) {
                mNetworkBtn.setVisibility(View.VISIBLE);
                mNetworkBtn.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View view) {
                    showNetworkDialog();
                    }
                });
            }

            // networkHostAdapter lists servers and shares; networkBrowseAdapter lists the contents
            // of the container or directory being browsed.
            if (networkHostAdapter==null) {
                networkHostAdapter = new NetworkItemAdapter(this);
            }
            if (networkBrowseAdapter==null) {
                networkBrowseAdapter = new NetworkItemAdapter(this);
            }

            if (getResources().getBoolean(R.bool.upnp_enabled) && prefScanUpnp) {
                upnpServiceStarted = true;
                getApplicationContext().bindService(new Intent(this,
                        CXPUPNPService.class), serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        } else {
            if (mNetworkBtn!=null) {
                mNetworkBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows progress and starts a new subnet scan; the scan button is disabled by the caller until
     * onPostExecute or cancelSMBScanner enables it.
     */
    private void scanSamba() {
        mNetworkLoadingBar.setVisibility(View.VISIBLE);
        mSMBNetworkScanner = new SMBNetworkScanner();
        mSMBNetworkScanner.execute();
    }

    /**
     * cancel(true) lets the scanner's loops see isCancelled; the field is cleared so a second call
     * does nothing.
     */
    private void cancelSMBScanner() {
        if (mSMBNetworkScanner!=null) {
            mNetworkLoadingBar.setVisibility(View.GONE);
            mNetworkScanBtn.setEnabled(true);
            mSMBNetworkScanner.cancel(true);
            mSMBNetworkScanner = null;
        }
    }

    /**
     * Builds a fresh dialog on each call and resets the browsing state: UPnP history back to the
     * root "0", SMB history empty, mBrowsingSMB false. Saved shares are reloaded from storage when
     * SMB is enabled.
     */
    private void showNetworkDialog() {
        Log.i("BrowserActivity", "Showing Network Dialog");
        if (upnpService!=null) {
            upnpService.getControlPoint().search();
        }
        if (getResources().getBoolean(R.bool.smb_enabled)) {
            networkHostAdapter.clearShares();
            networkHostAdapter.addAll(getDataAdapter().getShares());
        }
        // Both histories start over so a previous session's position is not reused.
        mBrowsingSMB = false;
        mUpnpContainerIdHistory = new ArrayList<String>();
        mUpnpContainerIdHistory.add("0");
        mSmbFileHistory = new ArrayList<SmbFile>();
        networkDialog = new Dialog(this, R.style.dialogStyle);
        networkDialog.setContentView(R.layout.browse_network_dialog);
        mNetworkDialogBtnLayer = (LinearLayout)networkDialog.findViewById(R.id.network_buttons_layout);
        mNetworkScanBtn = (Button)networkDialog.findViewById(R.id.scan_smb_btn);
        Button addBtn = (Button)networkDialog.findViewById(R.id.add_smb_btn);
        mNetworkDialogTitleTxt = (TextView)networkDialog.findViewById(R.id.title);
        mNetworkList = (ListView)networkDialog.findViewById(R.id.upnp_list);
        mNetworkLoadingBar = (ProgressBar)networkDialog.findViewById(R.id.loading);
        mNoNetworkServersTxt = (TextView)networkDialog.findViewById(R.id.no_servers_found_txt);
        if (getResources().getBoolean(R.bool.smb_enabled)) {
            mNetworkDialogBtnLayer.setVisibility(View.VISIBLE);
        }
        mNetworkScanBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                scanSamba();
                mNetworkScanBtn.setEnabled(false);
            }
        });

        addBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                cancelSMBScanner();
                showAddShareDialog();
            }
        });

        // Shows the empty text when there are no hosts; deviceAdded and the share dialogs switch
        // back to the list when entries arrive.
        if (networkHostAdapter.getCount()==0) {
            mNoNetworkServersTxt.setVisibility(View.VISIBLE);
            mNetworkList.setVisibility(View.GONE);
        } else {
            mNoNetworkServersTxt.setVisibility(View.GONE);
            mNetworkList.setVisibility(View.VISIBLE);
        }
        mNetworkList.setAdapter(networkHostAdapter);

        // Loads further UPnP pages as the user nears the end of a long listing; SMB listings come
        // whole and are not paged.
        mNetworkList.setOnScrollListener(new AbsListView.OnScrollListener() {

            private boolean loading = true;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // a grown list means the last requested UPnP page has arrived
                if(loading) {
                    if (!mBrowsingSMB && totalItemCount>mPreviousUpnpTotal) {
                        loading = false;
                        mPreviousUpnpTotal = totalItemCount;
                    }
                }
                /**
                 * Loading more items (The magic Number 10 will make items load BEFORE user gets to the end of the list
                 */
                if(!loading && !mBrowsingSMB && !( (totalItemCount - visibleItemCount) > (firstVisibleItem + 10)) && networkBrowseAdapter.getCount()>=20) {
                    // Example: with 20 items loaded and 8 visible, the check holds once the first
                    // visible index reaches 2, since 20 - 8 = 12 is not above 2 + 10, so page 1
                    // starting at item 20 is requested. The count of at least 20 keeps a short
                    // single page from asking for more.
                    executeUpnpBrowse(mCurrentUpnpPage+1);
                    Log.e("BrowserActivity", "need to load more");
                    loading=true;

                }
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });

        mNetworkList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                Object o = mNetworkList.getAdapter().getItem(position);
                if (o instanceof Share) {
                    showNetworkShareOpsDialog((Share)o);
                }
                // A long press on a share is consumed, so the list does not also open the share.
                return o instanceof Share;
            }
        });

        // Routes a tap by item type: a device selects its ContentDirectory service and browses its
        // root, containers and items push their id and browse, video and music items play their
        // first resource, and shares or SMB entries either list a directory or serve a file. Any
        // running subnet scan is stopped first.
        mNetworkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                cancelSMBScanner();
                mNetworkLoadingBar.setVisibility(View.VISIBLE);
                Object o = mNetworkList.getAdapter().getItem(position);
                Log.v("BrowserActivity", "Clicked on item: " + o);
                // The history is still just "0" here, so the browse at the end fetches the
                // device's root container.
                if (o instanceof UPNPDevice) {
                    UPNPDevice dev = (UPNPDevice)o;
                    // The ContentDirectory service id; if the device has none, mUpnpService stays
                    // null and executeUpnpBrowse does nothing.
                    mUpnpService = dev.getDevice().findService(new ServiceId("upnp-org", "ContentDirectory"));
                    mNetworkDialogTitleTxt.setText(dev.getDevice().getDetails().getFriendlyName());
                } else if (o instanceof VideoItem) {
                    VideoItem videoItem = (VideoItem)o;
                    Log.i("BrowserActivity", "Detected a videoItem click, launching player: " + videoItem.getFirstResource().getValue());
                    // Played from the server's resource URI with resume off; the alias joins the
                    // server's friendly name and the item title.
                    MediaFile mf = new MediaFile(Uri.parse(videoItem.getFirstResource().getValue()));
                    mf.setAlias(mUpnpService.getDevice().getDetails().getFriendlyName() + ": " + videoItem.getTitle());
                    playMedia(mf, false, videoItem.getFirstResource().getValue(), null);

                    // An item pushed no id, so the history still ends with the container shown.
                    mNetworkLoadingBar.setVisibility(View.INVISIBLE);
                    return;
                } else if (o instanceof MusicTrack) {
                    MusicTrack musicTrack = (MusicTrack)o;
                    Log.i("BrowserActivity", "Detected a MusicTrack click, launching player");
                    MediaFile mf = new MediaFile(Uri.parse(musicTrack.getFirstResource().getValue()));
                    mf.setAlias(mUpnpService.getDevice().getDetails().getFriendlyName() + ": " + musicTrack.getTitle());
                    playMedia(mf, false, musicTrack.getFirstResource().getValue(), null);
                    mNetworkLoadingBar.setVisibility(View.INVISIBLE);
                    return;
                } else if (o instanceof Container) {
                    // The id is pushed before browsing so Back can pop it and return to the
                    // parent.
                    mUpnpContainerIdHistory.add(((Container)o).getId());
                } else if (o instanceof Item) {
                    mUpnpContainerIdHistory.add(((Item)o).getId());
                } else if (o instanceof SmbFile || o instanceof Share) {
                    // SMBFILE BIZ
                    SmbFile f=null;
                    // A saved share is turned into an SmbFile and its path becomes the dialog
                    // title.
                    if (o instanceof Share) {
                        f = ((Share)o).toSmbFile();
                        mNetworkDialogTitleTxt.setText(((Share)o).getPath());
                    } else if (o instanceof SmbFile) {
                        f = (SmbFile)o;
                    }
                    if (f!=null) {
                        mBrowsingSMB = true;
                        try {
                            // A file is streamed; a directory is listed in the background by
                            // SMBLister, which puts the result on screen or pops the history on
                            // failure.
                            if (f.isFile()) {
                                Log.i("BrowserActivity", "SMBfile file detected, launching player");
                                mNetworkLoadingBar.setVisibility(View.INVISIBLE);
                                try {
                                    // serve the SMB file over a local HTTP server for the player
                                    mSMBFileServer = new SMBFileServer(8081, null, f);
                                    // The name is URI-encoded, so "My Movie.avi" is requested as
                                    // "My%20Movie.avi".
                                    MediaFile mf = new MediaFile(Uri.parse("http://127.0.0.1:8081/" + Uri.encode(f.getName())));
                                    playMedia(mf, false, "http://127.0.0.1:8081/" + Uri.encode(f.getName()), null);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return;
                            } else {
                                // Pushed before listing so SMBLister's failure path can remove it
                                // again.
                                mSmbFileHistory.add(f);
                                new SMBLister(f).execute();
                            }
                        } catch (SmbException e) {
                            e.printStackTrace();
                            // Nothing was pushed: the browsing state stays as it was before the click.
                            mBrowsingSMB = mSmbFileHistory.size() > 0;
                            mNetworkLoadingBar.setVisibility(View.INVISIBLE);
                            showNetworkBrowseErrorDialog(e.getMessage());
                        }
                        return;
                    }
                    return;
                }
                // Reached for devices, containers and plain items; browse the last history entry
                // from page 0.
                Log.d("BrowserActivity", "mNetworkBrowseHistory: " + mUpnpContainerIdHistory);
                executeUpnpBrowse(0);
            }
        });
        // Touching outside cancels the dialog; the cancel drops the chosen server and stops any
        // scan.
        networkDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mUpnpService = null;
                cancelSMBScanner();
            }
        });
        // Back walks up one level rather than closing: SMB pops its history and relists the
        // parent, or returns to the host list when empty; UPnP pops a container id, returns from a
        // server's root to the host list, and only at the host list closes the dialog. Example:
        // history "0", "A", "B" becomes "0", "A" and A is browsed again.
        networkDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consumed = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // SMB history holds at least one entry here, since mBrowsingSMB is only true
                    // after a directory was pushed.
                    if (mBrowsingSMB) {
                        mSmbFileHistory.remove(mSmbFileHistory.size()-1);
                        if (mSmbFileHistory.size()<1) {
                            mNetworkList.setAdapter(networkHostAdapter);
                            mBrowsingSMB = false;
                            mNetworkDialogTitleTxt.setText(R.string.network_servers);
                            if (getResources().getBoolean(R.bool.smb_enabled)) {
                                mNetworkDialogBtnLayer.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mNetworkLoadingBar.setVisibility(View.VISIBLE);
                            new SMBLister(mSmbFileHistory.get(mSmbFileHistory.size()-1)).execute();
                        }
                        consumed=true;
                    } else {
                        // More than the root means a container was entered; page 0 clears and
                        // reloads the list for the parent.
                        if (mUpnpContainerIdHistory.size()>1) {
                            mUpnpContainerIdHistory.remove(mUpnpContainerIdHistory.size()-1);
                            executeUpnpBrowse(0);
                        } else  {
                            // At the root with no server chosen, the host list is already showing,
                            // so the dialog closes.
                            if (mUpnpService==null) {
                                networkDialog.cancel();
                            } else {
                                mUpnpService = null;
                                mNetworkList.setAdapter(networkHostAdapter);
                                mNetworkDialogTitleTxt.setText(R.string.network_servers);
                                if (getResources().getBoolean(R.bool.smb_enabled)) {
                                    mNetworkDialogBtnLayer.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        consumed=true;
                    }
                }
                return consumed;
            }
        });
        // Every Back press reaches the key listener above, which consumes it and walks the
        // history.
        networkDialog.setCancelable(false);
        networkDialog.setCanceledOnTouchOutside(true);
        networkDialog.show();
    }

    /**
     * Requests one page of the current container's direct children, sorted ascending by title.
     * Results arrive on the library's thread and are moved to the UI thread: page 0 replaces the
     * list and attaches the browse adapter, later pages append.
     */
    private void executeUpnpBrowse(int page) {
        if (mUpnpService!=null) {
            // Page 0 means a new container, so the total used by the scroll listener starts
            // over. The page asked for is kept: the listener asks for the one after it.
            if (page==0) {
                mPreviousUpnpTotal=0;
            }
            mCurrentUpnpPage=page;
            // Page size matches the pager's 20-item threshold; page 2 starts at 2 * 20 = 40.
            final long PAGE_SIZE = 20;
            long startAt = page*PAGE_SIZE;
            mNetworkLoadingBar.setVisibility(View.VISIBLE);
            Log.i("BrowserActivity", "Getting containerId: " + mUpnpContainerIdHistory.get(mUpnpContainerIdHistory.size()-1) + ", start: " + startAt + ", limit: "+ PAGE_SIZE);
            // Uses the bound service's control point; the last history entry is the container to
            // browse.
            upnpService.getControlPoint().execute(new Browse(
                    mUpnpService, mUpnpContainerIdHistory.get(mUpnpContainerIdHistory.size()-1), BrowseFlag.DIRECT_CHILDREN, "*", startAt, PAGE_SIZE,
                    new SortCriterion(true, "dc:title")) {

                static final String TAG = "UPNPBrowse";

                @Override
                public void received(final ActionInvocation actionInvocation, final DIDLContent didl) {
                    Log.i(TAG, "received");
                    final ArrayList<Object> items = new ArrayList<Object>();
                    items.addAll(didl.getContainers());
                    items.addAll(didl.getItems());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Page 0 starts a new container, so the old items are cleared and the
                            // browse adapter replaces the host adapter on the list.
                            if (page==0) {
                                networkBrowseAdapter.clear();
                                networkBrowseAdapter.addAll(items);
                                mNetworkList.setAdapter(networkBrowseAdapter);
                            } else {
                                networkBrowseAdapter.addAll(items);
                            }

                        }
                    });
                }

                // Runs before the DIDL is parsed; it hides the SMB buttons and loading bar on the
                // UI thread, and returning the default result lets the call go on to parse and
                // call received.
                @Override
                public boolean receivedRaw(ActionInvocation actionInvocation, BrowseResult browseResult) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNetworkDialogBtnLayer.setVisibility(View.GONE);
                            mNetworkLoadingBar.setVisibility(View.INVISIBLE);
                        }
                        });
                    return super.receivedRaw(actionInvocation, browseResult);
                }

                @Override
                public void updateStatus(Status status) {
                    Log.i(TAG, "updateStatus");
                }

                // The browse failed; the message goes to the error dialog, whose OK returns to the
                // host list for UPnP.
                @Override
                public void failure(ActionInvocation actionInvocation, UpnpResponse operation, final String defaultMsg) {
                    Log.e(TAG, "failure: " + defaultMsg);
                    final String errorMsg = defaultMsg;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNetworkBrowseErrorDialog(errorMsg);
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the browse error and, on OK for UPnP, resets to the root history, drops the server and
     * shows the host list. For SMB the history was already trimmed by the caller, so OK only
     * closes the dialog.
     */
    private void showNetworkBrowseErrorDialog(String msg) {
        final Dialog dialog = new Dialog(this, R.style.dialogStyle);
        dialog.setContentView(R.layout.basic_dialog);
        dialog.setCancelable(true);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.title);
        TextView msgTxt = (TextView) dialog.findViewById(R.id.msg);
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);

        titleTxt.setText(R.string.error);
        if (msg!=null) {
            msgTxt.setText(getResources().getString(R.string.error_browsing_share) + "\n\n" + msg);
        } else {
            msgTxt.setText(R.string.error_browsing_share);
        }
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // SMB failures leave the listing as SMBLister or the click handler set it.
                if (!mBrowsingSMB) {
                    mUpnpContainerIdHistory = new ArrayList<String>();
                    mNetworkLoadingBar.setVisibility(View.INVISIBLE);
                    mUpnpContainerIdHistory.add("0");
                    mUpnpService = null;
                    mNetworkDialogTitleTxt.setText(R.string.network_servers);
                    mNetworkList.setAdapter(networkHostAdapter);
                    if (getResources().getBoolean(R.bool.smb_enabled)) {
                        mNetworkDialogBtnLayer.setVisibility(View.VISIBLE);
                    }
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Long-press menu for a saved share: delete it and reload the host list from storage, or open
     * the edit dialog.
     */
    private void showNetworkShareOpsDialog(final Share share) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.network_share_operations_dialog);
        dialog.setCancelable(true);

        TextView deleteShareTxt = (TextView) dialog.findViewById(R.id.delete_share);
        TextView editShareTxt = (TextView) dialog.findViewById(R.id.edit_share);

        deleteShareTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is refilled from storage so it matches what remains saved.
                getDataAdapter().delete(share);
                networkHostAdapter.clearShares();
                networkHostAdapter.addAll(getDataAdapter().getShares());
                dialog.dismiss();
            }
        });


        editShareTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditShareDialog(share);
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

	/**
	 * Collects a new share's path, domain, user name and password; an empty path is ignored and
	 * the dialog stays open.
	 */
	private void showAddShareDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setContentView(R.layout.add_share_dialog);
		Button addBtn = (Button) dialog.findViewById(R.id.add_btn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
		Spinner protocolSpn = (Spinner) dialog.findViewById(R.id.network_protocol_spinner);
		final EditText pathEdit = (EditText) dialog.findViewById(R.id.path_edittxt);
		final EditText domainEdit = (EditText) dialog.findViewById(R.id.domain_edittxt);
		final EditText usernameEdit = (EditText) dialog.findViewById(R.id.username_edittxt);
		final EditText passwordEdit = (EditText) dialog.findViewById(R.id.password_edittxt);

		SimpleDropdownAdapter adapter = new SimpleDropdownAdapter(this, getResources().getStringArray(R.array.network_protocols));
		protocolSpn.setAdapter(adapter);

		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the path is required; empty domain or credentials are stored as empty
				// strings.
				if (!pathEdit.getText().toString().equals("")) {
					Share share = new Share();
					share.setDomain(domainEdit.getText().toString());
					share.setPath(pathEdit.getText().toString());
					share.setUsername(usernameEdit.getText().toString());
					share.setPassword(passwordEdit.getText().toString());
					getDataAdapter().insert(share);
					// The list is refilled from storage after the insert, so the adapter shows
					// exactly what was stored, in place of the "no servers" text.
					networkHostAdapter.clearShares();
					networkHostAdapter.addAll(getDataAdapter().getShares());
					mNoNetworkServersTxt.setVisibility(View.GONE);
					mNetworkList.setVisibility(View.VISIBLE);
					dialog.dismiss();
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Same form as adding, prefilled from the share; OK changes the passed share in place and
	 * stores it, with an empty path ignored.
	 */
	private void showEditShareDialog(final Share share) {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setContentView(R.layout.add_share_dialog);
		Button addBtn = (Button) dialog.findViewById(R.id.add_btn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
		Spinner protocolSpn = (Spinner) dialog.findViewById(R.id.network_protocol_spinner);
		final EditText pathEdit = (EditText) dialog.findViewById(R.id.path_edittxt);
		final EditText domainEdit = (EditText) dialog.findViewById(R.id.domain_edittxt);
		final EditText usernameEdit = (EditText) dialog.findViewById(R.id.username_edittxt);
		final EditText passwordEdit = (EditText) dialog.findViewById(R.id.password_edittxt);

		SimpleDropdownAdapter adapter = new SimpleDropdownAdapter(this, getResources().getStringArray(R.array.network_protocols));
		protocolSpn.setAdapter(adapter);

		// The add button is relabelled as edit for this dialog.
		addBtn.setText(R.string.edit);

		pathEdit.setText(share.getPath());
		domainEdit.setText(share.getDomain());
		usernameEdit.setText(share.getUsername());
		passwordEdit.setText(share.getPassword());

		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!pathEdit.getText().toString().equals("")) {
					share.setDomain(domainEdit.getText().toString());
					share.setPath(pathEdit.getText().toString());
					share.setUsername(usernameEdit.getText().toString());
					share.setPassword(passwordEdit.getText().toString());
					getDataAdapter().update(share);
					networkHostAdapter.clearShares();
					networkHostAdapter.addAll(getDataAdapter().getShares());
					dialog.dismiss();
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Shows the sharing button when the HTTP server feature is on, and marks sharing on only when
	 * its preference is set and Wi-Fi is connected. The server itself is started in onResume.
	 */
	private void setupServerSharing() {
		if (getResources().getBoolean(R.bool.http_server_enabled)) {
			if (mServerShareBtn != null) {
				mServerShareBtn.setVisibility(View.VISIBLE);
			}
			// Without Wi-Fi the icon and serverSharingOn stay off even when the preference is on.
			if (prefServerShare && isWifiConnected()) {
				if (mServerShareBtn != null) {
					mServerShareBtn.setImageResource(R.drawable.server_sharing_on);
				}
				serverSharingOn = true;
			}
		}
	}

	/**
	 * Posts to the UI thread, so workers can call it. The status text it sets is what
	 * showScanStatusDialog compares to choose the upload message.
	 */
	public void showUploadProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				mScanningTxt.setText(R.string.upload_in_progress);
				mLoadingProgress.setVisibility(View.VISIBLE);
				mScanningTxt.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Hides the status that showUploadProgress showed.
	 */
	public void stopUploadProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				mLoadingProgress.setVisibility(View.INVISIBLE);
				mScanningTxt.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Shows the review dialog once enough media has been played, unless it was
	 * already shown.
	 */
	private void showReviewNagIfNecessary() {
		if (getResources().getBoolean(R.bool.show_review_nag)) {
			// Example: with show_review_nag_after_count at 10, the dialog appears from the tenth
			// play on until either of its buttons sets prefReviewNagShown.
			if (!prefReviewNagShown && prefPlayCount >= getResources().getInteger(R.integer.show_review_nag_after_count)) {
				Log.d("BrowserActivity", "Showing review popup");
				showSendReviewDialog();
			}
		}
	}

	// Dialogs
	private void showSendReviewDialog() {
		// The dialog cannot be dismissed by Back or touch, so the user must pick one button; both
		// save prefReviewNagShown before acting.
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setContentView(R.layout.yes_no_dialog);
		dialog.setCancelable(true);

		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView msg = (TextView) dialog.findViewById(R.id.msg);
		Button okBtn = (Button) dialog.findViewById(R.id.yes_btn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.no_btn);

		title.setText(R.string.send_review_title);
		msg.setText(R.string.send_review_msg);
		okBtn.setText(R.string.leave_review);
		cancelBtn.setText(R.string.no_thanks);

		// Buttons wrap their text, with 10 px side padding, so the longer labels fit.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) okBtn.getLayoutParams();
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) cancelBtn.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		lp2.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		okBtn.setLayoutParams(lp);
		okBtn.setPadding(10, 0, 10, 0);

		cancelBtn.setLayoutParams(lp2);
		cancelBtn.setPadding(10, 0, 10, 0);

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prefReviewNagShown = true;
				savePreferences();
				dialog.cancel();
			}
		});

		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prefReviewNagShown = true;
				savePreferences();
				dialog.cancel();

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getResources().getString(R.string.review_url)));
				// Request code 9 makes onActivityResult reload preferences on return.
				startActivityForResult(i, 9);
			}
		});

		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Plays a file with resume on and no extra URI or bundle.
	 */
	public void playMedia(MediaFile mf) {
		playMedia(mf, true, null, null);
	}

	/**
	 * A null file does nothing. Channel shortcuts (a channel id on a streamed link) are streamed
	 * directly; all others, local movies with a MeVu id too, go through AC3 detection first.
	 */
	public void playMedia(MediaFile mf, boolean resume, String contentUri, Bundle bundle) {
		if (mf != null) {
			String channelId = mf.getMeVuId();
			if (channelId != null && mf.isStreaming()) {
				playChannelStream(mf.getFilePath(), channelId);
			} else {
				cancelMetaDataLookup = true; // Cancel any running metadata
												// lookup
				BaseActivity.AC3Detector ac3Detector = new BaseActivity.AC3Detector(mf, resume, isLocked());
				// Streamed files use their full path as the content URI and never resume.
				if (mf.isStreaming()) {
					ac3Detector.setContentUri(Uri.parse(mf.getFullPath()));
					ac3Detector.setResume(false);
				}
				if (bundle != null) {
					ac3Detector.setBundle(bundle);
				}
				// Set after the streaming URI, so an explicit URI, such as a UPnP or Dropbox link,
				// wins over it.
				if (contentUri != null) {
					ac3Detector.setContentUri(Uri.parse(contentUri));
				}
				// The detector decides how the file is played.
				ac3Detector.execute();
			}
		}
	}

	/**
	 * Files whose folder id equals the given folder's, in mMediaFiles order; files without a
	 * folder are skipped. Folder -1 collects the uncatalogued files.
	 */
	private List<MediaFile> getMediaByFolder(Folder folder) {
		List<MediaFile> filteredList = new ArrayList<MediaFile>();
		for (MediaFile mf : mMediaFiles) {
			if (mf.getFolder() != null) {
				if (mf.getFolder().getId() == folder.getId()) {
					filteredList.add(mf);
				}
			}
		}
		return filteredList;
	}

	/**
	 * Case-insensitive substring match of file names against the query, over unlocked files only.
	 * An empty query matches every such file, because every name contains the empty string.
	 */
	private List<MediaFile> filterFilesByName(CharSequence cs) {
		List<MediaFile> files = new ArrayList<MediaFile>();
		char ch;
		StringBuilder sb = new StringBuilder();
		// Upper-cases the query character by character, so "abc" becomes "ABC" before the compare.
		for (int i = 0; i < cs.length(); i++) {
			ch = cs.charAt(i);
			sb.append(Character.toUpperCase(ch));
		}
		CharSequence upperCaseSequence = new String(sb.toString());

		// Files in locked folders are left out while locked.
		if (getUnlockedFilesOnly() != null) {
			for (MediaFile mf : getUnlockedFilesOnly()) {
				if (mf.getName().toUpperCase().contains(upperCaseSequence))
					files.add(mf);
			}
		}
		return files;
	}

	/**
	 * Undoes enableTouchLayer: hides the layer and makes the list and grid respond again.
	 */
	private void disableTouchLayer() {
		touchLayout.setVisibility(View.GONE);
		touchLayout.setClickable(false);
		touchLayout.setEnabled(false);
		mFileList.setClickable(true);
		mFileList.setEnabled(true);
		gridScrollView.setClickable(true);
		gridScrollView.setEnabled(true);
	}

	/**
	 * Puts a clickable layer over the content and disables the list and grid, so a tap outside the
	 * search results closes the search instead of opening a file.
	 */
	private void enableTouchLayer() {
		touchLayout.setVisibility(View.VISIBLE);
		touchLayout.setClickable(true);
		touchLayout.setEnabled(true);
		mFileList.setClickable(false);
		mFileList.setEnabled(false);
		gridScrollView.setClickable(false);
		gridScrollView.setEnabled(false);
	}

	/**
	 * Text size 18 in scaled pixels, bold, in the primary color, with 5 px left padding.
	 */
	private void setFolderTitleStyle(TextView view) {
		view.setTextSize(18);
		view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		view.setTextColor(getResources().getColor(R.color.primarycolor));
		view.setPadding(5, 0, 0, 0);
	}

	/**
	 * Rebuilds every folder row from scratch: the uncatalogued folder, id -1, becomes an expanding
	 * grid of all its files, and each other folder a fixed-height horizontal strip. The three
	 * folder maps are refilled for refreshGridAdapters and deleteSelectedFolder; the title views
	 * get id 0 so they can be found later.
	 */
	private void drawGrids() {
		gridViewHolderLayout.removeAllViews();
		populateVisibleFolders();
		gridAdapters.clear();
		gridViews.clear();
		gridFiles.clear();

		// dp to pixel conversions; at density 2.0, PAD10 is (int)(20.5) = 20 and MARGIN25 is 50.
		final int PAD10 = (int) (10 * mScale + 0.5f);
		final int PAD5 = (int) (5 * mScale + 0.5f);
		final int PAD20 = (int) (20 * mScale + 0.5f);
		final int MARGIN25 = (int) (25 * mScale + 0.5f);
		final int FOLDER_ICON_HEIGHT = (int) (27 * mScale + 0.5f);
		final int HEADER_HEIGHT_MDPI = (int) (230 * mScale + 0.5f);
		// Column widths in dp, converted with mScale where used: type 2 uses 240, other types 270.
		final int grid_item_mdpi_res = 240;
		final int HEADER_HEIGHT_HDPI = (int) (260 * mScale + 0.5f);
		final int grid_item_hdpi_res = 270;
		final int FOLDER_GRID_HEIGHT = (int) (300 * mScale + 0.5f);
		final int FOLDER_GRID_HEIGHT_NORMAL = (int) (330 * mScale + 0.5f);

		// Iterates folders as populateVisibleFolders left them, so hidden locked folders get no
		// row.
		for (final Folder folder : folders) {
			final
			LinearLayout folderHolder = new LinearLayout(this);
			folderHolder.setBackgroundResource(R.drawable.folder_background);
			folderHolder.setOrientation(LinearLayout.VERTICAL);
			folderHolder.setPadding(PAD10, PAD5, PAD10, PAD10);

			LinearLayout titleRow = new LinearLayout(this);
			titleRow.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, PAD20);
			titleRow.setLayoutParams(params);

			ImageView folderIcon = new ImageView(this);
			folderIcon.setScaleType(ImageView.ScaleType.FIT_XY);
			folderIcon.setLayoutParams(new LinearLayout.LayoutParams(FOLDER_ICON_HEIGHT, FOLDER_ICON_HEIGHT));

			if (folder.isDropbox()) {
				folderIcon.setImageResource(R.drawable.folder_dropbox_icon);
			} else {
				folderIcon.setImageResource(R.drawable.folder_title_icon);
			}
			titleRow.addView(folderIcon);

			final MediaGridAdapter adapter = new MediaGridAdapter(this);
			adapter.setFoldersLocked(isLocked());
			// Files for each folder are fixed at draw time; refreshGridAdapters replaces them
			// later.
			gridFiles.put(folder, getMediaByFolder(folder));

			// -1 is the uncatalogued folder, shown as an expanding grid
			if (folder.getId() == -1) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(PAD10, PAD10, PAD10, PAD10);
				folderHolder.setLayoutParams(lp);

				// Type 2 gets the shorter minimum header height.
				if (DEVICE_TYPE == 2) {
					folderHolder.setMinimumHeight(HEADER_HEIGHT_MDPI);
				} else {
					folderHolder.setMinimumHeight(HEADER_HEIGHT_HDPI);
				}

				final
				TextView title = new TextView(this);
				setFolderTitleStyle(title);

				// A locked uncatalogued row shows no title at all, while other locked rows show
				// the locked label instead of their name.
				if (isLocked() && folder.isLocked()) {
					title.setText(null);
				} else {
					title.setText(R.string.uncatalogued);
				}

				// refreshGridAdapters finds this title through holder.findViewById(0).
				title.setId(0);
				titleRow.addView(title);
				folderHolder.addView(titleRow);

				// Kept in a field so refreshGridAdapters can read its horizontal spacing.
				uncatGrid = new ExpandableHeightGridView(this);
				uncatGrid.setActivity(this);
				uncatGrid.setId(1);
				uncatGrid.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				uncatGrid.setScrollContainer(false);
				// Auto-fit fills as many fixed-width columns as the width allows and spreads the
				// spare space evenly.
				uncatGrid.setNumColumns(GridView.AUTO_FIT);
				uncatGrid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
				uncatGrid.setSelector(android.R.color.transparent);

				if (DEVICE_TYPE == 2) {
					uncatGrid.setColumnWidth((int) (grid_item_mdpi_res * mScale + 0.5f));
				} else {
					uncatGrid.setColumnWidth((int) (grid_item_hdpi_res * mScale + 0.5f));
				}

				uncatGrid.setExpanded(true);

				// An empty uncatalogued row is hidden; refreshGridAdapters shows it again once
				// files arrive.
				if (gridFiles.get(folder).size() == 0) {
					folderHolder.setVisibility(View.GONE);
				}

				adapter.setMediaFiles(gridFiles.get(folder));
				// refreshGridAdapters uses the view handed to the adapter to show or hide the row.
				adapter.setView(folderHolder);
				uncatGrid.setAdapter(adapter);

				uncatGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						Log.d("BrowserActivity", "Clicked on file id: " + id + " at position:" + pos);
						// Position indexes this folder's file list, the same list given to the
						// adapter.
						MediaFile mf = gridFiles.get(folder).get(pos);
						if (isLocked() && mf.getFolder().isLocked()) {
							showEnterPasswordDialog(-1);
						} else if (mf.isDropbox()) {
							streamDropboxFileIfPossible(mf);
						} else {
							playMedia(mf);
						}
					}
				});
				uncatGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
						MediaFile mf = gridFiles.get(folder).get(pos);
						Log.d("BrowserActivity", "Long-clicked on file: " + mf);
						if (isLocked() && mf.getFolder().isLocked()) {
							showEnterPasswordDialog(-1);
						} else {
							selectedFile = mf;
							showFileDialog();
						}
						return true;
					}
				});
				// Swallow move events so the grid itself does not scroll
				uncatGrid.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_MOVE) {
							return true;
						}
						return false;
					}
				});

				folderHolder.addView(uncatGrid);
			} else {

				// Named folders get a fixed height: 300 dp on type 2, 330 dp otherwise.
				int folderHeight = FOLDER_GRID_HEIGHT_NORMAL;

				if (DEVICE_TYPE == 2)
					folderHeight = FOLDER_GRID_HEIGHT;

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, folderHeight);

				lp.setMargins(PAD10, PAD10, PAD10, PAD10);
				folderHolder.setLayoutParams(lp);

				final TextView title = new TextView(this);
				setFolderTitleStyle(title);

				// Locked folders hide their real name behind the locked label.
				if (isLocked() && folder.isLocked()) {
					title.setText(R.string.locked_folder);
				} else {
					title.setText(folder.getName());
				}

				title.setId(0);
				titleRow.addView(title);
				folderHolder.addView(titleRow);

				// The strip holds this folder's files.
				final HorizontalListView listView = new HorizontalListView(this, null);
				listView.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				listView.setId(1);

				// Items are spaced 25 dp apart and show the playlist link when playlist mode is
				// on.
				adapter.addSpacing(true);
				adapter.setSpacing(MARGIN25);
				adapter.showLink(prefPlaylistMode);
				adapter.setMediaFiles(gridFiles.get(folder));

				listView.setAdapter(adapter);
				listView.setEnabled(true);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						Log.d("BrowserActivity", "Clicked on file id: " + id + " at position:" + pos);
						MediaFile mf = gridFiles.get(folder).get(pos);
						if (isLocked() && mf.getFolder().isLocked()) {
							showEnterPasswordDialog(-1);
						} else if (mf.isDropbox()) {
							streamDropboxFileIfPossible(mf);
						} else {
							playMedia(mf);
						}
					}
				});
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
						MediaFile mf = gridFiles.get(folder).get(pos);
						Log.d("BrowserActivity", "Long-clicked on file: " + mf);
						if (isLocked() && mf.getFolder().isLocked()) {
							showEnterPasswordDialog(-1);
						} else {
							selectedFile = mf;
							showFileDialog();
						}
						return false;
					}
				});

				folderHolder.addView(listView);
			}

			gridViewHolderLayout.addView(folderHolder);
			gridAdapters.put(folder, adapter);
			gridViews.put(folder, folderHolder);
		}
	}

	/**
	 * Show scan status dialog.
	 */
	private void showScanStatusDialog() {
		// Explains what the status line is doing, chosen by comparing its current text with the
		// scanning and upload strings; any other text is taken to be the metadata lookup.
		mScanStatusDialog = new Dialog(this, R.style.dialogStyle);
		mScanStatusDialog.setContentView(R.layout.basic_dialog);
		mScanStatusDialog.setCancelable(false);

		TextView titleTxt = (TextView) mScanStatusDialog.findViewById(R.id.title);
		TextView msgTxt = (TextView) mScanStatusDialog.findViewById(R.id.msg);
		Button okBtn = (Button) mScanStatusDialog.findViewById(R.id.ok_btn);

		titleTxt.setText(R.string.status);
		// Comparison works because the scan, upload and lookup code set the status text from these
		// same resources.
		if (mScanningTxt.getText().toString().equals(getResources().getString(R.string.scanning_in_progress))) {
			msgTxt.setText(R.string.scanning_msg);
		} else if (mScanningTxt.getText().toString().equals(getResources().getString(R.string.upload_in_progress))) {
			msgTxt.setText(R.string.upload_msg);
		} else {
			msgTxt.setText(R.string.imdb_status_msg);
		}

		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mScanStatusDialog.cancel();
			}
		});

		mScanStatusDialog.setCanceledOnTouchOutside(true);
		mScanStatusDialog.show();
	}
		
	/**
	 * The dialog is created once and reused; listeners and a fresh folder adapter are attached on
	 * each show. All buttons start disabled until selectFolder enables them for the picked folder.
	 */
	private void showEditFoldersDialog()
	{
		if (editFoldersDialog == null){
			editFoldersDialog = new Dialog(this, R.style.dialogStyle);			
			editFoldersDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			editFoldersDialog.setContentView(R.layout.edit_folders_dialog); 			
		}

		// Clears the selection so buttons act on nothing until a folder is picked.
		selectedFolder = null;
		populateVisibleFolders();

		folderList = (ListView) editFoldersDialog.findViewById(R.id.folder_list);
		Button newBtn = (Button) editFoldersDialog.findViewById(R.id.new_btn);
		renameBtn = (Button) editFoldersDialog.findViewById(R.id.rename_btn);	
		upBtn = (ImageButton) editFoldersDialog.findViewById(R.id.up_btn);
		downBtn = (ImageButton) editFoldersDialog.findViewById(R.id.down_btn);
		lockBtn = (ImageButton) editFoldersDialog.findViewById(R.id.lock_btn);
		dropboxBtn = (ImageButton) editFoldersDialog.findViewById(R.id.dropbox_btn);
		deleteBtn = (Button) editFoldersDialog.findViewById(R.id.delete_btn);
	
		// Disabled until a folder is selected.
		lockBtn.setEnabled(false);
		dropboxBtn.setEnabled(false);
		upBtn.setEnabled(false);
		downBtn.setEnabled(false);
		deleteBtn.setEnabled(false);
		renameBtn.setEnabled(false);

		// Only one folder may be linked to Dropbox; the dialog opens for the linked folder or when
		// none is linked, otherwise an error naming the linked folder replaces "XXX" in the
		// message.
		dropboxBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// First look for the dropbox enabled folder
				Folder dropboxFolder = getDataAdapter().getDropBoxFolder();
				if (dropboxFolder == null){
					showLinkDropBoxDialog(selectedFolder);											
				}else{
					//If the selected folder is the same as the dropbox enabled folder, handle as usual 
					if (dropboxFolder.equals(selectedFolder)){
						showLinkDropBoxDialog(selectedFolder);																
					}
					//If the selected folder is not the dropbox enabled folder, show an error
					else{
						// Can only set one folder to be dropbox enabled
						showBasicDialog(getResources().getString(R.string.only_one_dropbox_title),
								getResources().getString(R.string.only_one_dropbox_msg).replace("XXX", dropboxFolder.getName()));
					}
				}
			}
		});
		
		// With no password, the create-password flow starts and, on success, locks the selected
		// folder. With folders locked, the password is asked first with this folder's index.
		// Otherwise the folder's lock toggles.
		lockBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// isPasswordSet comes from the base class.
				if (isPasswordSet()){
					Log.i("BrowserActivity", "Password is set");
					if (isLocked()){
						Log.i("BrowserActivity", "Folders are locked, need to unlock first");
						// Unlock the folders first!
						showEnterPasswordDialog(folders.indexOf(selectedFolder));
					}else{
						// A locked folder is unlocked, and Dropbox entries follow when it is the
						// Dropbox folder.
						if (selectedFolder.isLocked()){
							// Unlock 
							Log.i("BrowserActivity", "Unlocking folder: " + selectedFolder);
							selectedFolder.setLocked(false);
							if (selectedFolder.isDropbox()){
								unlockDropboxFiles();
							}
							
							// Views are refreshed only when update reports one row changed.
							if (getDataAdapter().update(selectedFolder) == 1){
								populateVisibleFolders();
								folderAdapter.setFolders(folders);
								refreshFromDB();
								lockBtn.setImageResource(R.drawable.lock_button_selector);
							}
						}else{
							// Lock!
							Log.i("BrowserActivity", "Locking folder: " + selectedFolder);
							selectedFolder.setLocked(true);
							if (selectedFolder.isDropbox()){
								lockDropboxFiles();
							}
							if (getDataAdapter().update(selectedFolder) == 1){
								populateVisibleFolders();
								folderAdapter.setFolders(folders);
								refreshFromDB();
								lockBtn.setImageResource(R.drawable.unlock_button_selector);
							}
						}
					}
				}
				else{
					Log.i("BrowserActivity", "Password not set, showing create dialog");
					showChoosePasswordDialog();
				}
			}			
		});
							
		upBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int newPos = folders.indexOf(selectedFolder) - 1;
				// The swap uses the folder's position in the list, which its order matches only
				// until a folder is deleted or hidden. Position 0 never gets here, since
				// drawUpDownButtons disables up there, and a swap to index -1 would throw.
				Collections.swap(folders, newPos + 1,newPos);
				
				selectedFolder.decrementOrder();
				drawUpDownButtons(upBtn,downBtn,newPos);
				// Stores the new order of the whole list.
				getDataAdapter().updateOrder(folders);				
				// Repoints the in-memory Dropbox entries at the Dropbox folder as now stored.
				updateDropboxFiles(getDataAdapter().getDropBoxFolder());
				folderAdapter.setFolders(folders);
				folderAdapter.setSelected(newPos,folderList);
				if (gridView){
					drawGrids();
				}
				else{
					refreshFromDB();
				}
			}			
		});

		downBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int newPos = folders.indexOf(selectedFolder) + 1;
				// Same rule as moving up: the old position is the index, and down is disabled at
				// the last position, so newPos stays within the list.
				Collections.swap(folders, newPos - 1,newPos);

				selectedFolder.incrementOrder();
				drawUpDownButtons(upBtn,downBtn,newPos);			
				getDataAdapter().updateOrder(folders);											
				updateDropboxFiles(getDataAdapter().getDropBoxFolder());
				folderAdapter.setFolders(folders);
				folderAdapter.setSelected(newPos,folderList);
				if (gridView){
					drawGrids();
				}
				else{
					refreshFromDB();
				}
			}
		});
			
		// New folder button click handler
		newBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showNewFolderDialog();
			}
		});

		// Rename button click handler
		renameBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showRenameFolderDialog();
			}			
		});

		// Delete folder button click handler
		deleteBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDeleteFolderDialog();
			}			
		});
		
		// Called when the dialog is cancelled
		editFoldersDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				// Closing the dialog stores the folder order again and resets the lock icon.
				getDataAdapter().updateOrder(folders);
				lockBtn.setImageResource(R.drawable.lock_button_selector);
			}						
		});
				
		// Pick folder click handler
		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			// A locked folder while locked asks for the password with this position, and the
			// password dialog selects it once unlocked.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if (folders.get(pos).isLocked() && isLocked()){
					Log.d("BrowserActivity", "Folder is locked and lockFolders is on, need to unlock via password first");
					// Need to unlock it first
					showEnterPasswordDialog(pos);
				}else{
					selectFolder(pos);
				}
			}			
		});

		// Add folder, and folder name to list
		folderAdapter = new FolderAdapter(this);		
		// The adapter is given the lock state so it can mark locked folders.
		folderAdapter.setFolderLock(isLocked());
		folderAdapter.setFolders(folders);
		Log.d("BrowserActivity", "Got folders: " + folderAdapter.getFolders());
		folderList.setAdapter(folderAdapter);

		// Show the dialog
		editFoldersDialog.setCanceledOnTouchOutside(true);
		editFoldersDialog.show();
		FlurryAgent.logEvent("Showed edit folders dialog");
	}
		
	/**
	 * Marks the folder of every Dropbox entry as locked, so getUnlockedFilesOnly leaves them out
	 * while locked.
	 */
	private void lockDropboxFiles(){
		for (MediaFile mf: mDropboxFiles){
			mf.getFolder().setLocked(true);
		}
	}
	
	/**
	 * Reverse of lockDropboxFiles.
	 */
	private void unlockDropboxFiles(){
		for (MediaFile mf: mDropboxFiles){
			mf.getFolder().setLocked(false);
		}		
	}
	
	/**
	 * Makes the folder at this position the target of the dialog's buttons, highlights it and sets
	 * the move and lock buttons for it.
	 */
	private void selectFolder(int pos){
		selectedFolder = folders.get(pos);			
		Log.d("BrowserActivity", "Selected folder: " + selectedFolder);
		folderAdapter.setFolderLock(isLocked());
		folderAdapter.setSelected(pos,folderList);
		drawUpDownButtons(upBtn,downBtn,pos);	
		
		// Set the lock/unlock buttons
		if (selectedFolder.isLocked()){
			lockBtn.setImageResource(R.drawable.unlock_button_selector);
		}else{
			lockBtn.setImageResource(R.drawable.lock_button_selector);
		}
		lockBtn.setEnabled(true);
						
		// If the folder has id -1, disable all but the lock button
		if (selectedFolder.getId() == -1){
			dropboxBtn.setEnabled(false);
			deleteBtn.setEnabled(false);
			renameBtn.setEnabled(false);
		}
		// Else all buttons are enabled 
		else{
			dropboxBtn.setEnabled(true);
			deleteBtn.setEnabled(true);
			renameBtn.setEnabled(true);
		}		
	}
	
	/**
	 * Up is enabled above position 0 and down below the last position; with 4 folders, position 3
	 * gets up on and down off.
	 */
	private void drawUpDownButtons(View upBtn, View downBtn, int pos){
		if (pos > 0){
			upBtn.setEnabled(true);
		}else{			
			upBtn.setEnabled(false);			
		}
		
		if (pos < folders.size()-1){
			downBtn.setEnabled(true);			
		}else{
			downBtn.setEnabled(false);
		}
	}
	
	/**
	 * State read by lock checks across the screen and passed to adapters and the player.
	 */
	public boolean isLocked(){
		return locked;
	}
	
	/**
	 * Unlinks the session, drops the listing hash so the next listing is full, and clears the
	 * stored keys.
	 */
	private void logOutFromDropbox() {
		mDBApi.getSession().unlink();
		dropBoxDirHash = null;
		clearDropboxKeys();
	}
	
	/**
	 * Links the given folder to Dropbox, or unlinks it when the session is already linked. The
	 * layout's yes button serves as Cancel and its no button as Link or Unlink.
	 */
	private void showLinkDropBoxDialog(final Folder folder){
		final Dialog dialog = new Dialog(this,R.style.dialogStyle);
		dialog.setContentView(R.layout.yes_no_dialog);
		dialog.setCancelable(true);
		
		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView msg = (TextView) dialog.findViewById(R.id.msg);
		Button cancelBtn = (Button) dialog.findViewById(R.id.yes_btn);
		Button linkBtn = (Button) dialog.findViewById(R.id.no_btn);
		
		if (mDBApi.getSession().isLinked()){
			title.setText(R.string.unlink_dropbox_title);
			msg.setText(R.string.unlink_dropbox_msg);
		}else{
			title.setText(R.string.link_dropbox_title);
			
			// When linking, the message counts the files the folder holds now, since onResume
			// deletes them once linking succeeds.
			ArrayList<MediaFile> mediaFiles = getDataAdapter().getMediaForFolder(folder);
			if (mediaFiles.size() > 0){
				// Fills the placeholders: "ZZZ" with the file count, "XXX" with the folder name
				// and "YYY" with the uncatalogued label.
				msg.setText(getResources().getString(R.string.link_dropbox_msg1).replaceAll("ZZZ", String.valueOf(mediaFiles.size())).replace("XXX",folder.getName()).replaceAll("YYY", getResources().getString(R.string.uncatalogued)));
			}else{
				msg.setText(R.string.link_dropbox_msg2);
			}
		}
		
		cancelBtn.setText(R.string.cancel);
		if (mDBApi.getSession().isLinked()){
			linkBtn.setText(R.string.unlink);			
		}else{
			linkBtn.setText(R.string.link);			
		}
		
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}			
		});
		
		linkBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Cleared so that returning from the Dropbox authentication screen does not make
				// onRestart finish this activity.
				showSplash = false;
				dialog.cancel();
				// Unlinking turns the folder back into a normal one and drops the Dropbox entries;
				// linking starts authentication, which onResume completes.
				if (((AndroidAuthSession)mDBApi.getSession()).isLinked()){
					logOutFromDropbox();
					selectedFolder.setDropbox(false);
					getDataAdapter().update(selectedFolder);
					mDropboxFiles = new ArrayList<MediaFile>();
					populateVisibleFolders();
					if (gridView){
						drawGrids();
					}
					else{
						refreshFromDB();
					}
					
					// Success dialog
					showBasicDialog(getResources().getString(R.string.unlink_dropbox_success_title),
							getResources().getString(R.string.unlink_dropbox_success_msg));
					
				}else{
					((AndroidAuthSession)mDBApi.getSession()).startAuthentication(BrowserActivity.this);					
				}		
			}			
		});
				
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}
	
	/**
	 * Asks for the password. pos -1 only unlocks; a folder position also locks that folder if it
	 * was unlocked, then reloads folders and selects it. A wrong password closes this dialog and
	 * shows an error; empty input is ignored.
	 */
	private void showEnterPasswordDialog(final int pos){
		enterPasswordDialog = new Dialog(BrowserActivity.this,R.style.dialogStyle);
		enterPasswordDialog.setContentView(R.layout.enter_password_dialog);
		enterPasswordDialog.setCancelable(true);
		
		final EditText passwordEditTxt = (EditText) enterPasswordDialog.findViewById(R.id.password);
		Button okBtn = (Button) enterPasswordDialog.findViewById(R.id.ok_btn);
		Button cancelBtn = (Button) enterPasswordDialog.findViewById(R.id.cancel_btn);
				
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				enterPasswordDialog.cancel();
			}			
		});
				
		okBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {			
				// Empty input does nothing and leaves the dialog open.
				if (passwordEditTxt.getText() != null && !passwordEditTxt.getText().toString().equals("")){
					if (checkPassword(passwordEditTxt.getText().toString())){
						Log.i("BrowserActivity", "Password matches!");
						unlockFolders();
						// A position comes from the edit folders dialog, whose views this branch
						// updates.
						if (pos != -1){
							selectedFolder = folders.get(pos);
							if (!selectedFolder.isLocked()){
								Log.i("BrowserActivity","Locking folder: " + selectedFolder);
								selectedFolder.setLocked(true);
								if (getDataAdapter().update(selectedFolder) == 1){
									refreshFromDB();
									lockBtn.setImageResource(R.drawable.unlock_button_selector);
								}
							}
							// Folders are reloaded before selectFolder, since its index refers to
							// the new list.
							populateVisibleFolders();
							folderAdapter.setFolderLock(isLocked());
							folderAdapter.setFolders(folders);
							selectFolder(pos);
						}
						enterPasswordDialog.cancel();
					}
					else{
						// Closed before the error dialog is shown.
						Log.i("BrowserActivity", "Password failure! Alerting");
						if (enterPasswordDialog != null){
							enterPasswordDialog.cancel();
						}
						showBasicDialog(getResources().getString(R.string.password_protect),getResources().getString(R.string.incorrect_password));
					}								
				}
			}			
		});
		enterPasswordDialog.setCanceledOnTouchOutside(true);
		enterPasswordDialog.show();		
	}
	
	/**
	 * Two-step password creation: the first OK stores the text and asks for confirmation, the
	 * second compares. After a mismatch the count stays at 2, so the next OK compares the new text
	 * with the first entry again; cancelling resets both.
	 */
	private void showChoosePasswordDialog(){
		final Dialog dialog = new Dialog(BrowserActivity.this,R.style.dialogStyle);
		dialog.setContentView(R.layout.choose_password_dialog);
		dialog.setCancelable(true);
		
		passwordEditTxt = (EditText) dialog.findViewById(R.id.password);
		Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
		msgTxt = (TextView) dialog.findViewById(R.id.password_msg);
				
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}			
		});
		
		// Clears the first entry and step count so the next open starts over.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				passwordSetCount = 0;
				plainTextPassword = null;
			}			
		});
		
		okBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Empty input is ignored and does not count as a step.
				if (passwordEditTxt.getText() != null && !passwordEditTxt.getText().toString().equals("")){
					passwordSetCount++;
					if (passwordSetCount == 1){
						// First password entry
						plainTextPassword = passwordEditTxt.getText().toString(); 
						msgTxt.setText(R.string.confirm_password);
						passwordEditTxt.setText(null);
					}else if (passwordSetCount == 2){
						// Have to confirm password
						if (plainTextPassword.equals(passwordEditTxt.getText().toString())){
							Log.i("BrowserActivity","Passwords match! Storing encrypted password.");
							// Only the encrypted form is saved in the preferences.
							prefPassword = getEncryptedPassword(plainTextPassword);
							savePreferences();
							dialog.cancel();
							showPasswordSetSuccessDialog();
						}else{
							// The dialog stays open for another try.
							Log.i("BrowserActivity","Passwords don't match! Alerting.");
							showBasicDialog(getResources().getString(R.string.password_protect),getResources().getString(R.string.password_match_fail));
						}					
					}					
				}
			}			
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();		
	}
	
	/**
	 * Confirms the new password; OK locks the selected folder, shows the lock button on non-phone
	 * devices and locks all folders. The dialog cannot be dismissed without OK.
	 */
	private void showPasswordSetSuccessDialog(){
		final Dialog dialog = new Dialog(BrowserActivity.this,R.style.dialogStyle);
		dialog.setContentView(R.layout.basic_dialog);
		dialog.setCancelable(false);
		
		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView msg = (TextView) dialog.findViewById(R.id.msg);
		Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
		
		title.setText(R.string.password_protect);
		msg.setText(R.string.password_set_success);
				
		okBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Locks the folder that was selected when the lock button was pressed.
				selectedFolder.setLocked(true);
				if (getDataAdapter().update(selectedFolder) == 1){
					populateVisibleFolders();
					folderAdapter.setFolderLock(true);
					folderAdapter.setFolders(folders);
					refreshFromDB();					
					lockBtn.setImageResource(R.drawable.unlock_button_selector);
					// Phones use the options menu for locking instead of this button.
					if (DEVICE_TYPE != 1) {
						lockFoldersBtn.setVisibility(ImageButton.VISIBLE);	
					} 					
					lockFolders();
				}			
				dialog.cancel();
			}			
		});
		
		dialog.show();
		FlurryAgent.logEvent("Successfully set password");
	}
	
	/**
	 * Hides or blocks locked folders again. Grids are redrawn only when locked folders are hidden,
	 * since only then does the set of rows change; refreshFromDB updates the rest.
	 */
	private void lockFolders(){
		lockFoldersBtn.setImageResource(R.drawable.locked);
		locked = true;
		lockDropboxFiles();
		// A full redraw drops the rows of hidden folders.
		if (gridView && prefHideLockedFolders){
			drawGrids();
		}
		refreshFromDB();
		FlurryAgent.logEvent("Locked folders");
	}
    
    /**
     * Mirror of lockFolders; a redraw brings hidden folders back when they are hidden while
     * locked.
     */
    private void unlockFolders() {
		lockFoldersBtn.setImageResource(R.drawable.unlocked);
		locked = false;
		unlockDropboxFiles();
		if (gridView && prefHideLockedFolders) {
			drawGrids();
		}
		refreshFromDB();
		FlurryAgent.logEvent("Unlocked folders");		
	}
    
	/**
	 * Show a dialog asking user to confirm delete.
	 */
	private void showDeleteFolderDialog() {
		// When the folder has no files, only the delete-folder choice remains. Deleting with files
		// hands them to DeleteHandler, which deletes the folder itself after the files, so
		// selectedFolder must stay set until then.
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setContentView(R.layout.delete_folder_dialog);


		TextView title = (TextView)dialog.findViewById(R.id.title);
		TextView deleteTxt = (TextView)dialog.findViewById(R.id.delete_msg);

		Button folderOnlyBtn = (Button)dialog.findViewById(R.id.delete_folder_only_btn);
		Button folderFilesBtn = (Button)dialog.findViewById(R.id.delete_folder_files_btn);

		Button cancelBtn = (Button)dialog.findViewById(R.id.cancel_btn);
		
		title.setText(getResources().getString(R.string.delete_folder)+ " " + selectedFolder.getName());
		
		// The files-too button is hidden and the text switches to a simple confirm.
		if (getDataAdapter().getMediaForFolder(selectedFolder).size() < 1) {
			folderFilesBtn.setVisibility(View.GONE);
			folderOnlyBtn.setText(R.string.delete_folder);
			deleteTxt.setText(R.string.delete_folder_confirm_msg);
		}
		
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});	
		
		// Deletes the folder only; deleteSelectedFolder handles the files' records.
		folderOnlyBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deleteSelectedFolder();
				dialog.cancel();
			}
		});	

		folderFilesBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// get the files in the folder that we want to delete
				List<MediaFile> filesToDelete = getDataAdapter().getMediaForFolder(selectedFolder);
				Log.i("BrowserActivity", "Found files to delete: " + filesToDelete);

				// The folder is deleted in DeleteHandler's onPostExecute, after the files.
				new DeleteHandler().execute(filesToDelete);
				
				// The same files are also reported to the MeVu server when it is used.
				if (useMeVuServer()) {
					new MeVuMovieDeleter().execute(filesToDelete.toArray(new MediaFile[filesToDelete.size()]));
				}
				
				dialog.cancel();
			}
		});	
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}
	
	/**
	 * Deletes the selected folder, resets the edit dialog buttons and refreshes. Requires a
	 * selected folder and an existing edit dialog; otherwise nothing happens. A Dropbox folder
	 * also logs out of Dropbox.
	 */
	private void deleteSelectedFolder() {
		if (selectedFolder != null && editFoldersDialog != null) {
			// The folder row is removed first, then the records of files filed under it.
			getDataAdapter().delete(selectedFolder);
			getDataAdapter().deleteFromFolder(selectedFolder);
			folderAdapter.deselectAll(folderList);		
			upBtn.setEnabled(false);
			downBtn.setEnabled(false);
			deleteBtn.setEnabled(false);
			lockBtn.setEnabled(false);
			dropboxBtn.setEnabled(false);
			renameBtn.setEnabled(false);

			// Deleting the Dropbox folder ends the Dropbox link too.
			if (selectedFolder.isDropbox()) {
				logOutFromDropbox();
				selectedFolder.setDropbox(false);
				getDataAdapter().update(selectedFolder);
				mDropboxFiles = new ArrayList<MediaFile>();
			}
			// The grid row is removed directly rather than redrawing every folder.
			if (gridView) {
				Log.i("BrowserActivity", "Deleting folder from view: " + selectedFolder);
				Log.i("BrowserActivity", "Deleting view: " + gridViews.get(selectedFolder));
				gridViewHolderLayout.removeView(gridViews.get(selectedFolder));
			}
			
			
			// Cleared so the dialog buttons act on nothing until another folder is picked.
			selectedFolder = null;
			populateVisibleFolders();
			folderAdapter.setFolders(folders);
			refreshFromDB();
		}
	}
	
	/**
	 * Confirms deleting selectedFile. A Dropbox file is deleted remotely; a local file loses its
	 * screenshot and record and the list reloads without a scan. Any open subtitle picker and file
	 * dialog are closed afterwards.
	 */
	public void showConfirmDeleteDialog(final MediaFile dropboxFile) {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.confirm_delete_dialog);

		TextView deleteMsg = (TextView)dialog.findViewById(R.id.delete_msg);
		Button yesBtn = (Button)dialog.findViewById(R.id.yes_btn);
		Button noBtn = (Button)dialog.findViewById(R.id.no_btn);

		// The message names selectedFile, which callers set before opening the dialog.
		deleteMsg.setText(getResources().getString(R.string.delete_file_confirm_msg)+ " " + selectedFile.getFileName()+" ?");
		noBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		yesBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Dropbox files are removed by path; DropboxDeleter refreshes the listing on
				// success.
				if (dropboxFile != null && dropboxFile.isDropbox()) {
					new DropboxDeleter().execute(selectedFile.getEntry().path);
					dialog.cancel();
				} else {
					// Read before deletion; deleting a subtitle also reloads the subtitle list.
					boolean repopulateSubs = selectedFile.isSubtitle();
					deleteScreenshot(selectedFile);
					deleteFile();
					dialog.cancel();
					// false reads the database only, with no disk scan.
					fetchAndDrawFiles(false);
					if (repopulateSubs) {
						populateSubs();
					}
				}
				// The file being gone, dialogs that show it are closed.
				if (subtitlePickDialog != null && subtitlePickDialog.isShowing()) {
					subtitlePickDialog.cancel();
				}
				if (fileDialog != null && fileDialog.isShowing())
					fileDialog.cancel();
			}
		});
		
		
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.show();
	}

	

	/**
	 * Renames selectedFile. Dropbox files are renamed remotely through DropboxMover; local files
	 * only change their display alias, and Clear drops the alias.
	 */
	private void showRenameFileDialog(final MediaFile dropboxFile) {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rename_file_dialog);

		final EditText editTxt = (EditText)dialog.findViewById(R.id.file_name);
		Button cancelBtn = (Button)dialog.findViewById(R.id.cancel_btn);
		Button clearBtn = (Button)dialog.findViewById(R.id.clear_btn);
		Button renameBtn = (Button)dialog.findViewById(R.id.rename_btn);

		editTxt.setText(selectedFile.getName());
		editTxt.setSelection(editTxt.getText().length());
		
		// Dropbox files have no alias, so Clear is hidden for them.
		if (dropboxFile != null && dropboxFile.isDropbox()) {
			clearBtn.setVisibility(View.GONE);
		}
		
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});	

		
		
		// With the alias removed, getName returns the file's own name again.
		clearBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectedFile.setAlias(null);

				if (getDataAdapter().update(selectedFile) == 1) {
					nameTxt.setText(selectedFile.getName());
					refreshFromDB();
				}
				
				dialog.cancel();
			}
		});	

		renameBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String fileName = editTxt.getText().toString();
				
				if (fileName != null && !fileName.equals("")) {
					if (dropboxFile != null && dropboxFile.isDropbox()) {
							// The typed name becomes the new Dropbox path; DropboxMover checks the
							// result against "/" + name.
							new DropboxMover().execute(dropboxFile.getEntry().path, fileName);
					} else {
						Log.i("BrowserActivity", "Setting alias for file: " + selectedFile.getName() + " to: " + fileName);
						// Only the stored display name changes; the file on disk keeps its name.
						selectedFile.setAlias(fileName);
	
						if (getDataAdapter().update(selectedFile) == 1) {
							nameTxt.setText(selectedFile.getName());
								refreshFromDB();
						}
					}
					
					dialog.cancel();
				}
				
			}
		});	

		
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.show();
	}
	
	/**
	 * Points every Dropbox entry at the given folder; null leaves them as they were.
	 */
	private void updateDropboxFiles(Folder selectedFolder) {
		if (selectedFolder != null) {
			for (MediaFile mf : mDropboxFiles) {
				mf.setFolder(selectedFolder);
			}
		}
	}
	
	/**
	 * Renames selectedFolder; empty names are ignored. Dropbox entries are repointed so they carry
	 * the folder object that was renamed.
	 */
	private void showRenameFolderDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rename_folder_dialog);

		final EditText editTxt = (EditText)dialog.findViewById(R.id.folder_name);
		Button cancelBtn = (Button)dialog.findViewById(R.id.cancel_btn);
		Button renameBtn = (Button)dialog.findViewById(R.id.rename_btn);

		editTxt.setText(selectedFolder.getName());
		editTxt.setSelection(editTxt.getText().length());
		
		
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});	

		renameBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String folderName = editTxt.getText().toString();
				
				// Empty input keeps the dialog open.
				if (folderName != null && !folderName.equals("")) {
					Log.i("BrowserActivity", "Renaming folder: " + selectedFolder.getName() + " to: " + folderName);
					selectedFolder.setName(folderName);

					// Done before the database update so the entries carry the renamed folder.
					if (selectedFolder.isDropbox()) {
						updateDropboxFiles(selectedFolder);
					}
					
					if (getDataAdapter().update(selectedFolder) == 1) {
						populateVisibleFolders();
						folderAdapter.setFolders(folders);
						refreshFromDB();
					}
					
					dialog.cancel();
				}
				
			}
		});	

		
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.show();
	}
	


	/**
	 * Creates a folder placed after the listed ones; an empty name keeps the dialog open.
	 */
	private void showNewFolderDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.new_folder_dialog);

		final EditText editTxt = (EditText)dialog.findViewById(R.id.new_folder);
		Button cancelBtn = (Button)dialog.findViewById(R.id.cancel_btn);
		Button createBtn = (Button)dialog.findViewById(R.id.create_btn);

		
		
		editTxt.setSelection(editTxt.getText().length());
		
		
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});	

		createBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String folderName = editTxt.getText().toString();
				
				
				if (folderName != null && !folderName.equals("")) {
					Log.i("BrowserActivity", "Adding a new folder called: " + folderName);
					// Order is the count of listed folders, so with 3 folders shown the new one
					// gets order 3.
					getDataAdapter().insert(new Folder(folderName, folders.size()));
					
					populateVisibleFolders();
					
					folderAdapter.setFolders(folders);
					if (gridView) {
						drawGrids();
					}
					dialog.cancel();
				}
				
			}
		});	

		
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.show();
	}
	
	/**
	 * Builds the details panel for selectedFile: name, size, date, resume progress, cover,
	 * subtitles and actions. A file with no IMDB id also starts a metadata lookup, which shows the
	 * IMDB button if it finds one.
	 */
	private void showFileDialog() {
		fileDialog = new Dialog(this, R.style.fileDialogStyle);
		fileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fileDialog.setContentView(R.layout.file_dialog);

		nameTxt = (TextView)fileDialog.findViewById(R.id.name);
		final ImageView screenshot = (ImageView)fileDialog.findViewById(R.id.screenshot);
		ImageButton playBtn = (ImageButton)fileDialog.findViewById(R.id.file_detail_play_btn);
		
		final ProgressBar progress = (ProgressBar)fileDialog.findViewById(R.id.progress);
		final TextView progressPercent = (TextView)fileDialog.findViewById(R.id.progress_percent);
		
		View showCoverLayout = (View)fileDialog.findViewById(R.id.ll_show_cover);
		final CheckBox showCover = (CheckBox)fileDialog.findViewById(R.id.cb_show_cover);
		
		TextView originalName = (TextView)fileDialog.findViewById(R.id.orig_name);
		
		TextView fileSize = (TextView)fileDialog.findViewById(R.id.file_size);
		TextView modified = (TextView)fileDialog.findViewById(R.id.modified);

		fileFolderTxt = (TextView)fileDialog.findViewById(R.id.folder);

		final TextView subtitle1 = (TextView)fileDialog.findViewById(R.id.subtitle_file1);

		final LinearLayout subtitle2Row = (LinearLayout)fileDialog.findViewById(R.id.subtitle2);
		final TextView subtitle2 = (TextView)fileDialog.findViewById(R.id.subtitle_file2);
		
		final Button moveBtn = (Button)fileDialog.findViewById(R.id.move_btn);
		final Button renameBtn = (Button)fileDialog.findViewById(R.id.rename_btn);
		final Button deleteBtn = (Button)fileDialog.findViewById(R.id.delete_btn);
		final ImageView imdbBtn = (ImageView)fileDialog.findViewById(R.id.view_imdb);
		// The IMDB button is shown only when an id is known.
		if (selectedFile.hasImdbId()) {
			imdbBtn.setVisibility(View.VISIBLE);
		}
		
		// Dropbox files cannot be moved, only copied to a local folder.
		if (selectedFile.isDropbox()) {
			moveBtn.setText(R.string.copy);
		}
		
		Button chooseBtn = (Button)fileDialog.findViewById(R.id.choose_btn);
		Button clearBtn = (Button)fileDialog.findViewById(R.id.clear_btn);
		
		
		
		// The folder label is kept in a field so the move dialog can update it.
		fileFolderTxt.setText(selectedFile.getFolderName(this));
		
		imdbBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("Clicked imdb link");
				// The same address as IMDB_URL plus the id and a trailing slash; request code 10
				// only clears showSplash on return.
				String url = "http://www.imdb.com/title/tt" + selectedFile.getImdbId() + "/";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivityForResult(i,10);
			}
		});	

		
		playBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				fileDialog.cancel();
				playMedia(selectedFile);
			}
		});	
	
		
		moveBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showMoveToFolderDialog(selectedFile);
			}
		});	
		
		renameBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showRenameFileDialog(selectedFile);
			}
		});	
		
		deleteBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showConfirmDeleteDialog(selectedFile);
			}
		});	
	
		
		chooseBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showSubtitlePickDialog();
			}
		});	
		
		clearBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectedFile.setSubtitleFileString(null);
				drawSubsOnFileDialog(selectedFile, subtitle1, subtitle2, subtitle2Row);

				getDataAdapter().update(selectedFile);
				refreshFromDB();
			}
		});	
		
		
		// The bar runs from 0 to the file length, filled to the resume point.
		progress.setMax(selectedFile.getLength());
		progress.setProgress(selectedFile.getResumePoint());
		
		// Example: resume point 1500 of length 6000 gives 25%. A zero length with a zero resume
		// point gives NaN, which the int cast turns into 0%.
		float percentage = ((float)selectedFile.getResumePoint() / (float)selectedFile.getLength()) * 100;
		progressPercent.setText(String.valueOf((int) percentage) +"%");
		
		nameTxt.setText(selectedFile.getName());
		originalName.setText(selectedFile.getFileName());
		
		// Dropbox sizes come as text from the entry; streamed files have no size to show.
		if (selectedFile.isDropbox()) {
			fileSize.setText(selectedFile.getEntry().size);
		} else if (selectedFile.isStreaming()) {
			fileSize.setText("---");
		} else {
			// Under 1 MB shows up to two decimals, so 0.456 becomes "0.46 MB"; larger sizes are
			// cut to whole megabytes, so 700.9 shows as "700 MB".
			float size = getFileSizeMB(selectedFile);
			if (size < 1)
				fileSize.setText(new DecimalFormat("#.##").format(size)+ " MB");
			else fileSize.setText((int)size +" MB");			
		}
		
		if (selectedFile.isDropbox()) {
			modified.setText(selectedFile.getEntry().modified);
		} else if (selectedFile.isStreaming()) {
			modified.setText("---");
		} else  {
			// Date built from the file's last-modified time in milliseconds.
			modified.setText(String.valueOf(new Date(getLastModified(selectedFile))));
		}
		// Without a screenshot the cover checkbox row is removed.
		if (selectedFile.hasScreenshot(this)) {
			
			if (selectedFile.showCover()) {
				screenshot.setVisibility(View.VISIBLE);
				screenshot.setImageBitmap(selectedFile.getScreenshot(this));
			} else {
				screenshot.setVisibility(View.INVISIBLE);
			}
			
			showCover.setChecked(selectedFile.showCover());
		} else {
			screenshot.setVisibility(View.INVISIBLE);
			showCoverLayout.setVisibility(View.GONE);
		}
		
		showCover.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					screenshot.setVisibility(View.VISIBLE);
					screenshot.setImageBitmap(selectedFile.getScreenshot(BrowserActivity.this));
				} else {
					screenshot.setVisibility(View.INVISIBLE);
				}
				
				// The choice is stored and the lists refreshed so grids use or drop the cover.
				selectedFile.setShowCover(isChecked);
				getDataAdapter().update(selectedFile);

				refreshFromDB();
				
			}});
		
		drawSubsOnFileDialog(selectedFile, subtitle1, subtitle2, subtitle2Row);
		
		// Offsets and animation are picked by orientation, which is why onConfigurationChanged
		// rebuilds this dialog.
		WindowManager.LayoutParams WMLP = fileDialog.getWindow().getAttributes();
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			WMLP.x = 0;
			WMLP.y = 1000;
			fileDialog.getWindow().getAttributes().windowAnimations = R.style.PortraitFileDialogAnim;;
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			WMLP.x = 1000;
			WMLP.y = 0;
			fileDialog.getWindow().getAttributes().windowAnimations = R.style.LandscapeFileDialogAnim;;
		}
		fileDialog.getWindow().setAttributes(WMLP);
		fileDialog.setCanceledOnTouchOutside(true);
		
		// Only files with no IMDB id start a lookup.
		if(!selectedFile.hasImdbId()) {
			new FindMovieMetaDataTask().execute(selectedFile);
		}
		
		fileDialog.show();
	}

	/**
	 * Moves selectedFile to another folder, or copies it locally when it comes from Dropbox. The
	 * list holds unlocked, non-Dropbox folders. Choosing the file's current folder only closes the
	 * dialogs.
	 */
	private void showMoveToFolderDialog(final MediaFile dropboxFile) {
		
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		// prevent title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.move_to_folder_dialog);
		
		// Replaces the shared folders field with the move targets; it stays that way until
		// populateVisibleFolders runs again, which refreshFromDB does.
		populateFoldersForMove();
		
		ListView folderList = (ListView)dialog.findViewById(R.id.folder_list);
		
		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// Position indexes the reduced folders list that the adapter below shows.
				Folder moveFolder = (Folder) folders.get(position);
				if (!moveFolder.equals(selectedFile.getFolder())) {
					// The copier downloads the file and files it under the chosen folder on
					// finish; it is kept in the list so onDestroy can cancel it.
					if (dropboxFile != null && dropboxFile.isDropbox()) {
						// for Dropbox, we'll have to make a copy locally
						Log.d("BrowserActivity", "Copying to folder: " + moveFolder);
						DropboxCopier dropboxCopier = new DropboxCopier(selectedFile.getName());
						dropboxCopier.setFolder(moveFolder);
						dropboxCopier.execute(selectedFile.getEntry().path);
						dropboxCopierList.add(dropboxCopier);
					}
                    else {
						Log.d("BrowserActivity", "Moving to folder: " + moveFolder);
						// Moves the record, then updates the in-memory file and the details label.
						getDataAdapter().moveToFolder(selectedFile, moveFolder);
						selectedFile.setFolder(moveFolder);
						fileFolderTxt.setText(selectedFile.getFolderName(BrowserActivity.this));
						refreshFromDB();
					}
				}					
				// Both dialogs close after any choice, and the selection is cleared.
				selectedFile = null;
				dialog.cancel();
                fileDialog.cancel();
			}
		});
		
		FolderAdapter folderAdapter = new FolderAdapter(this);
		folderAdapter.showLockIcons(false);
		folderAdapter.setFolders(folders);
		Log.d("BrowserActivity", "Got folders: " + folderAdapter.getFolders());
		folderList.setAdapter(folderAdapter);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();	
	}	

	/**
	 * Tells the user DTS audio is needed; OK opens settings and finishes this screen, Cancel only
	 * closes.
	 */
	protected void showDtsAudioDialog() {
		FlurryAgent.logEvent("Displayed DTS Audio dialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dts_audio)
				.setMessage(R.string.dts_audio_needed)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// This screen finishes after settings is started.
						startActivity(new Intent(BrowserActivity.this, SettingsActivity.class));
						dialog.dismiss();
						BrowserActivity.this.finish();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Redraws the subtitle rows only while the details dialog is open.
	 */
	protected void drawSubsOnFileDialog() {
		if (fileDialog != null && fileDialog.isShowing()) {
			TextView subtitle1 = (TextView) fileDialog.findViewById(R.id.subtitle_file1);
			LinearLayout subtitle2Row = (LinearLayout) fileDialog.findViewById(R.id.subtitle2);
			TextView subtitle2 = (TextView) fileDialog.findViewById(R.id.subtitle_file2);
			drawSubsOnFileDialog(selectedFile, subtitle1, subtitle2, subtitle2Row);
		}
	}

	/**
	 * Shows up to two subtitle names: the first in row one, the second only when there are two or
	 * more, otherwise row two is hidden. Without subtitles row one shows the no-subtitle text.
	 */
	protected void drawSubsOnFileDialog(MediaFile file, TextView subtitle1, TextView subtitle2,
			LinearLayout subtitle2Row) {
		if (file.hasSubtitles()) {
			String[] subtitles = selectedFile.getSubtitles();
			// A single subtitle hides the second row rather than removing it.
			if (subtitles.length > 1) {
				subtitle2.setText(Utils.getFileNameFromPath(subtitles[1]));
				subtitle2Row.setVisibility(View.VISIBLE);
			}
			else {
				subtitle2.setText(null);
				subtitle2Row.setVisibility(View.INVISIBLE);
			}
			subtitle1.setText(Utils.getFileNameFromPath(subtitles[0]));
		}
		else {
			subtitle1.setText(getResources().getString(R.string.no_sub_required));
			subtitle2.setText(null);
			subtitle2Row.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Lets the user pick subtitles for selectedFile from the known subtitle files and optionally
	 * search for more. OK stores the picked set on the file; cancelling the dialog also cancels a
	 * running search.
	 */
	private void showSubtitlePickDialog() {
		subtitlePickDialog = new Dialog(this, R.style.dialogStyle);
		// prevent title
		subtitlePickDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		subtitlePickDialog.setContentView(R.layout.subtitle_browser_layout);
		// The adapter edits this map as rows are toggled; OK saves it to the file.
		final LinkedHashMap<String, MediaFile> selectedSubtitles = selectedFile.getSubtitlesMap();

		ListView subListView = (ListView) subtitlePickDialog.findViewById(R.id.movie_list);
		final Button okBtn = (Button) subtitlePickDialog.findViewById(R.id.ok_btn);
		final Button cancelBtn = (Button) subtitlePickDialog.findViewById(R.id.cancel_btn);
		final Button getMoreBtn = (Button) subtitlePickDialog.findViewById(R.id.get_subs_btn);
		final ProgressBar loadingBar = (ProgressBar) subtitlePickDialog.findViewById(R.id.loading);
		// The search button is shown only when the file has a hash.
		if (!selectedFile.hasFilehash()) {
			getMoreBtn.setVisibility(View.GONE);
		}
		// One task per dialog; AsyncTask runs once, so the button is disabled after the first tap.
		final BaseActivity.SearchSubtitlesTask subTask = new BaseActivity.SearchSubtitlesTask();
		getMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subTask.execute(selectedFile);
                getMoreBtn.setEnabled(false);
                okBtn.setEnabled(false);
                cancelBtn.setEnabled(false);
                loadingBar.setVisibility(View.VISIBLE);
            }
        });

		// The shared adapter is pointed at this file and list view each time the dialog opens.
		subAdapter.setMediaFile(selectedFile);
		subAdapter.setListView(subListView);
		subAdapter.setSelected(selectedSubtitles);
		subListView.setAdapter(subAdapter);

		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Saved and reloaded before redrawing the details rows.
                selectedFile.setSubtitles(selectedSubtitles);
                getDataAdapter().update(selectedFile);
                refreshFromDB();
				drawSubsOnFileDialog();
				subtitlePickDialog.cancel();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				subtitlePickDialog.cancel();
			}
		});

		// Cancel covers the Cancel button, Back and touches outside.
		subtitlePickDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				subTask.cancel(true);
			}
		});

		subtitlePickDialog.setCancelable(true);
		subtitlePickDialog.setCanceledOnTouchOutside(true);
		subtitlePickDialog.show();
		FlurryAgent.logEvent("Showing subtitle picker dialog");
	}    
	
	@Override
	protected void populateSubs(CineXPlayerDataAdapter dataAdapter) {
		// drop duplicates, then sort
		HashSet<MediaFile> mSubtitleFilesHash = new HashSet<MediaFile>(dataAdapter.getMedia(2));
		mSubtitleFiles = new ArrayList<MediaFile>(mSubtitleFilesHash);		
		// Sorting gives the picker a fixed order after the set drops duplicates.
		Collections.sort(mSubtitleFiles);
		subAdapter.setSubtitles(mSubtitleFiles);
	}

    /**
     * Uses the activity's own data adapter.
     */
    @Override
    protected void populateSubs() {
        populateSubs(getDataAdapter());
    }

    /**
     * Reloads from the database and optionally starts a disk scan. Without usable storage it shows
     * dialog 2 instead and does neither.
     */
    @Override
	protected void fetchAndDrawFiles(boolean performscans) {
		// The media directory is checked or created before reading.
		if (checkStorage()) {
			checkAndCreateDirectory();
			refreshFromDB();
			if (performscans) {
				mLoadingProgress.setVisibility(View.VISIBLE);
				mScanningTxt.setVisibility(View.VISIBLE);
				new ScanHandler().execute();
			}
		} else {
			// Dialog id 2 is shown through the activity's managed dialogs.
			showDialog(2);
		}
	}

	/**
	 * Logs out of the subtitle service off the UI thread; onDestroy starts it.
	 */
	public class OpenSubtitlesLogoutTask extends AsyncTask<Void, Void, Boolean> {
		private static final String TAG = "OpenSubtitlesLogoutTask";

		@Override
		protected Boolean doInBackground(Void... nothing) {
			OpenSubtitlesManager opensubtitlesManager = OpenSubtitlesManager.getInstance();
			return opensubtitlesManager.logOut();
		}

		@Override
		protected void onPostExecute(Boolean success) {
		}
	}

	/**
	 * Updates the existing rows in place: new file lists, spacing, lock state, playlist links,
	 * empty-row visibility and titles. Rows are not added or removed here, so new or deleted
	 * folders need drawGrids.
	 */
	public void refreshGridAdapters() {
        Log.i("BrowserActivity", "Refreshing Grid Adapters");
		if (gridAdapters != null && gridAdapters.size() > 0) {
            for (Folder folder : gridAdapters.keySet()) {
                // refresh the file list
                gridFiles.put(folder, getMediaByFolder(folder));
                // get the existing adapter for this folder
                MediaGridAdapter adapter = gridAdapters.get(folder);
                // get the file list
                List<MediaFile> folderFiles = gridFiles.get(folder);
                // Spacing follows the uncatalogued grid's horizontal spacing when it has one, else
                // 25 dp.
                if (uncatGrid != null) {
                    if (uncatGrid.getHorizontalSpacing() > 0) {
                        adapter.setSpacing(uncatGrid.getHorizontalSpacing());
                    } else {
                        adapter.setSpacing((int) (25 * mScale + 0.5f));
                    }
                } else {
                    adapter.setSpacing((int) (25 * mScale + 0.5f));
                }
                // Hide row if it is empty
                if (adapter.getView() != null) {
                    // Rows with no files are hidden and shown again when files arrive.
                    if (folderFiles.size() == 0) {
                        adapter.getView().setVisibility(View.GONE);
                    } else {
                        adapter.getView().setVisibility(View.VISIBLE);
                    }
                }
                adapter.setFoldersLocked(isLocked());
                // The uncatalogued row has no playlist link.
                if (folder.getId() != -1) {
                    adapter.showLink(prefPlaylistMode);
                }
                adapter.setMediaFiles(folderFiles);

                // grab the header view that we'll have to update
                View holder = gridViews.get(folder);

                // update the folder name label
                View title = holder.findViewById(0);
                // Found by id 0, the id drawGrids gave the title.
                if (title instanceof TextView) {
                    // use the latest folder info so locked folders don't show their names
                    Folder freshFolder = getFolder(folder);
                    // A folder missing from the current list keeps its old title.
                    if (freshFolder != null) {
                        if (isLocked() && freshFolder.isLocked()) {
                            ((TextView) title).setText((String) null);
                        }
                        else {
                            ((TextView) title).setText(freshFolder.getName());
                        }
                    }
                }
            }
        }
    }

	/**
	 * Finds the folder with the same id in the current folders list, so titles use its latest name
	 * and lock state; returns null when none matches.
	 */
	private Folder getFolder(Folder folder) {
		if (folders != null && folders.size() > 0) {
			for (Folder f : folders) {
				if (f.getId() == folder.getId()) {
					return f;
				}
			}
		}
		return null;
	}


    /**
     * Completes a pending Dropbox link, starts a Dropbox listing, redraws grids, resumes music
     * unless coming from the player, reloads files, shows the lock button when a password exists,
     * starts the HTTP server when sharing is on, and restarts a metadata lookup that playMedia
     * cancelled.
     */
    @Override
    protected void onResume() {
        Log.d("BrowserActivity", "onResume");
        super.onResume();
        // Dropbox
        if (mDBApi.getSession().authenticationSuccessful()) {
            try {
                // Required to complete auth, sets the access token on the session
                mDBApi.getSession().finishAuthentication();

                // The key pair is stored so the session can be rebuilt later.
                AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
                storeDropboxKeys(tokens.key, tokens.secret);
                // make sure we delete all old files of the folder that becomes the Dropbox folder
                if (selectedFolder != null) {
	                // The folder's old records are cleared, then it is marked as the Dropbox
	                // folder.
	                getDataAdapter().deleteFromFolder(selectedFolder);
	                Log.i("BrowserActivity", "Setting dropbox folder: " + selectedFolder);
	                selectedFolder.setDropbox(true);
	                getDataAdapter().update(selectedFolder);
                }
            }
            catch (IllegalStateException e) {
                Log.i("DbAuthLog", "Error authenticating", e);
            }
        }
        // Starts a listing; its onPostExecute starts polling.
        populateDropboxFiles();

        // A full redraw picks up folder changes made while away.
        if (gridView) {
            drawGrids();
        }
	    // don't start the music if we've just invoked the player
        if (playMusic && prefBrowserMusic && !toPlayer) {
            // The player is created once and reused; a paused one is started again.
            if (mMusicPlayer == null) {
                mMusicPlayer = MediaPlayer.create(this, R.raw.browser_background);
                mMusicPlayer.setLooping(true);
                mMusicPlayer.start();
            } else {
                if (!mMusicPlayer.isPlaying()) {
                    mMusicPlayer.start();
                }
            }
        }
        // Skipped while the reopened player is in front.
        if (!toPlayer) {
	        if (checkStorage()  && needsRefresh) {
	            refreshFromDB();
	            needsRefresh = true;
	        }
	    }

	    // Phones use the options menu for locking instead of this button.
	    if (isPasswordSet() && DEVICE_TYPE != 1) {
	        lockFoldersBtn.setVisibility(Button.VISIBLE);
	    }

        // Started on each resume and stopped in onPause.
        if (getResources().getBoolean(R.bool.http_server_enabled) && prefServerShare) {
            startHttpServer(this);
        }

        // Restarts the lookup that playMedia cancelled, over all current files.
        if (cancelMetaDataLookup) {
            cancelMetaDataLookup = false;
            final FindMovieMetaDataTask task = new FindMovieMetaDataTask();
            task.execute(mMediaFiles.toArray());
        }

    }

    /**
     * Saves preferences and stops music, Dropbox polling and the HTTP server while the screen is
     * hidden.
     */
    @Override
	protected void onPause() {
		Log.d("BrowserActivity", "onPause");
		super.onPause();
	    // After returning from another screen, the next onRestart finishes this activity.
	    if (backFromPlayOrSettings) {
	    	showSplash = true;
	    	backFromPlayOrSettings = false;
	    }
		if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
			mMusicPlayer.pause();
		}
		// Persists pref fields changed while the screen was shown.
		savePreferences();
        stopDropboxPolling();

        if (getResources().getBoolean(R.bool.http_server_enabled)) {
            stopHttpServer();
        }
	}
	
	/**
	 * Releases everything the activity started: subtitle login, local receiver, music, Dropbox
	 * copies, UPnP binding, SMB file server, shortcut receiver and the web server binding.
	 */
	@Override
	protected void onDestroy() {
		Log.d("BrowserActivity", "onDestroy");
		super.onDestroy();
        // log out of subtitle service
        new OpenSubtitlesLogoutTask().execute();

		// One call removes all four action registrations made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		if (mMusicPlayer != null) {
			mMusicPlayer.release();
			mMusicPlayer = null;
		}

        // Cancelled copies delete their partial files in onCancelled.
        if (dropboxCopierList != null) {
            for (DropboxCopier copier : dropboxCopierList) {
                copier.cancel(true);
            }
        }

        // The listener is removed before unbinding so no more device events reach this activity.
        if (getResources().getBoolean(R.bool.upnp_enabled)) {
            if (upnpService != null) {
                upnpService.getRegistry().removeListener(registryListener);
            }
            // This will stop the UPnP service if nobody else is bound to it
            if (upnpServiceStarted) {
                getApplicationContext().unbindService(serviceConnection);
            }
        }

        // Stops the server started for SMB playback.
        if (mSMBFileServer != null) {
            mSMBFileServer.stop();
        }

        // Set to null so it is not unregistered twice.
        if (mShorcutDataReceiver != null)
            unregisterReceiver(mShorcutDataReceiver);
        mShorcutDataReceiver = null;

        mSessionKey = null;

        // The server is stopped before the binding is dropped.
        if (mWebServerService != null) {
            mWebServerService.stopServer();
        }
        mWebServerService = null;
        if (mWebServiceConnection != null) {
            unbindService(mWebServiceConnection);
        }
        mWebServiceConnection = null;
	}

	/**
	 * Finishes when showSplash is still set, for example after Home during a stay that earlier
	 * came back from another screen; otherwise music may play again.
	 */
	@Override
	protected void onRestart() {
		Log.d("BrowserActivity", "onRestart");
		super.onRestart();
	    // playMusic false keeps the finishing activity from starting music in onResume.
	    if (showSplash) {
	    	// prevent the music from starting a 2nd time if we click on the home menu
	    	finish();
	    	playMusic = false;
	    }
	    else {
	    	playMusic = true;
	    }
	}
	
	/**
	 * Handles returns from started screens. Result 100 from any screen finishes this one with the
	 * same result. Request 1, the player, can reopen the player, play a returned URI, warn about
	 * root, reload, or finish; 2, settings, reloads preferences and may rescan; 7, 8 and 13 finish
	 * or rescan by result; 9 reloads preferences; 10 only clears showSplash.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BrowserActivity", "RequestCode: "+requestCode+" ResultCode: "+resultCode);
		
		// Result 100 is passed up so the whole chain of activities closes.
		if (resultCode == 100) {
			// close everything
			setResult(100);
			finish();
			return;
		}

	    // Most cases clear showSplash so onRestart keeps this activity open.
	    switch(requestCode) {
	      case 1:    	  
   		  	  // The player has returned, so music and refreshes are allowed again.
   		  	  toPlayer = false;
	    	  needsRefresh = true;

              // The SMB stream is no longer needed once the player is back.
              if (mSMBFileServer != null) {
                  mSMBFileServer.stop();
              }
              if (resultCode == 200) {
	    		  // Result 200 reopens the player with the path, name, uri and resume choice it
	    		  // handed back, under the same request code 1. toPlayer is set after the call, so
	    		  // the coming onResume skips music and refresh.
	    		  Intent intent = new Intent(this, CinexPlayerActivity.class);

	    		  intent.putExtra("file_path", data.getStringExtra("file_path"));
	    		  intent.putExtra("file_name", data.getStringExtra("file_name"));
	    		  intent.putExtra("uri", data.getStringExtra("uri"));
	    		  intent.putExtra("resume", data.getBooleanExtra("resume", false));
				  intent.putExtra("locked", isLocked());
				  intent.putExtra("player_type", 2);
				  startActivityForResult(intent, 1);
	    		  toPlayer = true;
			  }
	    	  else if (resultCode == 300) {
	    		  // Result 300: plays the returned URI with resume off through the AC3 path.
	    		  MediaFile mf = new MediaFile();
	    		  mf.setFileName(data.getExtras().getString("file_name"));
	    		  mf.setFilePath(data.getExtras().getString("file_path"));
	    		  String uri = data.getExtras().getString("uri");
	    		  playMedia(mf, false, uri, null);
	    	  }
	    	  else if (resultCode == 400) {
	    		  // Result 400 shows the root warning.
	    		  Log.e("BrowserActivity", "Root detected! Need to show popup");
	    		  showBasicDialog(getResources().getString(R.string.error),
                          getResources().getString(R.string.no_root_msg));
	    	  }
			  else if (resultCode == Activity.RESULT_OK) {
                  // Refresh DB
                  getDataAdapter().open();
                  // The data adapter is reopened before reloading subtitles.
                  populateSubs();
			  }
			  else {
				  // Any other result from the player finishes this screen.
				  finish();
			  }
	    	  // Marks a return so the next onPause sets showSplash again.
	    	  backFromPlayOrSettings = true;
	    	  showSplash = false;
	          break;
	          
	      // Settings may change network options, so browsing is set up again.
	      case 2:
	    	  loadPreferences();
              setupNetworkBrowse();
	    	  backFromPlayOrSettings = true;
	    	  showSplash = false;
              // new scan for existence
	    	  if (resultCode == 500) {
	    		  // Result 500 asks for a full disk scan.
	    		  fetchAndDrawFiles(true);
	    	  }
	    	  break;      
	    	  
	      // Return from help, opened from the menu or the help button.
	      case 7:
	    	  if (resultCode != Activity.RESULT_OK) {
	    		  finish();
	    	  }
	    	  backFromPlayOrSettings = true;
	    	  showSplash = false;
	    	  break;	      
	    	  
	      case 8:
	    	  if (resultCode != Activity.RESULT_OK) {
	    		  finish();
	    	  }
	    	  backFromPlayOrSettings = true;
	    	  showSplash = false;
	    	  break;

	      // Return from the review page; preferences are reloaded.
	      case 9:
	    	  loadPreferences();
	    	  backFromPlayOrSettings = false;
	    	  showSplash = false;
	    	  break;
	    	  
	      // Return from the IMDB page.
	      case 10:
	    	  showSplash = false;
	    	  break;	    	  
	      // Return from the live view; result 500 also starts a rescan.
	      case 13:
	    	  backFromPlayOrSettings = true;
	    	  showSplash = false;
	    	  if (resultCode == 500) {
	    		  fetchAndDrawFiles(true);
	    	  }
	    	  break;	    	  
	    }
	  }

	/**
	 * On phones, updates menu items before each show: lock is shown only with a password and
	 * titled by state, network servers only when UPnP scanning or SMB is on, and sharing shows its
	 * on or off state.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only phones add these items in onCreateOptionsMenu.
        if (DEVICE_TYPE == 1) {
            MenuItem lockItem = menu.findItem(6);
        	if (isPasswordSet()) {
        		lockItem.setVisible(true);
                if (isLocked()) {
                	lockItem.setTitle(R.string.unlock_folders);
                } else {
                	lockItem.setTitle(R.string.lock_folders);
                }
        	}
        	else {
        		lockItem.setVisible(false);
        	}

            // findItem returns null when the item was not added.
            MenuItem networkServers = menu.findItem(8);
            if (networkServers != null) {
                if (!prefScanUpnp && !getResources().getBoolean(R.bool.smb_enabled)) {
                    networkServers.setVisible(false);
                } else {
                    networkServers.setVisible(true);
                }
            }

            // The sharing item exists only when the HTTP server feature is enabled.
            MenuItem sharingItem = menu.findItem(7);
            if (getResources().getBoolean(R.bool.http_server_enabled) && sharingItem != null) {
                if (serverSharingOn) {
                    sharingItem.setTitle(R.string.sharing_on);
                    sharingItem.setIcon(R.drawable.server_sharing_on);
                }
                else {
                    sharingItem.setTitle(R.string.sharing_off);
                    sharingItem.setIcon(R.drawable.server_sharing_off);
                }
            }
        }
         return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Phones get edit folders, lock, live view, network servers and sharing items; all but tablets
	 * get scan, settings, review and help. Tablets return false, so no menu is shown there.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The third number of each add is the item's display order.
		if (DEVICE_TYPE == 1) {
			menu.add(Menu.NONE, 5, 1, R.string.edit_folders);
			menu.add(Menu.NONE, 6, 2, R.string.unlock_folders);
			if (this.getResources().getBoolean(R.bool.cxp_now)
					&& android.os.Build.VERSION.SDK_INT >= 14) {
				menu.add(Menu.NONE, 9, 4, R.string.cxp_now);
			}
			if ((this.getResources().getBoolean(R.bool.upnp_enabled) || this
					.getResources().getBoolean(R.bool.smb_enabled))) {
				menu.add(Menu.NONE, 8, 5, R.string.network_servers).setIcon(
						R.drawable.upnp);
			}
			if (this.getResources().getBoolean(R.bool.http_server_enabled)) {
				menu.add(Menu.NONE, 7, 6, R.string.sharing_off).setIcon(
						R.drawable.server_sharing_off);
			}
		}
		// Tablets use on-screen buttons instead.
		if (DEVICE_TYPE != 3) {
			menu.add(Menu.NONE, 3, 3, R.string.scan_for_files);
			menu.add(Menu.NONE, 1, 7, R.string.settings);
			menu.add(Menu.NONE, 2, 8, R.string.give_review);
			menu.add(Menu.NONE, 4, 9, R.string.help);
		}
		// Removing an id that was not added does nothing.
		if (!this.getResources().getBoolean(R.bool.cxp_now)) {
			menu.removeItem(9);
		}

		// false hides the menu on tablets.
		return DEVICE_TYPE != 3;

	}

	/**
	 * Dispatches menu ids to their actions; the ids match the MENU_* constants.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Settings opens for request 2 with the lock state.
		case 1: {
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.putExtra("folder_lock", isLocked());
			this.startActivityForResult(intent, 2);
			// Set after starting settings, read when the screen comes back.
			needsRefresh = true;

			break;
		}
		case 2: {
			// show review activity/dialog
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(getResources()
					.getString(R.string.review_url)));
			this.startActivityForResult(intent, 9);
			break;
		}
		case 3: {
			fetchAndDrawFiles(true);
			break;
		}
		case 4: {
			Intent intent = new Intent(this, HelpActivity.class);
			this.startActivityForResult(intent, 7);
			break;
		}
		case 5: {
			showEditFoldersDialog();
			break;

		}
		// Same toggle as the lock button.
		case 6: {
			if (isLocked()) {
				showEnterPasswordDialog(-1);

			} else {
				lockFolders();
			}
			break;
		}

		case 7: {
			toggleServerSharing();
			break;
		}
		case 8: {
			this.showNetworkDialog();
			break;
		}
		case 9: {
			showCXPNowView();
			break;
		}

		}

		// Every id counts as handled, including unknown ones.
		return true;
	}

	/**
	 * Lists Dropbox only when a Dropbox folder exists and the session is linked; otherwise nothing
	 * runs and polling is not started.
	 */
	private void populateDropboxFiles() {
		// retrieve the files in the dropbox folder
		if (getDataAdapter().getDropBoxFolder() != null
				&& mDBApi.getSession().isLinked()) {
			new DropboxListener().execute();
		}
	}

	/**
	 * Rebuilds mMediaFiles from the database and pushes it to the views. Order matters: folders
	 * are reloaded before filtering so lock state is current, Dropbox entries are appended after
	 * the hide-locked filter, and the list is sorted before the adapters see it.
	 */
	private void refreshFromDB() {

		Log.d("BrowserActivity", "Refreshing from DB");
		// Type 1 records are the playable media.
		mMediaFiles = getDataAdapter().getMedia(1);
		populateVisibleFolders();

		// Filtering returns a new list only while locked.
		if (prefHideLockedFolders)
			mMediaFiles = getUnlockedFilesOnly();

		// mDropboxFiles is appended, not copied in, so the same entries appear on every refresh
		// until the next listing.
		mMediaFiles.addAll(mDropboxFiles);

		// Sorting uses MediaFile's natural order.
		Collections.sort(mMediaFiles);
		mediaSearchAdapter.setMediaFiles(getUnlockedFilesOnly());

		// The list adapter is updated only in list view; grids refresh in place.
		if (gridView) {
			refreshGridAdapters();
		} else {
			mAdapter.setFoldersLocked(isLocked());

			populateVisibleFolders();
			mAdapter.setMediaFiles(mMediaFiles);
		}

	}

	/**
	 * While locked, returns a new list of files whose folder is known and not locked, dropping
	 * files with no folder; while unlocked it returns mMediaFiles itself, not a copy.
	 */
	private List<MediaFile> getUnlockedFilesOnly() {
		List<MediaFile> files = mMediaFiles;
		if (isLocked()) {
			files = new ArrayList<MediaFile>();
			if (mMediaFiles != null) {

				for (MediaFile mf : mMediaFiles) {
					if (mf != null && mf.getFolder() != null
							&& !mf.getFolder().isLocked()) {
						files.add(mf);
					}
				}
			}
		}
		return files;
	}

	/**
	 * Leaves folders holding only unlocked, non-Dropbox folders; each step filters the previous
	 * step's result.
	 */
	private void populateFoldersForMove() {
		folders = getDataAdapter().getFolders();
		folders = getUnlockedFoldersOnly();
		folders = getNonDropboxFoldersOnly();
		Log.i("BrowserActivity", "Got folders: " + folders);
	}

	/**
	 * Keeps folders whose Dropbox flag is off.
	 */
	private List<Folder> getNonDropboxFoldersOnly() {
		List<Folder> folds = new ArrayList<Folder>();
		for (Folder folder : folders) {
			if (!folder.isDropbox())
				folds.add(folder);
		}
		return folds;
	}

	/**
	 * Turns local sharing off, or on when Wi-Fi is connected. On shows the address; without Wi-Fi
	 * the error text is shown and the server is stopped.
	 */
	private void toggleServerSharing() {

		if (serverSharingOn) {
			if (mServerShareBtn != null)
				mServerShareBtn.setImageResource(R.drawable.server_sharing_off);
			prefServerShare = false;
			serverSharingOn = false;
			stopHttpServer();
		} else {

			// Only Wi-Fi turns sharing on.
			if (isWifiConnected()) {
				if (mServerShareBtn != null)
					mServerShareBtn
							.setImageResource(R.drawable.server_sharing_on);
				prefServerShare = true;
				serverSharingOn = true;
				String ipAddress = startHttpServer(this);
				showServerShareDialog(ipAddress);
			} else {
				// Null makes the dialog show the sharing error.
				showServerShareDialog(null);
				stopHttpServer();

			}
		}
	}

	/**
	 * Shows the sharing address, or the error text when the address is null.
	 */
	private void showServerShareDialog(String ip) {

		String msg;
		if (ip == null) {
			msg = this.getResources().getString(R.string.sharing_error);
		} else {

			String url = "http://" + ip + ":" + getHttpServerPort();
			msg = this.getResources().getString(R.string.file_sharing_msg)
					.replaceAll("XXX", url);
		}
		showBasicDialog(
				this.getResources().getString(R.string.local_file_sharing), msg);

	}

	/**
	 * Reloads folders and files after a shortcut is added.
	 */
	protected void showNewFolders() {

		populateVisibleFolders();
		refreshFromDB();

	}

	/**
	 * Loads all folders, then drops locked ones when the hide-locked preference is on and folders
	 * are locked.
	 */
	private void populateVisibleFolders() {
		folders = getDataAdapter().getFolders();
		if (prefHideLockedFolders)
			folders = getUnlockedFoldersOnly();
		Log.i("BrowserActivity", "Got visible folders: " + folders);
	}

	/**
	 * While locked, a new list of the unlocked folders; while unlocked, the folders list itself.
	 */
	private List<Folder> getUnlockedFoldersOnly() {
		List<Folder> folds = folders;
		if (isLocked()) {
			folds = new ArrayList<Folder>();
			if (folders != null) {
				for (Folder folder : folders) {
					if (!folder.isLocked()) {
						folds.add(folder);
					}
				}
			}
		}

		return folds;
	}

	/**
	 * Sends one analytics event with the movie count bucket, at most once per activity.
	 */
	private void logMoviesLoaded() {

		// log the number of movies loaded, only once.
		if (logAnalytics) {
			String eventId = "Number of Movies Loaded";
			if (mMediaFiles != null && mMediaFiles.size() > 0) {
				// Example: 12 files log " c) 11-15". An empty list logs nothing but still uses up
				// the one report.
				if (mMediaFiles.size() <= 5)
					eventId += " a) 1-5";
				else if (mMediaFiles.size() <= 10)
					eventId += " b) 6-10";
				else if (mMediaFiles.size() <= 15)
					eventId += " c) 11-15";
				else if (mMediaFiles.size() <= 20)
					eventId += " d) 16-20";
				else if (mMediaFiles.size() <= 30)
					eventId += " e) 21-30";
				else if (mMediaFiles.size() <= 40)
					eventId += " f) 31-40";
				else if (mMediaFiles.size() <= 50)
					eventId += " g) 41-50";
				else
					eventId += " h) >50";

				Log.v("BrowserActivity", "Logged flurry event: " + eventId);
				FlurryAgent.logEvent(eventId);
			}
			// Cleared even when nothing was logged.
			logAnalytics = false;
		}

	}

	/**
	 * Back sets RESULT_OK before the default handling, which may close this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Pop-up settings list with scan, settings and review; tapping outside the list closes it.
	 */
	private void showSettingsMenu() {

		final Dialog dialog = new Dialog(this, R.style.settings_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Makes the activity window full screen while the menu shows.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		dialog.setContentView(R.layout.dialog_settings);
		dialog.setTitle(null);
		dialog.setCancelable(true);

		RelativeLayout dismissLayer = (RelativeLayout) dialog
				.findViewById(R.id.dismiss_layer);

		ListView settingsList = (ListView) dialog
				.findViewById(R.id.settings_list);

		List<String> items = new ArrayList<String>();
		items.add(getResources().getString(R.string.scan_for_files));
		items.add(getResources().getString(R.string.settings));
		items.add(getResources().getString(R.string.give_review));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.settings_item, items);

		settingsList.setAdapter(adapter);

		dismissLayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Positions follow the order the items were added.
				switch (pos) {
				case 0:
					fetchAndDrawFiles(true);
					dialog.dismiss();
					break;
				case 1:
					Intent intent = new Intent(BrowserActivity.this,
							SettingsActivity.class);
					intent.putExtra("folder_lock", isLocked());

					BrowserActivity.this.startActivityForResult(intent, 2);
					needsRefresh = true;

					dialog.dismiss();

					break;
				case 2:
					// show review activity/dialog
					intent = new Intent("android.intent.action.VIEW");
					intent.setData(Uri.parse(getResources().getString(
							R.string.review_url)));
					BrowserActivity.this.startActivityForResult(intent, 9);
					dialog.dismiss();
					break;
				}
			}
		});

		dialog.show();
	}

	/**
	 * Dispatches clicks for the views registered in onCreate, matched by id.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.settings_btn) {
			showSettingsMenu();
		} else if (v.getId() == R.id.server_share_btn) {
			toggleServerSharing();
		} else if (v.getId() == R.id.loading || v.getId() == R.id.scanning) {
			showScanStatusDialog();
		} else if (v.getId() == R.id.edit_folders_btn) {
			showEditFoldersDialog();
		} else if (v.getId() == R.id.help_btn) {
			Intent intent = new Intent(this, HelpActivity.class);
			this.startActivityForResult(intent, 7);
		} else if (v.getId() == R.id.touch_layer) {
			// Closes search: hides results, clears the text, moves focus away, unblocks the
			// content and hides the keyboard.
			searchResultsLayout.setVisibility(View.GONE);
			searchEditTxt.setText(null);
			focusHog.requestFocus();
			disableTouchLayer();

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditTxt.getWindowToken(), 0);

		} else if (v.getId() == R.id.list_view_radio) {
			showListView();
		} else if (v.getId() == R.id.grid_view_radio) {
			// Grids are rebuilt before being shown.
			drawGrids();
			showGridView();
		} else if (v.getId() == R.id.browser_view_radio) {
			showBrowserView();
		} else if (v.getId() == R.id.liveview_radio) {
			showCXPNowView();
		}

	}

	/**
	 * Switches to the flat list. Leaving grid view refreshes, because refreshFromDB only feeds the
	 * list adapter while gridView is false.
	 */
	private void showListView() {

		FlurryAgent.logEvent("Loaded list view");
		mPreviousView = ECurrentView.EListView;

		// Already in list mode means the adapter is already current.
		if (gridView) {
			gridView = false;
			refreshFromDB();
		}

		gridRadio.setImageResource(R.drawable.btn_folder_view_off);
		if (DEVICE_TYPE == 1) {
			listRadio.setImageResource(R.drawable.btn_list_view_left_on);
		} else
			listRadio.setImageResource(R.drawable.btn_list_view_middle_on);
		browserRadio.setImageResource(R.drawable.btn_browserview_off);
		liveViewRadio.setImageResource(R.drawable.btn_liveview_off);
		mFileList.setVisibility(View.VISIBLE);
		gridScrollView.setVisibility(View.GONE);
		mBrowserLayout.setVisibility(View.GONE);
		mCXPNowView.setVisibility(View.GONE);
	}

	/**
	 * Switches to the grid rows and refreshes their adapters.
	 */
	private void showGridView() {

		FlurryAgent.logEvent("Loaded grid view");
		mPreviousView = ECurrentView.EGridView;

		if (!gridView) {
			gridView = true;
		}

		gridRadio.setImageResource(R.drawable.btn_folder_view_on);
		if (DEVICE_TYPE == 1) {
			listRadio.setImageResource(R.drawable.btn_list_view_left_off);
		} else
			listRadio.setImageResource(R.drawable.btn_list_view_middle_off);
		browserRadio.setImageResource(R.drawable.btn_browserview_off);
		liveViewRadio.setImageResource(R.drawable.btn_liveview_off);
		mFileList.setVisibility(View.GONE);
		mBrowserLayout.setVisibility(View.GONE);
		gridScrollView.setVisibility(View.VISIBLE);
		mCXPNowView.setVisibility(View.GONE);
		// Refreshes always, since gridView is now true and grid adapters are updated in place.
		refreshFromDB();
	}

	/**
	 * Back from the browser view returns to the list on phones and to the previous view elsewhere;
	 * otherwise default Back handling runs.
	 */
	@Override
	public void onBackPressed() {
		if (!this.mIsBrowserViewShown) {
			super.onBackPressed();
		} else {
			this.mIsBrowserViewShown = false;
			// Phones only have the list to return to.
			if (DEVICE_TYPE == 1) {
				showListView();
			} else if (mPreviousView == ECurrentView.EListView) {
				showListView();
			} else {
				showGridView();
			}
		}
	}

	/**
	 * Shows the in-app browser; gridView is cleared so refreshFromDB feeds the list adapter
	 * meanwhile.
	 */
	private void showBrowserView() {
		FlurryAgent.logEvent("Loaded browser view");

		// Plain assignment; the check changes nothing.
		if (gridView)
			gridView = false;

		this.mIsBrowserViewShown = true;

		loadBrowser();

		if (DEVICE_TYPE == 1) {
			listRadio.setImageResource(R.drawable.btn_list_view_left_off);
		} else
			listRadio.setImageResource(R.drawable.btn_list_view_middle_off);
		gridRadio.setImageResource(R.drawable.btn_folder_view_off);
		browserRadio.setImageResource(R.drawable.btn_browserview_on);
		liveViewRadio.setImageResource(R.drawable.btn_liveview_off);

		mFileList.setVisibility(View.GONE);
		gridScrollView.setVisibility(View.GONE);
		mBrowserLayout.setVisibility(View.VISIBLE);
		mCXPNowView.setVisibility(View.GONE);

	}

	/**
	 * Shows a modal progress dialog for channel work; failures to show are printed and ignored.
	 */
	private void showChannelsProgressDialog(String message) {
		try {
			mChannelProgressDialog = new ProgressDialog(BrowserActivity.this);
			mChannelProgressDialog.setCancelable(false);
			mChannelProgressDialog.setMessage(message);
			mChannelProgressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays a channel from a shortcut. With a session key it fetches the stream at once; otherwise
	 * it inits the channel API first and fetches on success. The url is kept as the referrer for
	 * the player.
	 */
	private void playChannelStream(String channelUrl, String channelId) {
		try {
			// Read later by fetchChannelDetailsAndPlayStream.
			this.mReferrerUrl = channelUrl;
			FlurryAgent.logEvent("playChannelStream called from Short-cut");
			// A cached key skips the init call.
			if (this.mSessionKey != null) {
				fetchChannelDetailsAndPlayStream(channelId);
			} else {
				showChannelsProgressDialog(getString(R.string.pls_wait));
				FilmonApiHelper.getInstance().initWithServer(
						new IFilmonApiListener() {

							@Override
							public void onInitResponseRecvd(String sessionKey) {
								// The key is stored even when null, so a later call tries init
								// again.
								mSessionKey = sessionKey;
								if (mChannelProgressDialog != null) {
									mChannelProgressDialog.dismiss();
								}
								mChannelProgressDialog = null;
								// A null key means no channels; the toast is posted to the UI
								// thread.
								if (sessionKey == null) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													BrowserActivity.this,
													getString(R.string.channels_not_available),
													Toast.LENGTH_LONG).show();
										}
									});
								} else {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											fetchChannelDetailsAndPlayStream(channelId);
										}
									});
								}
							}

							@Override
							public void onReceiveChannelStream(
									String channelStreamUrl,
									String channelTitle, String channelId) {
							}

							@Override
							public void onError() {
								// The session is dropped so the next attempt inits again.
								mSessionKey = null;
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (mChannelProgressDialog != null) {
											mChannelProgressDialog.dismiss();
										}
										mChannelProgressDialog = null;
										Toast.makeText(
												BrowserActivity.this,
												getString(R.string.conn_lost),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						});

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the channel API for the channel's stream and starts the video player with it; a null
	 * stream or an error shows a toast.
	 */
	private void fetchChannelDetailsAndPlayStream(String channelId) {
		showChannelsProgressDialog(getString(R.string.feching_channel_details));
		FilmonApiHelper.getInstance().getChannelStreamAysnc(channelId,
				new IFilmonApiListener() {
					@Override
					public void onReceiveChannelStream(
							String channelStreamUrl, String channelTitle,
							String channelId) {
						if (mChannelProgressDialog != null) {
							mChannelProgressDialog.dismiss();
						}
						mChannelProgressDialog = null;
						if (channelStreamUrl == null) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(
											BrowserActivity.this,
											getString(R.string.channel_stream_not_availble),
											Toast.LENGTH_LONG).show();

								}
							});
						} else {

							// Cleared so returning from the player does not make onRestart finish
							// this activity.
							showSplash = false;
							backFromPlayOrSettings = false;
							// Passes the referrer, stream url, title and id to the player.
							Intent intent = new Intent(getApplicationContext(),
									GoogleIMAVideoPlayerActivity.class);
							intent.putExtra("referrer_url", mReferrerUrl);
							intent.putExtra("channel_stream_url",
									channelStreamUrl);
							intent.putExtra("channel_title", channelTitle);
							intent.putExtra("channel_id", channelId);
							startActivity(intent);
						}
					}

					@Override
					public void onInitResponseRecvd(String sessionKey) {

					}

					@Override
					public void onError() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (mChannelProgressDialog != null) {
									mChannelProgressDialog.dismiss();
								}
								mChannelProgressDialog = null;

								Toast.makeText(BrowserActivity.this,
										getString(R.string.conn_lost),
										Toast.LENGTH_LONG).show();
							}
						});
					}
				});
	}

    /**
     * Downloads one Dropbox file into the copied movies directory while a notification shows
     * progress, then files the copy under the chosen folder. Failure or cancellation deletes the
     * partial file.
     */
    public class DropboxCopier extends AsyncTask<String, Integer, MediaFile> {
        private static final String TAG = "DropboxCopier";

        /**
         * Taken once per copier, so each download has its own notification.
         */
        private final int id = notificationId++;
        private Notification notification;
        private NotificationManager notificationManager;
        private CharSequence tickerText;
        private PendingIntent contentIntent;
        private String notificationTitle;
        private FileOutputStream outstream;
        private final String fileName;
        private Folder folder;
        private String saveFile;
        /**
         * Own data adapter, opened and closed in onPostExecute.
         */
        private final CineXPlayerDataAdapter adapter = new CineXPlayerDataAdapter(BrowserActivity.this);

        /**
         * Example: 5,000,000 of 20,000,000 bytes gives 25. A zero total gives NaN, which the cast
         * turns into 0.
         */
        private final ProgressListener copyProgress = new ProgressListener() {
            @Override
            public void onProgress(long bytes, long total) {
                Log.d(TAG, saveFile + ": Copied " + bytes + " bytes out of " + total);
                long percentage = (long)(((float)bytes / (float)total) * 100);
                publishProgress((int) percentage);
            }
        };

        public DropboxCopier(String fileName) {
            this.fileName = fileName;
        }

        public void setFolder(Folder folder) {
            this.folder = folder;
        }

        /**
         * Posts the starting notification with "0" and the percent text.
         */
        public void downloadNotification() {
            final String ns = NOTIFICATION_SERVICE;
            notificationManager = (NotificationManager) getSystemService(ns);

            tickerText = getResources().getString(R.string.downloading);
            notification = new Notification(android.R.drawable.stat_sys_download,
                    tickerText, System.currentTimeMillis());
            // The notification needs a content intent. An empty Intent gives it one without
            // naming a target screen.
            contentIntent = PendingIntent.getActivity(
                    BrowserActivity.this.getApplicationContext(), 0,
                    new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notificationTitle = getResources().getString(
                    R.string.notification_title)
                    .replace("XXX", fileName);
            // The builder form replaces the notification made above.
            notification = new Notification.Builder(BrowserActivity.this)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker(tickerText)
                    .setContentTitle(notificationTitle)
                    .setContentText("0" + getResources().getString(R.string.percent_complete))
                    .setContentIntent(contentIntent).build();
            notificationManager.notify(id, notification);
        }

        @Override
        protected void onPreExecute() {
            // The notification is up before the download starts.
            downloadNotification();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Each update rebuilds and reposts the notification under the same id.
            final String completionString = progress[0]
                + getResources().getString(R.string.percent_complete);
            notification = new Notification.Builder(BrowserActivity.this)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker(tickerText)
                    .setContentTitle(notificationTitle).setContentText(completionString)
                    .setContentIntent(contentIntent).build();
            notificationManager.notify(id, notification);
            super.onProgressUpdate(progress);
        }

        /**
         * Saves the Dropbox path under the copied movies directory and returns a record for it, or
         * null when not linked, when the directory cannot be made, or on any error.
         */
        @Override
        protected MediaFile doInBackground(String... path) {
            MediaFile mediaFile = null;
            // Set before any check, so onCancelled and the finally block can delete it.
            this.saveFile = getCopiedMoviesDir() + path[0];
            // Skip the download if the task was cancelled
            if (!isCancelled()) {
                try {
                    Log.i(TAG, "Trying to save dropbox file: " + path[0]
                        + " to: " + getCopiedMoviesDir() + path[0]);

                    // Make sure we are logged in to the Dropbox API before attempting.
                    // If not logged in, do nothing
                    if (mDBApi.getSession().isLinked()) {
                        checkAndCreateFileDirectory();
                        // The directory could not be made, so the task returns null and the error
                        // dialog follows.
                        if (!checkAndCreateFileDirectory()) return mediaFile;

                        // The same relative path as on Dropbox, under the copied movies directory.
                        outstream = new FileOutputStream(getCopiedMoviesDir() + path[0]);
                        DropboxAPI.DropboxFileInfo fileInfo = mDBApi.getFile(path[0], null, outstream, copyProgress);
                        mediaFile = new MediaFile(getCopiedMoviesDir() + path[0], 1);
                        outstream.close();

                        if (fileInfo != null) {
                            Log.i(TAG, "Saved " + fileInfo.getMetadata().bytes + " bytes");
                        }
                        return mediaFile;
                    }
                } catch (final DropboxServerException e) {
                } catch (final DropboxException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // A null result after the stream opened means a failed download; the partial
                    // file is deleted.
                    if (mediaFile == null && outstream != null) {
                        try {
                            outstream.close();
                        } catch (IOException e) {
                        }
                        new File(saveFile).delete();
                    }
                }
            }

            return mediaFile;
        }

        /**
         * Runs instead of onPostExecute after cancel; it closes the stream, deletes the partial
         * file and removes the notification.
         */
        @Override
        protected void onCancelled() {
            try {
                if (outstream != null) {
                    outstream.close();
                }
                // Make sure we delete the file if cancelled
                File file = new File(saveFile);
                // Only a plain file is deleted.
                if (file != null && file.isFile()) {
                    Log.e(TAG, "Deleted file because of canceled download: " + file.delete());
                }
                // Errors here are printed so cleanup does not crash.
                notificationManager.cancel(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Success stores the copy and files it under the chosen folder; failure shows an error.
         * The notification is removed either way.
         */
        @Override
        protected void onPostExecute(MediaFile mediaFile) {
            if (mediaFile != null) {
                this.adapter.open();
                mediaFile.setFolder(folder);
                // Inserted, then moved into the chosen folder.
                this.adapter.insert(mediaFile);
                this.adapter.moveToFolder(mediaFile, folder);
                this.adapter.close();
                refreshFromDB();
            } else {
                showBasicDialog(getResources().getString(R.string.error),
                        getResources().getString(R.string.error_copying_dropbox));
            }
            notificationManager.cancel(id);
        }
    }

    /**
     * Renames a Dropbox file to a new path; on success it updates the open details dialog and
     * relists Dropbox at once.
     */
    public class DropboxMover extends AsyncTask<String, Void, Boolean> {
        private static final String TAG = "DropboxMover";
        private String newPath = null;

        @Override
        protected Boolean doInBackground(String... path) {
            Boolean result = false;

            Log.i(TAG, "Trying to move dropbox file from: " + path[0] + " to " + path[1]);

            try {
                // Make sure we are logged in to the Dropbox API before attempting.
                // If not logged in, do nothing
                if (mDBApi.getSession().isLinked()) {
                    DropboxAPI.Entry entry = mDBApi.move(path[0], path[1]);
                    this.newPath = path[1];
                    // Success means the returned entry's path equals "/" + the new name, so
                    // "clip.mp4" must come back as "/clip.mp4".
                    return entry != null && entry.path.equals(new StringBuilder("/").append(path[1]).toString()) ?
                            Boolean.valueOf(true) : Boolean.valueOf(false);
                }
            }
            catch (final DropboxServerException e) { }
            catch (final DropboxException e) { }
            catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The details dialog shows the new path in both name fields.
            if (result) {
                if (fileDialog != null && fileDialog.isShowing()) {
                    TextView originalName = (TextView) fileDialog.findViewById(R.id.orig_name);
                    originalName.setText(this.newPath);
                    if (nameTxt != null) {
                        nameTxt.setText(this.newPath);
                    }
                }
                // The pending poll is dropped; the new listing schedules the next one.
                mDropboxHandler.removeCallbacks(dropBoxPoller);
                new DropboxListener().execute();
            } else {
                showBasicDialog(getResources().getString(R.string.error),
                        getResources().getString(R.string.error_renaming_dropbox));
            }
        }
    }

    /**
     * Deletes a Dropbox file by path and relists on success; an unlinked session or any error
     * shows the error dialog.
     */
    public class DropboxDeleter extends AsyncTask<String, Void, Boolean> {
        private static final String TAG = "DropboxDeleter";

        @Override
        protected Boolean doInBackground(String... path) {
            Boolean result = false;

            Log.i(TAG, "Trying to delete dropbox file: " + path[0]);

            try {
                // Make sure we are logged in to the Dropbox API before attempting.
                // If not logged in, do nothing
                if (mDBApi.getSession().isLinked()) {
                    // Success is assumed when delete returns without an exception.
                    mDBApi.delete(path[0]);
                    result = true;
                }
            }
            catch (final DropboxServerException e) { }
            catch (final DropboxException e) { }
            catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Same relisting as after a rename.
            if (result) {
                mDropboxHandler.removeCallbacks(dropBoxPoller);
                new DropboxListener().execute();
            } else {
                showBasicDialog(getResources().getString(R.string.error),
                        getResources().getString(R.string.error_deleting_dropbox));
            }
        }
    }

    /**
     * Lists the Dropbox root and wraps each entry, folders included, as a media file in the
     * Dropbox folder. Any Dropbox error gives an empty list, and onPostExecute then keeps the
     * previous entries.
     */
    public class DropboxListener extends AsyncTask<Void, Void, List<MediaFile>>
    {
        private static final String TAG = "DropboxListener";

        @Override
        protected List<MediaFile> doInBackground(Void... nothing)
        {
            List<MediaFile> files = new ArrayList<MediaFile>();
            try {
                try
                {
                    DropboxAPI.Entry dirent;
                    // The first request fetches the full listing; later ones pass the stored hash
                    if (dropBoxDirHash == null) {
                        // Up to 1000 entries of the root, with their contents.
                        dirent = mDBApi.metadata("/", 1000, null, true, null);
                        dropBoxDirHash = dirent.hash;
                    } else {
                        dirent = mDBApi.metadata("/", 1000, dropBoxDirHash, true, null);
                    }

                    // Only a directory listing with contents produces files.
                    if (dirent.isDir && dirent.contents != null) {
                        Folder dropboxFolder = getDataAdapter().getDropBoxFolder();
                        // Wrap each entry as a media file in the Dropbox folder
                        for (DropboxAPI.Entry e : dirent.contents) {
                            MediaFile mf = new MediaFile(e, dropboxFolder);
                            files.add(mf);
                        }
                    }
                }
                catch (final DropboxServerException e) { }
                catch (final DropboxException e) { }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return files;
        }

        /**
         * Replaces mDropboxFiles only when the listing is not empty, then schedules the next poll
         * either way, so listing and polling keep each other going.
         */
        @Override
        protected void onPostExecute(List<MediaFile> files)
        {
            // An empty result leaves the old entries in place.
            if (files.size() > 0) {
                Log.i(TAG, "Found new dropbox files: " + files);
                mDropboxFiles = files;
                refreshFromDB();
            } else {
                Log.e(TAG, "Found no new dropbox files");
            }
            // Keeps the chain going: the poller calls populateDropboxFiles, which starts another
            // listing.
            startDropboxPolling();
        }
    }

    /**
     * Turns UPnP registry events into adds and removes on the host list. Events come from the
     * library's threads, so each list change is posted to the UI thread.
     */
    class BrowseRegistryListener extends DefaultRegistryListener
    {

        /**
         * A device is listed as soon as discovery starts, before its details arrive.
         */
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry,
                RemoteDevice device)
        {
            deviceAdded(device);
        }

        /**
         * Failed discovery takes the early entry out again.
         */
        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry,
                final RemoteDevice device, final Exception ex)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Log.e("BrowserActivity", "Discovery failed of '"
                            + device.getDisplayString()
                            + "': "
                            + (ex != null ? ex.toString()
                                    : "Couldn't retrieve device/service descriptors"));
                }
            });
            // Removes the entry added when discovery started.
            deviceRemoved(device);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device)
        {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device)
        {
            deviceRemoved(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device)
        {
            deviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device)
        {
            deviceRemoved(device);
        }

        /**
         * Adds a device or replaces an equal entry at its old position, so repeated reports do not
         * duplicate or reorder the list. An open dialog swaps the empty text for the list.
         */
        public void deviceAdded(final Device device)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    UPNPDevice d = new UPNPDevice(device);
                    Log.d("BrowserActivity", "Found UPnP device: " + device);
                    // getPosition returns -1 when no equal entry is listed.
                    int position = networkHostAdapter.getPosition(d);
                    if (position >= 0)
                    {
                        // Device already in the list, re-set new value at same position
                        networkHostAdapter.remove(d);
                        networkHostAdapter.insert(d, position);
                    }
                    else
                    {
                        networkHostAdapter.add(d);
                    }
                    // The views belong to the dialog and exist only while it is open.
                    if (networkDialog != null && networkDialog.isShowing())
                    {
                        mNoNetworkServersTxt.setVisibility(View.GONE);
                        mNetworkList.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        /**
         * Removes the device's entry; an open dialog with no entries left shows the empty text.
         */
        public void deviceRemoved(final Device device)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    networkHostAdapter.remove(new UPNPDevice(device));
                    if (networkDialog != null && networkDialog.isShowing())
                    {
                        // Empty means no servers and no shares remain.
                        if (networkHostAdapter.getCount() == 0)
                        {
                            mNoNetworkServersTxt.setVisibility(View.VISIBLE);
                            mNetworkList.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the live view once a channel session exists, creating one first when needed; failures
     * show a toast.
     */
    private void showCXPNowView()
    {
        FlurryAgent.logEvent("Loaded CXP Now view");

        // A cached key opens the view directly.
        if (mSessionKey != null)
        {
            Intent startFilmOnVideoPlayer = new Intent(getApplicationContext(), FilmonWebViewActivity.class);
            // Request 13; on return, result 500 starts a rescan.
            startActivityForResult(startFilmOnVideoPlayer, 13);
        }
        else
        {
            showChannelsProgressDialog(getString(R.string.pls_wait));

            FilmonApiHelper.getInstance().initWithServer(new IFilmonApiListener() {

                @Override
                public void onReceiveChannelStream(String channelStreamUrl,
                    String channelTitle, String channelId) {
                }

                @Override
                public void onInitResponseRecvd(String sessionKey) {

                    mSessionKey = sessionKey;

                    if (mChannelProgressDialog != null)
                    {
                        mChannelProgressDialog.dismiss();
                    }

                    mChannelProgressDialog = null;

                    if (sessionKey == null)
                    {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run()
                            {
                                Toast.makeText(BrowserActivity.this, getString(R.string.channels_not_available), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    else
                    {
                        // The view opens only after init returns a key.
                        Intent startFilmOnVideoPlayer = new Intent(getApplicationContext(), FilmonWebViewActivity.class);
                        startActivityForResult(startFilmOnVideoPlayer, 13);
                    }
                }

                @Override
                public void onError()
                {
                    mSessionKey = null;

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            if (mChannelProgressDialog != null)
                            {
                                mChannelProgressDialog.dismiss();
                            }

                            mChannelProgressDialog = null;

                            Toast.makeText(BrowserActivity.this, getString(R.string.conn_lost), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Streams a Dropbox file when its extension is in the streaming list, otherwise opens its
     * details. A failed link request is printed and nothing plays.
     */
    private void streamDropboxFileIfPossible(MediaFile mf) {
        // The extension is upper-cased before the lookup, so dropbox_streaming_types must hold
        // upper-case entries with the dot; for example, "clip.mp4" is matched as ".MP4". A name
        // without an extension is not streamed.
        if (Utils.getExtension(mf.getFileName()) != null && Arrays.asList(getResources().getStringArray(R.array.dropbox_streaming_types)).contains(
                Utils.getExtension(mf.getFileName()).toUpperCase())) {
            Log.i("BrowserActivity", "Found a dropbox streaming type, requesting stream");
            // The path is read on the UI thread for the background call.
            final String entryPath = mf.getEntry().path;
            new AsyncTask<Void, Void, DropboxAPI.DropboxLink>() {
                @Override
                protected DropboxAPI.DropboxLink doInBackground(Void... nothing) {
                    try {
                        // false asks for a link without SSL.
                        return mDBApi.media(entryPath, false);
                    } catch (DropboxException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(DropboxAPI.DropboxLink link) {
                    // The link URL is played as a content URI, with resume off.
                    if (link != null) {
                        Log.i("BrowserActivity", "Creating link: " + link.url + ", expires: " + link.expires);
                        MediaFile dbStream = new MediaFile(Uri.parse(link.url));
                        BrowserActivity.this.playMedia(dbStream, false, link.url, null);
                    }
                }
            }.execute();
        } else {
            // Non-streamable files open their details, where they can be copied.
            Log.i("BrowserActivity", "Not a dropbox streaming type, showing dialog");
            selectedFile = mf;
            showFileDialog();
        }
    }

    /**
     * Writes the picture at picturePath as a PNG cover for the file and reports whether it was
     * written. Needs the screenshot directory and a picture path; the bitmap is recycled
     * afterwards.
     */
    private boolean saveScreenshot(MediaFile mediaFile, String picturePath) {
        boolean result = false;

        // Without the directory or a path nothing is written and false is returned.
        if (checkAndCreateScreenshotDirectory() && picturePath != null) {
            Log.e("BrowserActivity", "Generating screenshot for: " + mediaFile.getFullPath());
            // The name is the MD5 hash of the file's full path, so each file path maps to one
            // cover file.
            String screenshotfilename = Utils.generateMD5Hash(mediaFile.getFullPath()) + ".png";
            Log.e("BrowserActivity", "Saving screenshot to: " + getScreenShotDir() + screenshotfilename);
            // The result goes into the static field so the finally block can recycle it.
            screenShotBitmap = Utils.getBitmap(picturePath);
            if (screenShotBitmap != null) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(getScreenShotDir() + screenshotfilename);
                    // PNG is lossless, so the quality value has no effect on the output.
                    result = screenShotBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Recycled after writing; the bitmap is not needed once saved.
                    if (screenShotBitmap != null) {
                        screenShotBitmap.recycle();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the file's OpenSubtitles hash, computing and storing it only once. Files missing
     * from local storage, such as streams, get null, as do hashing errors.
     */
    private String updateFileHash(MediaFile mediaFile, CineXPlayerDataAdapter adapter) {
        String fileHash = null;
        // A stored hash is reused.
        if (!mediaFile.hasFilehash()) {
            File file = new File(mediaFile.getFullPath());
            // Only existing local files can be hashed.
            if (file != null && file.exists()) {
                try {
                    fileHash = OpenSubtitlesHasher.computeHash(file);
                    Log.i("BrowserActivity", "Found fileHash: " + fileHash);
                    mediaFile.setFilehash(fileHash);
                    adapter.update(mediaFile);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Stored hash returned without touching the file.
            fileHash = mediaFile.getFilehash();
        }

        return fileHash;
    }

    private void startDropboxPolling() {
        mDropboxHandler.removeCallbacks(dropBoxPoller);
        // Polling is scheduled on Wi-Fi, or on any network when the Wi-Fi-only preference is
        // off. prefPollFreq is in seconds, so 60 becomes 60000 ms.
        if (!prefDropboxWifiOnly || getNetworkState() == NETWORK_WIFI) {
            mDropboxHandler.postDelayed(dropBoxPoller, (prefPollFreq * 1000));
        }
    }

    /**
     * Removes the pending poll; a running listing may still schedule a new one when it ends.
     */
    private void stopDropboxPolling() {
        mDropboxHandler.removeCallbacks(dropBoxPoller);
    }

    /**
     * Deletes the given files from disk and removes the records of those deleted, then deletes the
     * selected folder whatever the count.
     */
    public class DeleteHandler extends
            AsyncTask<List<MediaFile>, Void, Integer> {
        private static final String TAG = "DeleteHandler";

        @Override
        protected Integer doInBackground(List<MediaFile>... fileList) {
            int result = 0;
            // Only the first list is used.
            if (fileList.length > 0 && fileList[0] != null) {
                for (MediaFile mf : fileList[0]) {
                    try {
                        File file = new File(mf.getFullPath());
                        boolean deleted = file.delete();
                        // Streamed files have nothing on disk, yet count and lose their record
                        // too.
                        if (deleted || mf.isStreaming()) {
                            result += 1;
                            // delete it locally too
                            getDataAdapter().delete(mf);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Folder deletion waits until the files are handled.
            deleteSelectedFolder();

            if (result < 1) {
                Log.e(TAG, "Something went wrong deleting the files");
            } else {
                Log.i(TAG, "Files Deleted");
            }
        }
    }

    /**
     * The helpers below lock on the activity, the same lock SMBHostCheck takes to add results.
     */
    synchronized int getRunningSmbThreads() {
        return runningSmbThreads;
    }

    synchronized void incrementRunningSmbThreads() {
        runningSmbThreads++;
    }

    synchronized void decrementRunningSmbThreads() {
        runningSmbThreads--;
    }

    /**
     * Only the scanner creates checks, and only while the stack is non-empty, so pop always finds
     * an address.
     */
    synchronized String getNextSmbHost() {
        return smbHostStack.pop();
    }


    /**
     * Scans the media directory for playable and subtitle files, syncs the database with them,
     * links subtitle files to movies of the same base name, then refreshes views, prunes missing
     * subtitles and starts the metadata lookup. Result -1 means nothing found and nothing deleted.
     */
    public class ScanHandler extends AsyncTask<Void, Void, Integer> {
        private final static String TAG = "ScanHandler";
        private final CineXPlayerDataAdapter adapter;
        private boolean pwReset = false;

        public ScanHandler() {
            super();
            adapter = new CineXPlayerDataAdapter(BrowserActivity.this);
        }

        /**
         * Runs off the UI thread; the view updates wait for onPostExecute.
         */
        @Override
        protected Integer doInBackground(Void... nothing) {
            int result = -1;
            adapter.open();

            // Replaced on each scan.
            mMediaFilesTemp = new ArrayList<MediaFile>();
            File directory = new File(mDirectoryPath);

            Collection<File> all = new ArrayList<File>();
            // Gathers every file under the media directory, subfolders included.
            addFilesRecursively(directory, all);
            for (File file : all) {
                if (!file.isDirectory()) {
                    MediaFile mediaFile = new MediaFile(file.getPath(),BrowserActivity.this);
                    // Reset files are deleted once found; the flag shows a toast later.
                    if (mediaFile.getFileName().equalsIgnoreCase("cxp_password_reset")) {
                        // remove password, if file is "cxp_password_reset"
                        pwReset = true;
                        adapter.unlockAllFolders();
                        file.delete();
                        prefPassword = null;
                        savePreferences();
                        FlurryAgent.logEvent("Password reset with file");
                    }
                    // Only playable files and subtitles go into the sync.
                    if (mediaFile != null && (mediaFile.isPlayableFromBrowser(BrowserActivity.this) || mediaFile.isSubtitle())) {
                        mMediaFilesTemp.add(mediaFile);
                    }
                }
            }

            // Returns the records that no longer match a file on disk.
            List<MediaFile> deletedList = adapter.syncDBtoFiles(mMediaFilesTemp);
            // Either finding files or losing some counts as a change.
            if (mMediaFilesTemp.size() > 0 || deletedList.size() > 0) {
                result = 1;

                // Lost files are also reported to the MeVu server.
                if (useMeVuServer() && deletedList != null && deletedList.size() > 0) {
                    new MeVuMovieDeleter().execute(deletedList.toArray(new MediaFile[deletedList.size()]));
                }

                // process subtitle matches
                for (MediaFile mf : mMediaFilesTemp) {
                    // Each subtitle is matched to one type 1 record by base name.
                    if (mf.isSubtitle()) {
                        // For example "Movie.srt" is looked up by "Movie".
                        MediaFile match = adapter.getLike(Utils.getFileNameWithoutExtension(mf.getFileName()), 1);
                        if (match != null) {
                            Log.d(TAG, "Found a match for subtitle file: " + mf.getFullPath());
                            // A movie that already has subtitles keeps them.
                            if (match.hasSubtitles()) {
                                // do nothing, we've already added subs
                            } else if (match.isPlayableCinex(BrowserActivity.this)) {
                                // Only a movie that the app's own player can play gets the
                                // subtitle attached.
                                match.setSubtitleFileString(mf.getFullPath());
                                adapter.update(match);
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Updates views when the scan found changes, opens the add-movies page when nothing is
         * found and the list is empty, and hides the status line in every case.
         */
        @Override
        protected void onPostExecute(Integer result) {
            Log.v(getClass().getName(), "Starting onPostExecute with result: " + result);
            // Confirms a password reset done by the reset file.
            if (pwReset) {
                Toast.makeText(getApplicationContext(), R.string.reset_password_success, Toast.LENGTH_LONG).show();
            }
            // A cancelled scan skips the updates but still closes the adapter below.
            if (result > 0 && !isCancelled()) {
                // at the end of the first run, so update the preference to reflect content was buffered
                prefFirstScanRun = true;

                // Read from this task's adapter, which is still open here.
                mMediaFiles = adapter.getMedia(1);

                for (MediaFile mf : mMediaFiles) {
                    // remove subtitle maps where the file no longer exists on the file system
                    if (mf.hasSubtitles()) {
                        LinkedHashMap<String, MediaFile> subtitles = mf.getSubtitlesMap();
                        // Removes through the iterator so the map can change during the loop.
                        for (Iterator<String> it = subtitles.keySet().iterator();it.hasNext();) {
                            String key = it.next();
                            if (!Utils.fileExists(key)) {
                                it.remove();
                            }
                        }
                        mf.setSubtitles(subtitles);
                        adapter.update(mf);
                    }
                }

                // Dropbox entries are added before sorting, as in refreshFromDB.
                mMediaFiles.addAll(mDropboxFiles);
                Collections.sort(mMediaFiles);
                // NOTE: pass in what we have and ask the basebrowser if the folder is locked
                mAdapter.setFoldersLocked(isLocked());
                populateVisibleFolders();

                // While locked, the list drops files in locked folders.
                if (prefHideLockedFolders)
                    mMediaFiles = getUnlockedFilesOnly();

                mAdapter.setMediaFiles(mMediaFiles);

                // need to give media search adapter the same treatment
                if (!searchEditTxt.hasFocus())
                    mediaSearchAdapter.setMediaFiles(getUnlockedFilesOnly());

                if (gridView)
                    refreshGridAdapters();

                // Reloads subtitles through this task's open adapter before closing it.
                populateSubs(adapter);

                logMoviesLoaded();

                adapter.close();

                // Metadata lookup runs over the refreshed list.
                new FindMovieMetaDataTask().execute(mMediaFiles.toArray());

                if (useMeVuServer()) {
                    new MeVuFileReporter().execute(mMediaFiles);
                }
            } else if (result < 0 && mMediaFiles.isEmpty()) {
                // Closed before opening the add-movies page.
                adapter.close();
                // Nothing to play yet: the how-to page tells the user how to add movies
                startActivityForResult(new Intent(BrowserActivity.this, AddMoviesActivity.class), REQUEST_ADD_MOVIES);
            } else {
                adapter.close();
            }

            // Hides the status line in every case.
            mLoadingProgress.setVisibility(View.INVISIBLE);
            mScanningTxt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Checks one address of the subnet scan for an open port 445 and records it when it answers.
     */
    public class SMBHostCheck extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "SMBHostCheck";
        String host;

        /**
         * Counted and given its address on the scanner's thread at creation, so the scanner's
         * count includes it before it runs.
         */
        public SMBHostCheck() {
            incrementRunningSmbThreads();
            host = getNextSmbHost();
        }

        /**
         * Any connect error means no SMB service at that address.
         */
        @Override
        protected Boolean doInBackground(Void... nothing) {
            if (host != null) {
                Log.d(TAG, "Scanning port 445 on: " + host);

                Socket socket = null;
                try {
                    socket = new Socket();
                    // Waits up to 60 seconds for the connection.
                    socket.connect(new InetSocketAddress(host, 445), 60 * 1000);
                    Log.i(TAG, "SMB port found on: " + host);
                    // Shares the lock with the synchronized helpers so parallel checks append
                    // safely.
                    synchronized (BrowserActivity.this) {
                        mSmbScanResults.add(host);
                    }
                } catch (UnknownHostException uhe) {
                } catch (IOException ioe) {
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            // Lets the scanner start another check or finish waiting.
            decrementRunningSmbThreads();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Probes every address of the device's /24 subnet for port 445 with up to 100 checks at a
     * time, then saves new hosts as shares and refreshes the host list.
     */
    public class SMBNetworkScanner extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "SMBNetworkScanner";

        @Override
        protected Boolean doInBackground(Void... nothing) {
            // Results and counters are reset for each scan.
            mSmbScanResults = new ArrayList<String>();
            String IPAddress = getIPAddress();
            String subnet = IPAddress.substring(0, IPAddress.lastIndexOf("."));
            smbHostStack = new Stack<String>();
            runningSmbThreads = 0;

            // Addresses .1 to .254.
            for (int i=1;i<255;i++) {
                smbHostStack.push(subnet+"."+i);
            }
            // New checks start only while fewer than 100 run; the loop keeps trying until the
            // count drops, or until cancelled.
            while (smbHostStack.size() > 0 && !isCancelled()) {
                if (!isCancelled()) {
                    try {
                        // Below 100 another check starts on the shared thread pool.
                        if (getRunningSmbThreads() < 100) {
                            new SMBHostCheck().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } catch (RejectedExecutionException ree) {
                        ree.printStackTrace();
                    }
                }
            }

            // Returns only after every started check has finished.
            while (getRunningSmbThreads() > 0) {
                if (isCancelled()) {
                    // wait
                }
            }

            // done, get the result from our hosts found list and return true if we have results
            if (mSmbScanResults.size() > 0)
                return true;

            return false;
        }

        /**
         * Saves hosts that are not already shares and reloads the host list; the button and bar
         * are restored either way.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(TAG, "SMBNetworkScanner returned with: " + mSmbScanResults);
            mNetworkScanBtn.setEnabled(true);
            mNetworkLoadingBar.setVisibility(View.GONE);
            if (result) {
                // Compared as paths, since new shares store the host address as their path.
                List<String> sharePaths = getDataAdapter().getSharePaths();
                for (String host : mSmbScanResults) {
                    if (sharePaths.contains(host)) {
                        Log.i(TAG, host + " is already a saved share");
                    } else {
                        // add to the share table
                        Share newShare = new Share();
                        newShare.setPath(host);
                        getDataAdapter().insert(newShare);
                    }
                }
                // Reloaded from storage so the list matches the saved shares.
                networkHostAdapter.clearShares();
                networkHostAdapter.addAll(getDataAdapter().getShares());
                mNoNetworkServersTxt.setVisibility(View.GONE);
                mNetworkList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lists one SMB directory off the UI thread, sorted through SortableSmbFile. On error it
     * returns null and keeps the message for the error dialog.
     */
    public class SMBLister extends AsyncTask<Void, Void, List<SortableSmbFile>> {
        private static final String TAG = "SMBLister";
        private SmbFile smbFile;
        private String errorMsg;

        public SMBLister(SmbFile smbFile) {
            this.smbFile = smbFile;
        }

        @Override
        protected List<SortableSmbFile> doInBackground(Void... nothing) {
            Log.i(TAG, "Executing SMB List with: " + smbFile);
            List<SortableSmbFile> sortedFiles = new ArrayList<SortableSmbFile>();
            try {
                // listFiles contacts the server, which is why this runs in the background.
                SmbFile[] files = smbFile.listFiles();
                for (int i=0;i<files.length;i++) {
                    sortedFiles.add(new SortableSmbFile(files[i]));
                }
                // Sorting uses SortableSmbFile's order.
                Collections.sort(sortedFiles);
                return sortedFiles;
            } catch (SmbException e) {
                e.printStackTrace();
                errorMsg = e.getMessage();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                errorMsg = e.getMessage();
            }

            // Null signals failure to onPostExecute.
            return null;
        }

        /**
         * Shows the listing, or treats an error or an empty directory as failure: the directory is
         * popped from history and the error dialog shows.
         */
        @Override
        protected void onPostExecute(List<SortableSmbFile> files) {
            mNetworkLoadingBar.setVisibility(View.INVISIBLE);
            // An empty directory takes the same path as an error.
            if (files != null && files.size() > 0) {
                networkBrowseAdapter.clear();
                networkBrowseAdapter.addAll(files);
                mNetworkList.setAdapter(networkBrowseAdapter);
                mNetworkDialogBtnLayer.setVisibility(View.GONE);
            } else {
                // remove the last url we tried from the history
                mSmbFileHistory.remove(mSmbFileHistory.size() - 1);
                // Popping the only entry returns the dialog to the host list.
                if (mSmbFileHistory.size() < 1) {
                    mBrowsingSMB = false;
                    mNetworkDialogTitleTxt.setText(R.string.network_servers);
                    mNetworkDialogBtnLayer.setVisibility(View.VISIBLE);
                }
                showNetworkBrowseErrorDialog(errorMsg);
            }
        }
    }

    /**
     * Looks up IMDB ids and covers for the given files by OpenSubtitles hash. One batched request
     * covers every file that lacks a cover or an id; each match then has its details fetched and
     * its cover saved. Result 1 means at least one hash matched.
     */
    public class FindMovieMetaDataTask extends AsyncTask<Object, Void, Integer> {
        private final static String TAG = "FindMovieMetaDataTask";
        private final CineXPlayerDataAdapter adapter= new CineXPlayerDataAdapter(BrowserActivity.this);

        /**
         * Hashes every file first, then sends one request for all of them; cancelMetaDataLookup
         * skips the remaining files in both loops.
         */
        @Override
        protected Integer doInBackground(Object... mediafiles) {
            int result = 0;

            // The status line and any open status dialog are updated on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoadingProgress.setVisibility(View.VISIBLE);
                    mScanningTxt.setVisibility(View.VISIBLE);
                    mScanningTxt.setText(R.string.finding);
                    if (mScanStatusDialog != null && mScanStatusDialog.isShowing()) {
                        TextView msgTxt = (TextView) mScanStatusDialog.findViewById(R.id.msg);
                        msgTxt.setText(R.string.imdb_status_msg);
                    }
                }
            });
            // Own adapter, closed at the end.
            adapter.open();

            // Logs in only when not already logged in.
            if (!OpenSubtitlesManager.getInstance().isAuthenticated()) {
                OpenSubtitlesManager.getInstance().logIn(getResources().getString(R.string.os_username),
                        getResources().getString(R.string.os_password),
                        "en",
                        getResources().getString(R.string.os_user_agent));
            }

            List<String> hashes = new ArrayList<String>();
            int i;
            // Every file is hashed even if it already has metadata.
            for(i = 0; i < mediafiles.length; i++) {
                if (cancelMetaDataLookup)
                    continue;

                MediaFile mf = (MediaFile) mediafiles[i];

                // alway update the file hash every time
                updateFileHash(mf, adapter);

                // Only files still missing a cover or an id are asked about.
                if (!mf.hasScreenshot(BrowserActivity.this) || !mf.hasImdbId()) {
                    if (mf.getFilehash() != null)
                        hashes.add(mf.getFilehash());
                }
            }

            // One request for all collected hashes; the result maps each hash to its movie data
            // under "data".
            Map<Object,Object> resultMap = OpenSubtitlesManager.getInstance().getIMDBInfo(hashes.toArray(new String[0]));
            // No "data" means no hits, and the result stays 0.
            if (resultMap.get("data") != null) {
                for(i = 0; i < mediafiles.length; i++) {
                    if (cancelMetaDataLookup)
                        continue;

                    MediaFile mf = (MediaFile) mediafiles[i];
                    String imdbId;
                    String cover;
                    if (resultMap.get("data") != null && resultMap.get("data") instanceof Map) {
                        // A file without a hash finds no entry here.
                        Object movieResult = ((Map) resultMap.get("data")).get(mf.getFilehash());
                        if (movieResult != null && movieResult instanceof Map) {
                            // The hit carries the movie's IMDB id.
                            imdbId = (String) ((Map) ((Map) resultMap.get("data")).get(mf.getFilehash())).get("MovieImdbID");
                            // Counts as found even if the id is null.
                            result = 1;
                            if (imdbId != null) {
                                Log.i(TAG, "Found IMDB ID: " + imdbId);
                                mf.setImdbId(imdbId);

                                // Details give the cover picture.
                                Map<Object,Object> imdbData = OpenSubtitlesManager.getInstance().getIMDBMovieDetails(imdbId);
                                if (imdbData.get("data") != null) {
                                    cover = (String)((Map) imdbData.get("data")).get("cover");
                                    Log.i(TAG, "Found cover: " + cover);
                                    // An existing screenshot is kept.
                                    if (!mf.hasScreenshot(BrowserActivity.this)) {
                                        if (saveScreenshot(mf, cover)) {
                                            Log.i(TAG, "Successfully saved screenshot to disc");
                                            // The cache entry is removed so the new cover is
                                            // shown.
                                            ImageLoader.removeFromCache(mf.getScreenshotPath(BrowserActivity.this));
                                        } else {
                                            Log.e(TAG, "Error saving screenshot");
                                        }
                                    }
                                }

                                // The id is stored even when the cover could not be saved.
                                adapter.update(mf);
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "No opensubtitles.org hit");
            }

            adapter.close();

            return result;
        }

        /**
         * Resets the status line and, when something was found, refreshes files, reports to MeVu
         * and updates the IMDB button of an open details dialog.
         */
        @Override
        protected void onPostExecute(Integer result) {
            mLoadingProgress.setVisibility(View.INVISIBLE);
            mScanningTxt.setVisibility(View.INVISIBLE);
            // NOTE: reset it cause we update it above!
            mScanningTxt.setText(R.string.scanning_in_progress);

            // A hit means records changed, so the views reload.
            if (result == 1) {
                // refresh and report to mevu only if the lookup found something
                refreshFromDB();

                if (useMeVuServer()) {
                    new MeVuFileReporter().execute(mMediaFiles);
                }

                // The open dialog reflects the new IMDB id.
                if (fileDialog != null && fileDialog.isShowing()) {
                    ImageView imdbBtn = (ImageView) fileDialog.findViewById(R.id.view_imdb);

                    if (selectedFile.hasImdbId()) {
                        imdbBtn.setVisibility(View.VISIBLE);
                    } else {
                        imdbBtn.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
