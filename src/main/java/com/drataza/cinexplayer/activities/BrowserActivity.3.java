package com.drataza.cinexplayer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.adapter.MediaGridAdapter;
import com.drataza.cinexplayer.adapter.NetworkItemAdapter;
import com.drataza.cinexplayer.adapter.SimpleDropdownAdapter;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.smb.Share;
import com.drataza.cinexplayer.view.CustomScrollView;
import com.drataza.cinexplayer.view.ExpandableHeightGridView;
import com.drataza.cinexplayer.view.HorizontalListView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrowserActivity extends BaseBrowserActivity implements View.OnClickListener {

	// 2 selects the smaller folder and grid dimensions
	public int DEVICE_TYPE = 0;

	private ListView mFileList;
	private List<MediaFile> mMediaFiles = new ArrayList<MediaFile>();
	private List<Folder> folders;

	private ImageButton mServerShareBtn;
	private ProgressBar mLoadingProgress;
	private TextView mScanningTxt;
	private Dialog mScanStatusDialog;

	private float mScale;

	private LinearLayout touchLayout; // layout that covers the folder grids
										// while the touch layer is enabled
	private CustomScrollView gridScrollView;

	private NetworkItemAdapter networkHostAdapter;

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
				// An empty path leaves the dialog open and stores nothing; the other fields may be
				// empty.
				if (!pathEdit.getText().toString().equals("")) {
					Share share = new Share();
					share.setDomain(domainEdit.getText().toString());
					share.setPath(pathEdit.getText().toString());
					share.setUsername(usernameEdit.getText().toString());
					share.setPassword(passwordEdit.getText().toString());
					getDataAdapter().insert(share);
					// The list is refilled from storage after the insert, so the adapter shows
					// exactly what was stored.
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
		dialog.show();
	}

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

		addBtn.setText(R.string.edit);

		pathEdit.setText(share.getPath());
		domainEdit.setText(share.getDomain());
		usernameEdit.setText(share.getUsername());
		passwordEdit.setText(share.getPassword());

		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The passed share itself is changed before the update, so any other holder of
				// this object sees the new values.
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

	private void setupServerSharing() {
		if (getResources().getBoolean(R.bool.http_server_enabled)) {
			if (mServerShareBtn != null) {
				mServerShareBtn.setVisibility(View.VISIBLE);
			}
			// Sharing is only switched on here, when the preference is set and Wi-Fi is connected;
			// nothing here switches it off.
			if (prefServerShare && isWifiConnected()) {
				if (mServerShareBtn != null) {
					mServerShareBtn.setImageResource(R.drawable.server_sharing_on);
				}
				serverSharingOn = true;
			}
		}
	}

	/**
	 * Posted to the UI thread so it can be called from a background upload thread.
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
			// The count must reach the configured threshold, and the dialog appears only while the
			// nag has not been marked as shown.
			if (!prefReviewNagShown && prefPlayCount >= getResources().getInteger(R.integer.show_review_nag_after_count)) {
				Log.d("BrowserActivity", "Showing review popup");
				showSendReviewDialog();
			}
		}
	}

	// Dialogs
	private void showSendReviewDialog() {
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
				// Either button marks the nag as shown and saves it, so showReviewNagIfNecessary
				// never opens it again.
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
				startActivityForResult(i, 9);
			}
		});

		dialog.setCanceledOnTouchOutside(false);
		// This overrides the earlier setCancelable(true), so the dialog can only be closed with
		// one of its two buttons.
		dialog.setCancelable(false);
		dialog.show();
	}

	public void playMedia(MediaFile mf) {
		// Defaults to resuming, with no content URI and no bundle.
		playMedia(mf, true, null, null);
	}

	/**
	 * A null file does nothing. Files with a channel id are streamed directly; all others go
	 * through AC3 detection first.
	 */
	public void playMedia(MediaFile mf, boolean resume, String contentUri, Bundle bundle) {
		if (mf != null) {
			String channelId = mf.getMeVuId();
			if (channelId != null) {
				playChannelStream(mf.getFilePath(), channelId);
			} else {
				// Only the non-channel path cancels a running metadata lookup; channel playback
				// leaves it running.
				cancelMetaDataLookup = true; // Cancel any running metadata
												// lookup
				BaseActivity.AC3Detector ac3Detector = new BaseActivity.AC3Detector(mf, resume, isLocked());
				// Streaming files always use their full path as content URI and never resume. A
				// non-null contentUri argument is applied later, so it overrides that path.
				if (mf.isStreaming()) {
					ac3Detector.setContentUri(Uri.parse(mf.getFullPath()));
					ac3Detector.setResume(false);
				}
				if (bundle != null) {
					ac3Detector.setBundle(bundle);
				}
				if (contentUri != null) {
					ac3Detector.setContentUri(Uri.parse(contentUri));
				}
				ac3Detector.execute();
			}
		}
	}

	/**
	 * Files with no folder are never returned, whatever the folder asked for.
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
	 * Case-insensitive substring match against unlocked files only. An empty query matches every
	 * unlocked file, and a null unlocked list gives an empty result.
	 */
	private List<MediaFile> filterFilesByName(CharSequence cs) {
		List<MediaFile> files = new ArrayList<MediaFile>();
		char ch;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cs.length(); i++) {
			ch = cs.charAt(i);
			sb.append(Character.toUpperCase(ch));
		}
		CharSequence upperCaseSequence = new String(sb.toString());

		if (getUnlockedFilesOnly() != null) {
			for (MediaFile mf : getUnlockedFilesOnly()) {
				if (mf.getName().toUpperCase().contains(upperCaseSequence))
					files.add(mf);
			}
		}
		return files;
	}

	private ExpandableHeightGridView uncatGrid;
	private LinearLayout gridViewHolderLayout;
	private final Map<Folder, MediaGridAdapter> gridAdapters = new HashMap<Folder, MediaGridAdapter>();
	private final Map<Folder, View> gridViews = new HashMap<Folder, View>();
	private final Map<Folder, List<MediaFile>> gridFiles = new HashMap<Folder, List<MediaFile>>();

	private boolean cancelMetaDataLookup = false;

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
	 * While the touch layer is shown, the file list and grid scroll view stop taking clicks.
	 * disableTouchLayer reverses each step.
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

	private void setFolderTitleStyle(TextView view) {
		view.setTextSize(18);
		view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		view.setTextColor(getResources().getColor(R.color.primarycolor));
		view.setPadding(5, 0, 0, 0);
	}

	private boolean serverSharingOn = false;

	/**
	 * Rebuilds every folder section from scratch. The old views are removed and the three maps
	 * cleared before new entries go in, so no map entry outlives its view.
	 */
	private void drawGrids() {
		gridViewHolderLayout.removeAllViews();
		populateVisibleFolders();
		gridAdapters.clear();
		gridViews.clear();
		gridFiles.clear();

		// Each pixel size is dp times mScale plus 0.5, truncated, which rounds to the nearest
		// pixel; with mScale 1.5, 27 dp gives 40.5 + 0.5 = 41 px and 10 dp gives 15.5, truncated
		// to 15 px.
		final int PAD10 = (int) (10 * mScale + 0.5f);
		final int PAD5 = (int) (5 * mScale + 0.5f);
		final int PAD20 = (int) (20 * mScale + 0.5f);
		final int MARGIN25 = (int) (25 * mScale + 0.5f);
		final int FOLDER_ICON_HEIGHT = (int) (27 * mScale + 0.5f);
		final int HEADER_HEIGHT_MDPI = (int) (230 * mScale + 0.5f);
		final int grid_item_mdpi_res = 240;
		final int HEADER_HEIGHT_HDPI = (int) (260 * mScale + 0.5f);
		final int grid_item_hdpi_res = 270;
		final int FOLDER_GRID_HEIGHT = (int) (300 * mScale + 0.5f);
		final int FOLDER_GRID_HEIGHT_NORMAL = (int) (330 * mScale + 0.5f);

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
			gridFiles.put(folder, getMediaByFolder(folder));

			// -1 is the uncatalogued folder, shown as an expanding grid
			if (folder.getId() == -1) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(PAD10, PAD10, PAD10, PAD10);
				folderHolder.setLayoutParams(lp);

				if (DEVICE_TYPE == 2) {
					folderHolder.setMinimumHeight(HEADER_HEIGHT_MDPI);
				} else {
					folderHolder.setMinimumHeight(HEADER_HEIGHT_HDPI);
				}

				final
				TextView title = new TextView(this);
				setFolderTitleStyle(title);

				if (isLocked() && folder.isLocked()) {
					// A locked uncatalogued folder shows no title at all, while other locked
					// folders show the locked-folder label.
					title.setText(null);
				} else {
					title.setText(R.string.uncatalogued);
				}

				// Every folder holder reuses ids 0 and 1 for its title and grid, so a lookup by
				// these ids is only unambiguous within one holder.
				title.setId(0);
				titleRow.addView(title);
				folderHolder.addView(titleRow);

				uncatGrid = new ExpandableHeightGridView(this);
				uncatGrid.setActivity(this);
				uncatGrid.setId(1);
				uncatGrid.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				uncatGrid.setScrollContainer(false);
				uncatGrid.setNumColumns(GridView.AUTO_FIT);
				uncatGrid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
				uncatGrid.setSelector(android.R.color.transparent);

				if (DEVICE_TYPE == 2) {
					// With mScale 2, 240 dp gives 480.5, truncated to 480 px per column.
					uncatGrid.setColumnWidth((int) (grid_item_mdpi_res * mScale + 0.5f));
				} else {
					uncatGrid.setColumnWidth((int) (grid_item_hdpi_res * mScale + 0.5f));
				}

				uncatGrid.setExpanded(true);

				// An empty uncatalogued folder is hidden, not skipped, so it still gets an entry
				// in gridAdapters, gridViews and gridFiles.
				if (gridFiles.get(folder).size() == 0) {
					folderHolder.setVisibility(View.GONE);
				}

				adapter.setMediaFiles(gridFiles.get(folder));
				adapter.setView(folderHolder);
				uncatGrid.setAdapter(adapter);

				uncatGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						Log.d("BrowserActivity", "Clicked on file id: " + id + " at position:" + pos);
						// pos indexes the list stored for this folder in gridFiles, the same list
						// handed to the adapter. Both are replaced together on each drawGrids
						// call, so they stay in step.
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
						return false;
					}
				});
				// Swallow move events so the grid itself does not scroll
				uncatGrid.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						// Other actions return false so that taps still reach the item click
						// listeners.
						if (event.getAction() == MotionEvent.ACTION_MOVE) {
							return true;
						}
						return false;
					}
				});

				folderHolder.addView(uncatGrid);
			} else {

				// Named folders get a fixed height in a horizontal list, while the uncatalogued
				// folder wraps its content above a minimum height.
				int folderHeight = FOLDER_GRID_HEIGHT_NORMAL;

				if (DEVICE_TYPE == 2)
					folderHeight = FOLDER_GRID_HEIGHT;

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, folderHeight);

				lp.setMargins(PAD10, PAD10, PAD10, PAD10);
				folderHolder.setLayoutParams(lp);

				final TextView title = new TextView(this);
				setFolderTitleStyle(title);

				if (isLocked() && folder.isLocked()) {
					title.setText(R.string.locked_folder);
				} else {
					title.setText(folder.getName());
				}

				title.setId(0);
				titleRow.addView(title);
				folderHolder.addView(titleRow);

				final HorizontalListView listView = new HorizontalListView(this, null);
				listView.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				listView.setId(1);

				// Item spacing and links are only set for the horizontal lists of named folders.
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
		// The dialog is kept in a field so the OK listener cancels this instance. Each call
		// replaces it with a new dialog.
		mScanStatusDialog = new Dialog(this, R.style.dialogStyle);
		mScanStatusDialog.setContentView(R.layout.basic_dialog);
		mScanStatusDialog.setCancelable(false);

		TextView titleTxt = (TextView) mScanStatusDialog.findViewById(R.id.title);
		TextView msgTxt = (TextView) mScanStatusDialog.findViewById(R.id.msg);
		Button okBtn = (Button) mScanStatusDialog.findViewById(R.id.ok_btn);

		titleTxt.setText(R.string.status);
		// The message is chosen by matching the status text against the string resources. Any
		// other text, including an empty one, falls through to the IMDb status message.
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
}
