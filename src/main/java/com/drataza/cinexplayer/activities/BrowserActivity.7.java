package com.drataza.cinexplayer.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.flurry.android.FlurryAgent;
import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.adapter.MediaListAdapter;
import com.drataza.cinexplayer.adapter.MediaSearchAdapter;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.tv.api.FilmonApiHelper;
import com.drataza.cinexplayer.tv.api.IFilmonApiListener;
import com.drataza.cinexplayer.view.CustomScrollView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Main media browser screen. It switches between list, grid, browser and CXP-now views, and
 * handles server sharing, folder locks, Dropbox files and channel playback.
 */
public class BrowserActivity extends BaseBrowserActivity implements
		View.OnClickListener {

	private String mSessionKey = null;

	private ProgressDialog mChannelProgressDialog = null;

	public int DEVICE_TYPE = 0;
	private boolean showSplash = true;
	private boolean backFromPlayOrSettings = false;

	private ImageButton mServerShareBtn;
	private ListView mFileList;
	private CustomScrollView gridScrollView;

	private EditText searchEditTxt;
	private LinearLayout searchResultsLayout;

	private boolean logAnalytics = true;

	private List<MediaFile> mMediaFiles = new ArrayList<MediaFile>();
	private List<MediaFile> mDropboxFiles = new ArrayList<MediaFile>();
	private List<Folder> folders;

	private MediaListAdapter mAdapter;
	private MediaSearchAdapter mediaSearchAdapter;

	private ImageView listRadio, gridRadio, browserRadio, liveViewRadio;

	private boolean gridView = true;
	private boolean serverSharingOn = false;
	private boolean needsRefresh = true;

	private DropboxAPI<AndroidAuthSession> mDBApi;

	private LinearLayout focusHog;

	// we can check which view was last called before going into browser
	// view, and then restore from this view to the previous view when
	// the back is pressed.
	private ECurrentView mPreviousView = ECurrentView.EUnknown;
	private boolean mIsBrowserViewShown = false;

	private String mReferrerUrl = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (DEVICE_TYPE == 1) {
			// Each item id here must match a case in onOptionsItemSelected. The last argument to
			// add is the display order, not the id.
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
		if (DEVICE_TYPE != 3) {
			menu.add(Menu.NONE, 3, 3, R.string.scan_for_files);
			menu.add(Menu.NONE, 1, 7, R.string.settings);
			menu.add(Menu.NONE, 2, 8, R.string.give_review);
			menu.add(Menu.NONE, 4, 9, R.string.help);
		}
		if (!this.getResources().getBoolean(R.bool.cxp_now)) {
			menu.removeItem(9);
		}

		// Returning false for device type 3 means no options menu is shown there, which matches no
		// items being added for it.
		return DEVICE_TYPE != 3;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1: {
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.putExtra("folder_lock", isLocked());
			this.startActivityForResult(intent, 2);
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

		return true;
	}

	private void populateDropboxFiles() {
		// retrieve the files in the dropbox folder
		if (getDataAdapter().getDropBoxFolder() != null
				&& mDBApi.getSession().isLinked()) {
			new DropboxListener().execute();
		}
	}

	private void refreshFromDB() {

		Log.d("BrowserActivity", "Refreshing from DB");
		mMediaFiles = getDataAdapter().getMedia(1);
		populateVisibleFolders();

		if (prefHideLockedFolders)
			mMediaFiles = getUnlockedFilesOnly();

		// Dropbox files are appended after the lock filter, so the filter never removes them.
		mMediaFiles.addAll(mDropboxFiles);

		Collections.sort(mMediaFiles);
		// The search list always hides locked folders, even when prefHideLockedFolders leaves them
		// in the main list.
		mediaSearchAdapter.setMediaFiles(getUnlockedFilesOnly());

		// gridView decides which adapter gets the data, so callers must set it before calling
		// this.
		if (gridView) {
			refreshGridAdapters();
		} else {
			mAdapter.setFoldersLocked(isLocked());

			populateVisibleFolders();
			mAdapter.setMediaFiles(mMediaFiles);
		}

	}

	private List<MediaFile> getUnlockedFilesOnly() {
		// With folders unlocked, this returns the mMediaFiles list itself, not a copy. Callers
		// then share one list instance.
		List<MediaFile> files = mMediaFiles;
		if (isLocked()) {
			files = new ArrayList<MediaFile>();
			if (mMediaFiles != null) {

				for (MediaFile mf : mMediaFiles) {
					// Files with no folder are dropped along with locked ones.
					if (mf != null && mf.getFolder() != null
							&& !mf.getFolder().isLocked()) {
						files.add(mf);
					}
				}
			}
		}
		return files;
	}

	private void populateFoldersForMove() {
		// Each step reads the field set by the step before, so the order matters.
		// getNonDropboxFoldersOnly iterates folders without a null check, so folders must be
		// non-null by then.
		folders = getDataAdapter().getFolders();
		folders = getUnlockedFoldersOnly();
		folders = getNonDropboxFoldersOnly();
		Log.i("BrowserActivity", "Got folders: " + folders);
	}

	private List<Folder> getNonDropboxFoldersOnly() {
		List<Folder> folds = new ArrayList<Folder>();
		for (Folder folder : folders) {
			if (!folder.isDropbox())
				folds.add(folder);
		}
		return folds;
	}

	private void toggleServerSharing() {

		if (serverSharingOn) {
			// The share button may be null, so it is checked before use. The menu item can toggle
			// sharing as well.
			if (mServerShareBtn != null)
				mServerShareBtn.setImageResource(R.drawable.server_sharing_off);
			prefServerShare = false;
			serverSharingOn = false;
			stopHttpServer();
		} else {

			// Sharing is only turned on with Wi-Fi. Otherwise the error dialog shows, the server
			// is stopped and both flags stay off.
			if (isWifiConnected()) {
				if (mServerShareBtn != null)
					mServerShareBtn
							.setImageResource(R.drawable.server_sharing_on);
				prefServerShare = true;
				serverSharingOn = true;
				String ipAddress = startHttpServer(this);
				showServerShareDialog(ipAddress);
			} else {
				showServerShareDialog(null);
				stopHttpServer();

			}
		}
	}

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

	protected void showNewFolders() {

		populateVisibleFolders();
		refreshFromDB();

	}

	private void populateVisibleFolders() {
		folders = getDataAdapter().getFolders();
		if (prefHideLockedFolders)
			folders = getUnlockedFoldersOnly();
		Log.i("BrowserActivity", "Got visible folders: " + folders);
	}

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

	private void logMoviesLoaded() {

		// log the number of movies loaded, only once.
		if (logAnalytics) {
			String eventId = "Number of Movies Loaded";
			// For example, 12 files log "Number of Movies Loaded c) 11-15". An empty or null list
			// logs nothing.
			if (mMediaFiles != null && mMediaFiles.size() > 0) {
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
			// Cleared even when nothing was logged, so an empty first load is never reported
			// later.
			logAnalytics = false;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Marks the result as OK before the default back handling finishes the activity.
			setResult(RESULT_OK);

		}
		return super.onKeyDown(keyCode, event);
	}

	private void showSettingsMenu() {

		final Dialog dialog = new Dialog(this, R.style.settings_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This adds the flag to the activity's window, not the dialog's.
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
				// Positions follow the order items were added above, so reordering the list means
				// updating these cases.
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
			searchResultsLayout.setVisibility(View.GONE);
			searchEditTxt.setText(null);
			// Moving focus to focusHog takes it off the search field before the keyboard is
			// hidden.
			focusHog.requestFocus();
			disableTouchLayer();

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditTxt.getWindowToken(), 0);

		} else if (v.getId() == R.id.list_view_radio) {
			showListView();
		} else if (v.getId() == R.id.grid_view_radio) {
			drawGrids();
			showGridView();
		} else if (v.getId() == R.id.browser_view_radio) {
			showBrowserView();
		} else if (v.getId() == R.id.liveview_radio) {
			showCXPNowView();
		}

	}

	private void showListView() {

		FlurryAgent.logEvent("Loaded list view");
		mPreviousView = ECurrentView.EListView;

		// gridView must be false before refreshFromDB so the list adapter is the one filled.
		// Refreshing only on a switch from grid skips reloads when the list is already active.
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

	private void showGridView() {

		FlurryAgent.logEvent("Loaded grid view");
		mPreviousView = ECurrentView.EGridView;

		if (!gridView) {
			// Set before the refresh at the end so the grid adapters are the ones rebuilt.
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
		refreshFromDB();
	}

	@Override
	public void onBackPressed() {
		// While the browser view is up, back returns to the earlier view instead of leaving.
		// Device type 1 always returns to the list.
		if (!this.mIsBrowserViewShown) {
			super.onBackPressed();
		} else {
			this.mIsBrowserViewShown = false;
			if (DEVICE_TYPE == 1) {
				showListView();
			} else if (mPreviousView == ECurrentView.EListView) {
				showListView();
			} else {
				// mPreviousView is only ever set to list or grid. EUnknown, before either view is
				// chosen, falls back to the grid.
				showGridView();
			}
		}
	}

	/**
	 * mPreviousView is left alone here, so back restores whichever of list or grid was shown
	 * before.
	 */
	private void showBrowserView() {
		FlurryAgent.logEvent("Loaded browser view");

		// Cleared so a later refreshFromDB fills the list adapter rather than the grid.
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

	private void showChannelsProgressDialog(String message) {
		// Not cancelable, so only the API callbacks dismiss it. If creating or showing it throws,
		// the field may still hold a dialog that never appeared.
		try {
			mChannelProgressDialog = new ProgressDialog(BrowserActivity.this);
			mChannelProgressDialog.setCancelable(false);
			mChannelProgressDialog.setMessage(message);
			mChannelProgressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void playChannelStream(String channelUrl, String channelId) {
		try {
			// Kept for the player intent built after the stream URL arrives.
			this.mReferrerUrl = channelUrl;
			FlurryAgent.logEvent("playChannelStream called from Short-cut");
			// An existing session key is reused. Otherwise the server is initialised first, and
			// the fetch follows once a key arrives.
			if (this.mSessionKey != null) {
				fetchChannelDetailsAndPlayStream(channelId);
			} else {
				showChannelsProgressDialog(getString(R.string.pls_wait));
				FilmonApiHelper.getInstance().initWithServer(
						new IFilmonApiListener() {

							@Override
							public void onInitResponseRecvd(String sessionKey) {
								mSessionKey = sessionKey;
								if (mChannelProgressDialog != null) {
									mChannelProgressDialog.dismiss();
								}
								mChannelProgressDialog = null;
								// A null key means init failed. mSessionKey stays null, so the
								// next call retries init.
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
									// The fetch is posted with runOnUiThread because it shows a
									// dialog.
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
								// Clearing the key forces a fresh init on the next attempt.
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
						// A null stream URL means no stream. The user gets a toast and the player
						// is not started.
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

							// Both flags are reset before the player activity starts.
							showSplash = false;
							backFromPlayOrSettings = false;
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
	 * Tracks which view back should return to from the browser view. EUnknown is the starting
	 * value.
	 */
	private enum ECurrentView {
		EGridView, EListView, EBrowserView, ETVTabView, EUnknown;
	}

}
