package com.drataza.cinexplayer.activities;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.flurry.android.FlurryAgent;
import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.adapter.FolderAdapter;
import com.drataza.cinexplayer.adapter.MediaGridAdapter;
import com.drataza.cinexplayer.adapter.SubtitleAdapter;
import com.drataza.cinexplayer.chromecast.server.WebServerService;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.db.CineXPlayerDataAdapter;
import com.drataza.cinexplayer.subtitles.OpenSubtitlesManager;
import com.drataza.cinexplayer.view.ExpandableHeightGridView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.teleal.cling.android.AndroidUpnpService;

public class BrowserActivity extends BaseBrowserActivity implements View.OnClickListener {

	private ImageButton lockFoldersBtn;
	private List<Folder> folders;
	private SubtitleAdapter subAdapter;
	private ExpandableHeightGridView uncatGrid;
	private DropboxAPI<AndroidAuthSession> mDBApi;
	private ProgressBar mLoadingProgress;
	private TextView mScanningTxt;
	private ArrayList<MediaFile> mSubtitleFiles;
	private Folder selectedFolder;
	private AndroidUpnpService upnpService;
	private String mSessionKey = null;
	public int DEVICE_TYPE = 0;

	private MediaPlayer mMusicPlayer = null;
	private boolean showSplash = true;
	private boolean playMusic = true;
    private boolean backFromPlayOrSettings = false;
    private boolean toPlayer = false;

	private List<MediaFile> mMediaFiles = new ArrayList<MediaFile>();

    private final Map<Folder, MediaGridAdapter> gridAdapters = new HashMap<Folder, MediaGridAdapter>();
    private final Map<Folder, View> gridViews = new HashMap<Folder, View>();
    private final Map<Folder, List<MediaFile>> gridFiles = new HashMap<Folder, List<MediaFile>>();
    private TextView fileFolderTxt;

    public static WebServerService mWebServerService = null;

    private float mScale;

    private boolean gridView = true;

    private final ArrayList<DropboxCopier> dropboxCopierList = new ArrayList<DropboxCopier>();
    private BrowseRegistryListener registryListener = new BrowseRegistryListener();
    private boolean upnpServiceStarted = false;
    private boolean cancelMetaDataLookup = false;
    private boolean serverSharingOn = false;
    private boolean needsRefresh = true;

	private void showMoveToFolderDialog(final MediaFile dropboxFile) {
		
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		// prevent title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.move_to_folder_dialog);
		
		// This fills folders; the click handler indexes it by list position, so the adapter must
		// show folders in the same order.
		populateFoldersForMove();
		
		ListView folderList = (ListView)dialog.findViewById(R.id.folder_list);
		
		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				Folder moveFolder = (Folder) folders.get(position);
				// Picking the file's current folder changes nothing, but the file is still
				// deselected and both dialogs close.
				if (!moveFolder.equals(selectedFile.getFolder())) {
					if (dropboxFile != null && dropboxFile.isDropbox()) {
						// for Dropbox, we'll have to make a copy locally
						Log.d("BrowserActivity", "Copying to folder: " + moveFolder);
						DropboxCopier dropboxCopier = new DropboxCopier(selectedFile.getName());
						dropboxCopier.setFolder(moveFolder);
						dropboxCopier.execute(selectedFile.getEntry().path);
						// Kept so onDestroy can cancel copies still running.
						dropboxCopierList.add(dropboxCopier);
					}
                    else {
						Log.d("BrowserActivity", "Moving to folder: " + moveFolder);
						// Database first, then the in-memory file, then the label on the open file
						// dialog, then the lists.
						getDataAdapter().moveToFolder(selectedFile, moveFolder);
						selectedFile.setFolder(moveFolder);
						fileFolderTxt.setText(selectedFile.getFolderName(BrowserActivity.this));
						refreshFromDB();
					}
				}					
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

	protected void showDtsAudioDialog() {
		FlurryAgent.logEvent("Displayed DTS Audio dialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dts_audio)
				.setMessage(R.string.dts_audio_needed)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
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

	protected void drawSubsOnFileDialog() {
		// Does nothing unless the file dialog is on screen.
		if (fileDialog != null && fileDialog.isShowing()) {
			TextView subtitle1 = (TextView) fileDialog.findViewById(R.id.subtitle_file1);
			LinearLayout subtitle2Row = (LinearLayout) fileDialog.findViewById(R.id.subtitle2);
			TextView subtitle2 = (TextView) fileDialog.findViewById(R.id.subtitle_file2);
			drawSubsOnFileDialog(selectedFile, subtitle1, subtitle2, subtitle2Row);
		}
	}

	protected void drawSubsOnFileDialog(MediaFile file, TextView subtitle1, TextView subtitle2,
			LinearLayout subtitle2Row) {
		if (file.hasSubtitles()) {
			String[] subtitles = selectedFile.getSubtitles();
			// The second row is shown only with at least two subtitles. INVISIBLE, not GONE, keeps
			// its space in the layout.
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
	
	private void showSubtitlePickDialog() {
		subtitlePickDialog = new Dialog(this, R.style.dialogStyle);
		// prevent title
		subtitlePickDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		subtitlePickDialog.setContentView(R.layout.subtitle_browser_layout);
		final LinkedHashMap<String, MediaFile> selectedSubtitles = selectedFile.getSubtitlesMap();

		ListView subListView = (ListView) subtitlePickDialog.findViewById(R.id.movie_list);
		final Button okBtn = (Button) subtitlePickDialog.findViewById(R.id.ok_btn);
		final Button cancelBtn = (Button) subtitlePickDialog.findViewById(R.id.cancel_btn);
		final Button getMoreBtn = (Button) subtitlePickDialog.findViewById(R.id.get_subs_btn);
		final ProgressBar loadingBar = (ProgressBar) subtitlePickDialog.findViewById(R.id.loading);
		// The search button is only offered for files that have a file hash.
		if (!selectedFile.hasFilehash()) {
			getMoreBtn.setVisibility(View.GONE);
		}
		// One task per dialog. An AsyncTask can run only once, so the button is disabled on the
		// first click to block a second execute.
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

		subAdapter.setMediaFile(selectedFile);
		subAdapter.setListView(subListView);
		subAdapter.setSelected(selectedSubtitles);
		subListView.setAdapter(subAdapter);

		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Saves the map handed to the adapter above, with whatever selection it now holds.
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

		subtitlePickDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancel, back and touching outside all end up here, so a running search stops
				// however the dialog closes.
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
		Collections.sort(mSubtitleFiles);
		subAdapter.setSubtitles(mSubtitleFiles);
	}

    @Override
    protected void populateSubs() {
        populateSubs(getDataAdapter());
    }

    @Override
	protected void fetchAndDrawFiles(boolean performscans) {
		if (checkStorage()) {
			checkAndCreateDirectory();
			// The database contents are drawn first, so the lists show before the slower scan
			// finishes.
			refreshFromDB();
			if (performscans) {
				mLoadingProgress.setVisibility(View.VISIBLE);
				mScanningTxt.setVisibility(View.VISIBLE);
				new ScanHandler().execute();
			}
		} else {
			// Storage unavailable: show dialog 2 instead of touching the file system.
			showDialog(2);
		}
	}

	public class OpenSubtitlesLogoutTask extends AsyncTask<Void, Void, Boolean> {
		private static final String TAG = "OpenSubtitlesLogoutTask";

		@Override
		protected Boolean doInBackground(Void... nothing) {
			OpenSubtitlesManager opensubtitlesManager = OpenSubtitlesManager.getInstance();
			// The result is ignored; onPostExecute does nothing.
			return opensubtitlesManager.logOut();
		}

		@Override
		protected void onPostExecute(Boolean success) {
		}
	}

	public void refreshGridAdapters() {
        Log.i("BrowserActivity", "Refreshing Grid Adapters");
		if (gridAdapters != null && gridAdapters.size() > 0) {
            // Every folder with an adapter must also have an entry in gridViews; its header view
            // is read below.
            for (Folder folder : gridAdapters.keySet()) {
                // refresh the file list
                gridFiles.put(folder, getMediaByFolder(folder));
                // get the existing adapter for this folder
                MediaGridAdapter adapter = gridAdapters.get(folder);
                // get the file list
                List<MediaFile> folderFiles = gridFiles.get(folder);
                if (uncatGrid != null) {
                    if (uncatGrid.getHorizontalSpacing() > 0) {
                        adapter.setSpacing(uncatGrid.getHorizontalSpacing());
                    } else {
                        // Converts the 25 dp default to pixels, rounded to nearest; at mScale 1.5,
                        // 25 * 1.5 + 0.5 = 38.
                        adapter.setSpacing((int) (25 * mScale + 0.5f));
                    }
                } else {
                    adapter.setSpacing((int) (25 * mScale + 0.5f));
                }
                // Hide row if it is empty
                if (adapter.getView() != null) {
                    if (folderFiles.size() == 0) {
                        adapter.getView().setVisibility(View.GONE);
                    } else {
                        adapter.getView().setVisibility(View.VISIBLE);
                    }
                }
                adapter.setFoldersLocked(isLocked());
                // Folders with id -1 never get the link shown.
                if (folder.getId() != -1) {
                    adapter.showLink(prefPlaylistMode);
                }
                adapter.setMediaFiles(folderFiles);

                // grab the header view that we'll have to update
                View holder = gridViews.get(folder);

                // update the folder name label
                View title = holder.findViewById(0);
                if (title instanceof TextView) {
                    // use the latest folder info so locked folders don't show their names
                    Folder freshFolder = getFolder(folder);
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
	 * Matches by id rather than equals. Returns null when folders is null, empty, or has no folder
	 * with that id.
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


    @Override
    protected void onResume() {
        Log.d("BrowserActivity", "onResume");
        super.onResume();
        // Dropbox
        if (mDBApi.getSession().authenticationSuccessful()) {
            try {
                // Required to complete auth, sets the access token on the session
                mDBApi.getSession().finishAuthentication();

                AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
                storeDropboxKeys(tokens.key, tokens.secret);
                // make sure we delete all old files of the folder that becomes the Dropbox folder
                if (selectedFolder != null) {
	                // Delete the folder's old rows before flagging it as Dropbox, so only Dropbox
	                // entries remain in it afterwards.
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
        populateDropboxFiles();

        if (gridView) {
            drawGrids();
        }
	    // don't start the music if we've just invoked the player
        if (playMusic && prefBrowserMusic && !toPlayer) {
            // The player is created once and loops. Later resumes restart it only if onPause
            // paused it.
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
        if (!toPlayer) {
	        if (checkStorage()  && needsRefresh) {
	            refreshFromDB();
	            needsRefresh = true;
	        }
	    }

	    // The button is only for devices other than type 1; type 1 uses menu item 6 instead.
	    if (isPasswordSet() && DEVICE_TYPE != 1) {
	        lockFoldersBtn.setVisibility(Button.VISIBLE);
	    }

        if (getResources().getBoolean(R.bool.http_server_enabled) && prefServerShare) {
            startHttpServer(this);
        }

        // A metadata lookup cancelled earlier is restarted over all of mMediaFiles.
        if (cancelMetaDataLookup) {
            cancelMetaDataLookup = false;
            final FindMovieMetaDataTask task = new FindMovieMetaDataTask();
            task.execute(mMediaFiles.toArray());
        }

    }

    @Override
	protected void onPause() {
		Log.d("BrowserActivity", "onPause");
		super.onPause();
	    // backFromPlayOrSettings lasts for one pause only: the first pause after a return re-arms
	    // showSplash, so a later restart finishes this activity.
	    if (backFromPlayOrSettings) {
	    	showSplash = true;
	    	backFromPlayOrSettings = false;
	    }
		// Paused, not released, so onResume can continue the same player; it is released only in
		// onDestroy.
		if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
			mMusicPlayer.pause();
		}
		savePreferences();
        stopDropboxPolling();

        if (getResources().getBoolean(R.bool.http_server_enabled)) {
            stopHttpServer();
        }
	}
	
	@Override
	protected void onDestroy() {
		Log.d("BrowserActivity", "onDestroy");
		super.onDestroy();
        // log out of subtitle service
        new OpenSubtitlesLogoutTask().execute();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		if (mMusicPlayer != null) {
			mMusicPlayer.release();
			mMusicPlayer = null;
		}

        if (dropboxCopierList != null) {
            for (DropboxCopier copier : dropboxCopierList) {
                copier.cancel(true);
            }
        }

        if (getResources().getBoolean(R.bool.upnp_enabled)) {
            if (upnpService != null) {
                upnpService.getRegistry().removeListener(registryListener);
            }
            // This will stop the UPnP service if nobody else is bound to it
            if (upnpServiceStarted) {
                getApplicationContext().unbindService(serviceConnection);
            }
        }

        if (mSMBFileServer != null) {
            mSMBFileServer.stop();
        }

        if (mShorcutDataReceiver != null)
            unregisterReceiver(mShorcutDataReceiver);
        mShorcutDataReceiver = null;

        mSessionKey = null;

        if (mWebServerService != null) {
            mWebServerService.stopServer();
        }
        // The field is static, so it is cleared here as well as stopped.
        mWebServerService = null;
        if (mWebServiceConnection != null) {
            unbindService(mWebServiceConnection);
        }
        mWebServiceConnection = null;
	}

	@Override
	protected void onRestart() {
		Log.d("BrowserActivity", "onRestart");
		super.onRestart();
	    // Finishing here while showSplash is still set keeps a second copy of the music from
	    // starting after a return through the home screen. Returns from child activities clear
	    // showSplash in onActivityResult, and the next pause sets it again only if
	    // backFromPlayOrSettings was set.
	    if (showSplash) {
	    	// prevent the music from starting a 2nd time if we click on the home menu
	    	finish();
	    	playMusic = false;
	    }
	    else {
	    	playMusic = true;
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BrowserActivity", "RequestCode: "+requestCode+" ResultCode: "+resultCode);
		
		// Result 100 from any child closes this activity too and passes 100 on to its own caller,
		// so a whole chain of activities can close at once.
		if (resultCode == 100) {
			// close everything
			setResult(100);
			finish();
			return;
		}

	    switch(requestCode) {
	      case 1:    	  
   		  	  // Clear toPlayer on every return here; while it is true, onResume neither starts the
   		  	  // music nor refreshes from the database.
   		  	  toPlayer = false;
	    	  needsRefresh = true;

              if (mSMBFileServer != null) {
                  mSMBFileServer.stop();
              }
              if (resultCode == 200) {
	    		  // Result 200 reopens the player with the path and name it handed back, under the
	    		  // same request code 1. toPlayer is set after the call, so the coming onResume
	    		  // skips music and refresh.
	    		  Intent intent = new Intent(this, CinexPlayerActivity.class);

	    		  intent.putExtra("file_path", data.getStringExtra("file_path"));
	    		  intent.putExtra("file_name", data.getStringExtra("file_name"));
				  intent.putExtra("locked", isLocked());
				  intent.putExtra("player_type", 2);
				  startActivityForResult(intent, 1);
	    		  toPlayer = true;
			  }
	    	  else if (resultCode == 300) {
	    		  MediaFile mf = new MediaFile();
	    		  mf.setFileName(data.getExtras().getString("file_name"));
	    		  mf.setFilePath(data.getExtras().getString("file_path"));
	    		  String uri = data.getExtras().getString("uri");
	    		  playMedia(mf, false, uri, null);
	    	  }
	    	  else if (resultCode == 400) {
	    		  Log.e("BrowserActivity", "Root detected! Need to show popup");
	    		  showBasicDialog(getResources().getString(R.string.error),
                          getResources().getString(R.string.no_root_msg));
	    	  }
			  else if (resultCode == Activity.RESULT_OK) {
                  // Refresh DB
                  getDataAdapter().open();
                  populateSubs();
			  }
			  else {
				  // Any result code not handled above closes the browser.
				  finish();
			  }
	    	  backFromPlayOrSettings = true;
	    	  showSplash = false;
	          break;
	          
	      case 2:
	    	  loadPreferences();
              setupNetworkBrowse();
	    	  backFromPlayOrSettings = true;
	    	  showSplash = false;
              // new scan for existence
	    	  if (resultCode == 500) {
	    		  fetchAndDrawFiles(true);
	    	  }
	    	  break;      
	    	  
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

	      case 9:
	    	  loadPreferences();
	    	  // Unlike the other cases, this return leaves backFromPlayOrSettings false, so the
	    	  // next pause does not re-arm the splash.
	    	  backFromPlayOrSettings = false;
	    	  showSplash = false;
	    	  break;
	    	  
	      case 10:
	    	  showSplash = false;
	    	  break;	    	  
	      case 13:
	    	  backFromPlayOrSettings = true;
	    	  showSplash = false;
	    	  if (resultCode == 500) {
	    		  fetchAndDrawFiles(true);
	    	  }
	    	  break;	    	  
	    }
	  }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (DEVICE_TYPE == 1) {
            // When DEVICE_TYPE is 1 the menu must contain item 6; it is used without a null check.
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

            MenuItem networkServers = menu.findItem(8);
            if (networkServers != null) {
                // Network servers are only offered when UPnP scanning or SMB is enabled.
                if (!prefScanUpnp && !getResources().getBoolean(R.bool.smb_enabled)) {
                    networkServers.setVisible(false);
                } else {
                    networkServers.setVisible(true);
                }
            }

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

}
