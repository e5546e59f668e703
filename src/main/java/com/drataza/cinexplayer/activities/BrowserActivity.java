package com.drataza.cinexplayer.activities;

import android.app.Activity;
import android.app.Dialog;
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
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.adapter.FolderAdapter;
import com.drataza.cinexplayer.adapter.MediaGridAdapter;
import com.drataza.cinexplayer.adapter.MediaListAdapter;
import com.drataza.cinexplayer.adapter.MediaSearchAdapter;
import com.drataza.cinexplayer.adapter.NetworkItemAdapter;
import com.drataza.cinexplayer.adapter.SubtitleAdapter;
import com.drataza.cinexplayer.chromecast.server.WebServerService;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.view.CustomScrollView;
import com.drataza.cinexplayer.view.ExpandableHeightGridView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import jcifs.smb.SmbFile;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;

public class BrowserActivity extends BaseBrowserActivity implements
		View.OnClickListener {

	private enum ECurrentView {
		EGridView,
		EListView,
		EBrowserView,
		ETVTabView,
		EUnknown
	}

	private static final String TAG = "BrowserActivity";
	protected int notificationId;
	public static final int TYPE_PHONE = 1;
	public static final int TYPE_LARGE = 2;
	public static final int TYPE_TABLET = 3;
	public static final String IMDB_URL = "http://www.imdb.com/title/tt";

	public static final String ACTION_RECEIVE_SHORTCUTDATA = "ACTION_RECEIVE_SHORTCUTDATA";
	public static final String EXTRA_SHOW_DTS_DIALOG = "show_dts_dialog";
	public static final String SHORTCUT_CHANNEL_ID = "SHORTCUT_CHANNEL_ID";
	public static final String SHORTCUT_TITLE = "SHORTCUT_TITLE";
	public static final String SHORTCUT_URL = "SHORTCUT_URL";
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
	private boolean mBrowsingSMB;
	private int mCurrentUpnpPage;
	private DropboxAPI<AndroidAuthSession> mDBApi;
	private Handler mDropboxHandler;
	private LinearLayout mNetworkDialogBtnLayer;
	private TextView mNetworkDialogTitleTxt;
	private ListView mNetworkList;
	private ProgressBar mNetworkLoadingBar;
	private Button mNetworkScanBtn;
	private TextView mNoNetworkServersTxt;
	private int mPreviousUpnpTotal;
	private SMBNetworkScanner mSMBNetworkScanner;
	private float mScale;
	private Dialog mScanStatusDialog;
	private ArrayList<SmbFile> mSmbFileHistory;
	private ArrayList<String> mSmbScanResults;
	private ArrayList<MediaFile> mSubtitleFiles;
	private ArrayList<String> mUpnpContainerIdHistory;
	private Service mUpnpService;
	private TextView nameTxt;
	private NetworkItemAdapter networkBrowseAdapter;
	private Dialog networkDialog;
	private NetworkItemAdapter networkHostAdapter;
	private Button renameBtn;
	private int runningSmbThreads;
	private LinearLayout searchResultsLayout;
	private Folder selectedFolder;
	private Stack<String> smbHostStack;
	private SubtitleAdapter subAdapter;
	private LinearLayout touchLayout;
	private ExpandableHeightGridView uncatGrid;
	private ImageButton upBtn;
	private AndroidUpnpService upnpService;

	public static WebServerService mWebServerService = null;
	private static Bitmap screenShotBitmap = null;

	protected static final int MENU_SETTINGS = 1;
	protected static final int MENU_REVIEW = 2;
	protected static final int MENU_SCAN = 3;
	protected static final int MENU_HELP = 4;
	protected static final int MENU_EDIT = 5;
	protected static final int MENU_LOCK = 6;
	protected static final int MENU_SERVER_SHARE = 7;
	protected static final int MENU_NETWORK_SERVERS = 8;
	protected static final int MENU_CXP_NOW = 9;

	private String mSessionKey = null;
	private ProgressDialog mChannelProgressDialog = null;

	public int DEVICE_TYPE = 0;
	private MediaPlayer mMusicPlayer = null;
	private boolean showSplash = true;

	private boolean playMusic = true;
	private boolean backFromPlayOrSettings = false;
	private boolean toPlayer = false;
	private boolean logAnalytics = true;

	private List<MediaFile> mMediaFiles = new ArrayList<MediaFile>();
	private List<MediaFile> mMediaFilesTemp = new ArrayList<MediaFile>();
	private List<MediaFile> mDropboxFiles = new ArrayList<MediaFile>();

	private boolean locked = true;
	private final Map<Folder, MediaGridAdapter> gridAdapters = new HashMap<Folder, MediaGridAdapter>();
	private final Map<Folder, View> gridViews = new HashMap<Folder, View>();
	private final Map<Folder, List<MediaFile>> gridFiles = new HashMap<Folder, List<MediaFile>>();

	private boolean gridView = true;

	private final ArrayList<DropboxCopier> dropboxCopierList = new ArrayList<DropboxCopier>();
	private BrowseRegistryListener registryListener = new BrowseRegistryListener();
	private boolean upnpServiceStarted = false;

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
			upnpService.getControlPoint().search();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			upnpService = null;
		}
	};

	private boolean cancelMetaDataLookup = false;
	private boolean serverSharingOn = false;

	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("get-art")) {
				Log.d(TAG, "Got refresh art request");
				new FindMovieMetaDataTask().execute(mMediaFiles.toArray());
			} else if (intent.getAction().equals("get-art-single")) {
				Log.d(TAG, "Got refresh art single request");
				String fullPath = intent.getExtras().getString("art_file");
				MediaFile mf = new MediaFile(fullPath, 1);
				new FindMovieMetaDataTask().execute(mf);
			} else if (intent.getAction().equals("rescan-browser")) {
				fetchAndDrawFiles(true);
			} else {
				refreshFromDB();
				Log.d(TAG, "Got refresh request");
			}
		}
	};

	private boolean needsRefresh = true;
	private boolean mIsBrowserViewShown = false;
	private ECurrentView mPreviousView = ECurrentView.EUnknown;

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
						MediaFile mediaFile = new MediaFile("http://filmon/" + id, 1);
						mediaFile.setFilmon(true);
						mediaFile.setFileName(title);
						mediaFile.setMeVuId(id);
						mediaFile.setAlias(title);
						mediaFile.setFilePath(url);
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
			mDropboxHandler.removeCallbacks(dropBoxPoller);
			mDropboxHandler.postDelayed(dropBoxPoller, prefPollFreq * 1000);
		}
	};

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		checkGooglePlaySevices(this);

		setContentView(R.layout.browser_layout);
		Context context = BrowserActivity.this.getApplicationContext();

		Intent serviceIntent = new Intent(context, WebServerService.class);
		context.startService(serviceIntent);

		bindService(serviceIntent, mWebServiceConnection,
				BIND_AUTO_CREATE);

		mScale = getResources().getDisplayMetrics().density;

		new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		AndroidAuthSession session = buildDropboxSession();
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		mDropboxHandler = new Handler();

		subAdapter = new SubtitleAdapter(this);
		if (android.os.Build.VERSION.SDK_INT < getResources().getInteger(
				R.integer.min_sensor_api_level)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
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
		
		mAdapter = new MediaListAdapter(this);
		mAdapter.setMediaFiles(mMediaFiles);

		populateVisibleFolders();
		mFileList.setAdapter(mAdapter);
		mFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long itemId) {
				MediaFile mf = mMediaFiles.get(pos);
				Log.d(TAG, "Clicked on file id: " + itemId + " at position:"
						+ pos + " File: " + mf);
				if (isLocked() && mf.getFolder().isLocked()) {
					showEnterPasswordDialog(-1);
				} else {
					String channelId = mf.getMeVuId();
					if (channelId != null) {
						playChannelStream(mf.getFilePath(), channelId);
					} else if (mf.isDropbox()) {
						streamDropboxFileIfPossible(mf);
					} else {

						playMedia(mf);
					}
				}
			};
		});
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
				return false;
			}
		});

		mediaSearchAdapter = new MediaSearchAdapter(this);
		mediaSearchAdapter.setMediaFiles(getUnlockedFilesOnly());
		searchResultsList.setAdapter(mediaSearchAdapter);
		searchResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long itemId) {
				MediaFile mf = getFileById(itemId);
				Log.d(TAG, "Clicked on file: " + mf);
				playMedia(mf);
			};
		});

		searchEditTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					searchResultsLayout.setVisibility(View.VISIBLE);
					enableTouchLayer();
				}
			}
		});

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
		lockFoldersBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLocked()) {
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

		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("refresh-browser"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("rescan-browser"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("get-art"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("get-art-single"));
		fetchAndDrawFiles(!prefFirstScanRun || prefScanAlways);
		Configuration config = getResources().getConfiguration();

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

		if (getResources().getBoolean(R.bool.cxp_now) && DEVICE_TYPE != TYPE_PHONE) {
			if (android.os.Build.VERSION.SDK_INT < 14) {
				liveViewRadio.setVisibility(View.GONE);
			} else {
				liveViewRadio.setVisibility(View.VISIBLE);
			}
		}
		if (prefFirstScanRun) {
			FindMovieMetaDataTask task = new FindMovieMetaDataTask();
			task.execute(mMediaFiles.toArray());
		}

		showReviewNagIfNecessary();
		setupServerSharing();
		setupNetworkBrowse();
		registerReceiver(mShorcutDataReceiver, new IntentFilter(
				ACTION_RECEIVE_SHORTCUTDATA));
	}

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
}
