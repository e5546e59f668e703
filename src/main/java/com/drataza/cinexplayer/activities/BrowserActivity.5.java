package com.drataza.cinexplayer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.adapter.FolderAdapter;
import com.drataza.cinexplayer.core.R;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Browser screen that adds folder editing (create, rename, delete, lock) and a per-file details
 * dialog on top of BaseBrowserActivity.
 */
public class BrowserActivity extends BaseBrowserActivity implements OnClickListener {

    private ImageButton upBtn;
    private ImageButton downBtn;
    private Button deleteBtn;
    private ImageButton lockBtn;
    private ImageButton lockFoldersBtn;
    private ImageButton dropboxBtn;
    private Button renameBtn;
	private List<Folder> folders;
	private FolderAdapter folderAdapter;
	private Dialog editFoldersDialog;
	private ListView folderList;
	private List<MediaFile> mDropboxFiles = new ArrayList<MediaFile>();
	
	private LinearLayout gridViewHolderLayout;
	/**
	 * Folders start locked; unlockFolders() is the only place here that clears this flag.
	 */
	private boolean locked = true;
	private Folder selectedFolder;
	
	private TextView nameTxt;
	private TextView fileFolderTxt;
	
	/**
	 * Maps each folder to its grid view so that deleting a folder can remove its view. Lookups
	 * depend on Folder's equals and hashCode.
	 */
	private final Map<Folder,View> gridViews = new HashMap<Folder,View>();

	
    private boolean gridView = true;
    
    private void unlockFolders() {
		lockFoldersBtn.setImageResource(R.drawable.unlocked);
		locked = false;
		unlockDropboxFiles();
		// Grids are redrawn only when grid mode is on and locked folders are hidden, because only
		// then does unlocking change which folders are shown.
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
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setContentView(R.layout.delete_folder_dialog);


		TextView title = (TextView)dialog.findViewById(R.id.title);
		TextView deleteTxt = (TextView)dialog.findViewById(R.id.delete_msg);

		Button folderOnlyBtn = (Button)dialog.findViewById(R.id.delete_folder_only_btn);
		Button folderFilesBtn = (Button)dialog.findViewById(R.id.delete_folder_files_btn);

		Button cancelBtn = (Button)dialog.findViewById(R.id.cancel_btn);
		
		title.setText(getResources().getString(R.string.delete_folder)+ " " + selectedFolder.getName());
		
		// An empty folder has no files to remove, so the "folder and files" button is hidden and
		// the remaining button and message are relabelled.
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

				// The same list goes to the local deleter and, when the MeVu server is used, to
				// the server deleter.
				new DeleteHandler().execute(filesToDelete);
				
				if (useMeVuServer()) {
					new MeVuMovieDeleter().execute(filesToDelete.toArray(new MediaFile[filesToDelete.size()]));
				}
				
				dialog.cancel();
			}
		});	
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}
	
	private void deleteSelectedFolder() {
		// Deletion only runs while the edit-folders dialog exists and a folder is selected;
		// otherwise the call does nothing.
		if (selectedFolder != null && editFoldersDialog != null) {
			getDataAdapter().delete(selectedFolder);
			getDataAdapter().deleteFromFolder(selectedFolder);
			folderAdapter.deselectAll(folderList);		
			upBtn.setEnabled(false);
			downBtn.setEnabled(false);
			deleteBtn.setEnabled(false);
			lockBtn.setEnabled(false);
			dropboxBtn.setEnabled(false);
			renameBtn.setEnabled(false);

			// Deleting a Dropbox folder also logs out, clears the flag on the stored folder and
			// drops the cached Dropbox file list.
			if (selectedFolder.isDropbox()) {
				logOutFromDropbox();
				selectedFolder.setDropbox(false);
				getDataAdapter().update(selectedFolder);
				mDropboxFiles = new ArrayList<MediaFile>();
			}
			if (gridView) {
				Log.i("BrowserActivity", "Deleting folder from view: " + selectedFolder);
				Log.i("BrowserActivity", "Deleting view: " + gridViews.get(selectedFolder));
				// This must run before selectedFolder is set to null below, because the view is
				// looked up by that folder.
				gridViewHolderLayout.removeView(gridViews.get(selectedFolder));
			}
			
			
			// The selection is cleared before the list is rebuilt, so the edit buttons disabled
			// above match a state with no selection.
			selectedFolder = null;
			populateVisibleFolders();
			folderAdapter.setFolders(folders);
			refreshFromDB();
		}
	}
	
	/**
	 * The message and the Dropbox path come from selectedFile. dropboxFile only decides whether
	 * the remote or the local delete branch runs.
	 */
	public void showConfirmDeleteDialog(final MediaFile dropboxFile) {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.confirm_delete_dialog);

		TextView deleteMsg = (TextView)dialog.findViewById(R.id.delete_msg);
		Button yesBtn = (Button)dialog.findViewById(R.id.yes_btn);
		Button noBtn = (Button)dialog.findViewById(R.id.no_btn);

		deleteMsg.setText(getResources().getString(R.string.delete_file_confirm_msg)+ " " + selectedFile.getFileName()+" ?");
		noBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		yesBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (dropboxFile != null && dropboxFile.isDropbox()) {
					new DropboxDeleter().execute(selectedFile.getEntry().path);
					dialog.cancel();
				} else {
					// This is read before the file is deleted, so the subtitle list is rebuilt
					// only when a subtitle file was removed.
					boolean repopulateSubs = selectedFile.isSubtitle();
					deleteScreenshot(selectedFile);
					deleteFile();
					dialog.cancel();
					fetchAndDrawFiles(false);
					if (repopulateSubs) {
						populateSubs();
					}
				}
				// Any open dialogs that still show the deleted file are closed.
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
		
		if (dropboxFile != null && dropboxFile.isDropbox()) {
			clearBtn.setVisibility(View.GONE);
		}
		
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});	

		
		
		clearBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectedFile.setAlias(null);

				// The label and list refresh only when the update reports exactly one changed row.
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
				
				// An empty name is ignored and the dialog stays open.
				if (fileName != null && !fileName.equals("")) {
					if (dropboxFile != null && dropboxFile.isDropbox()) {
							// Dropbox files are renamed by moving the remote entry rather than by
							// storing an alias.
							new DropboxMover().execute(dropboxFile.getEntry().path, fileName);
					} else {
						Log.i("BrowserActivity", "Setting alias for file: " + selectedFile.getName() + " to: " + fileName);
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
	 * Points every cached Dropbox file at the given folder object. A null folder leaves them
	 * unchanged.
	 */
	private void updateDropboxFiles(Folder selectedFolder) {
		if (selectedFolder != null) {
			for (MediaFile mf : mDropboxFiles) {
				mf.setFolder(selectedFolder);
			}
		}
	}
	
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
				
				if (folderName != null && !folderName.equals("")) {
					Log.i("BrowserActivity", "Renaming folder: " + selectedFolder.getName() + " to: " + folderName);
					selectedFolder.setName(folderName);

					// After a rename, the cached Dropbox files are pointed at the renamed folder
					// before it is saved.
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
					// The second argument is the current folder count; for example, it is 3 when
					// three folders exist.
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
		if (selectedFile.hasImdbId()) {
			imdbBtn.setVisibility(View.VISIBLE);
		}
		
		// For Dropbox files, the move button is labelled as copy.
		if (selectedFile.isDropbox()) {
			moveBtn.setText(R.string.copy);
		}
		
		Button chooseBtn = (Button)fileDialog.findViewById(R.id.choose_btn);
		Button clearBtn = (Button)fileDialog.findViewById(R.id.clear_btn);
		
		
		
		fileFolderTxt.setText(selectedFile.getFolderName(this));
		
		imdbBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("Clicked imdb link");
				// The IMDb id is placed after the "tt" prefix. For example, an id of 0111161 gives
				// /title/tt0111161/.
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
		
		
		progress.setMax(selectedFile.getLength());
		progress.setProgress(selectedFile.getResumePoint());
		
		// Resume point as a whole percent, truncated. For example, 45000 of 180000 gives 25.0 and
		// shows "25%". A length of 0 with a resume point of 0 gives NaN, which the int cast turns
		// into 0.
		float percentage = ((float)selectedFile.getResumePoint() / (float)selectedFile.getLength()) * 100;
		progressPercent.setText(String.valueOf((int) percentage) +"%");
		
		nameTxt.setText(selectedFile.getName());
		originalName.setText(selectedFile.getFileName());
		
		if (selectedFile.isDropbox()) {
			fileSize.setText(selectedFile.getEntry().size);
		} else if (selectedFile.isStreaming()) {
			fileSize.setText("---");
		} else {
			float size = getFileSizeMB(selectedFile);
			// Sizes under 1 MB keep up to two decimals, so 0.456 shows as "0.46 MB". Larger sizes
			// are truncated, so 12.9 shows as "12 MB".
			if (size < 1)
				fileSize.setText(new DecimalFormat("#.##").format(size)+ " MB");
			else fileSize.setText((int)size +" MB");			
		}
		
		if (selectedFile.isDropbox()) {
			modified.setText(selectedFile.getEntry().modified);
		} else if (selectedFile.isStreaming()) {
			modified.setText("---");
		} else  {
			modified.setText(String.valueOf(new Date(getLastModified(selectedFile))));
		}
		// The show-cover option appears only when a screenshot exists. Without one, the image and
		// its checkbox row are hidden.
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
		
		// The listener is attached after setChecked above, so setting the initial state does not
		// trigger a database update.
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
				
				selectedFile.setShowCover(isChecked);
				getDataAdapter().update(selectedFile);

				refreshFromDB();
				
			}});
		
		drawSubsOnFileDialog(selectedFile, subtitle1, subtitle2, subtitle2Row);
		
		// In portrait the dialog is offset along y; in landscape it is offset along x. Each offset
		// has a matching animation, and any other orientation keeps the default position.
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
		// The modified attributes are set back on the window so the offset and animation take
		// effect.
		fileDialog.getWindow().setAttributes(WMLP);
		fileDialog.setCanceledOnTouchOutside(true);
		
		// A metadata lookup starts only when the file has no IMDb id yet. The IMDb button
		// visibility chosen above is not updated by this call.
		if(!selectedFile.hasImdbId()) {
			new FindMovieMetaDataTask().execute(selectedFile);
		}
		
		fileDialog.show();
	}
}
