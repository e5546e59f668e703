package com.drataza.cinexplayer.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.flurry.android.FlurryAgent;
import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.adapter.FolderAdapter;
import com.drataza.cinexplayer.core.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrowserActivity extends BaseBrowserActivity  implements View.OnClickListener
{
	public int DEVICE_TYPE = 0; 
	
	private boolean showSplash = true;
	
	private List<Folder> folders;

	private ListView folderList;
	private FolderAdapter folderAdapter;
	private Dialog editFoldersDialog;
	private Dialog enterPasswordDialog;

	private Button renameBtn;
	private Button deleteBtn;
	private ImageButton upBtn;
	private ImageButton downBtn;
	private ImageButton lockBtn;
	private ImageButton dropboxBtn;
	private ImageButton lockFoldersBtn;

	private Folder selectedFolder;
	
	private boolean gridView = true;
	private boolean locked = true;

	private DropboxAPI<AndroidAuthSession> mDBApi;
	private String dropBoxDirHash;
	private List<MediaFile> mDropboxFiles = new ArrayList<MediaFile>();
		
	private void showEditFoldersDialog()
	{
		// The dialog is built once and reused. Views are looked up and listeners set again on
		// every open, replacing the earlier ones.
		if (editFoldersDialog == null){
			editFoldersDialog = new Dialog(this, R.style.dialogStyle);			
			editFoldersDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			editFoldersDialog.setContentView(R.layout.edit_folders_dialog); 			
		}

		// The selection is cleared on every open. The handlers below dereference selectedFolder,
		// so every button except new stays disabled until selectFolder runs.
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
	
		lockBtn.setEnabled(false);
		dropboxBtn.setEnabled(false);
		upBtn.setEnabled(false);
		downBtn.setEnabled(false);
		deleteBtn.setEnabled(false);
		renameBtn.setEnabled(false);

		dropboxBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// First look for the dropbox enabled folder
				Folder dropboxFolder = getDataAdapter().getDropBoxFolder();
				// Only one folder may be Dropbox-enabled. The dialog opens only when no folder is,
				// or when the selected folder is that one.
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
								getResources().getString(R.string.only_one_dropbox_msg).replaceAll("XXX", dropboxFolder.getName()));
					}
				}
			}
		});
		
		lockBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (isPasswordSet()){
					Log.i("BrowserActivity", "Password is set");
					// While the global lock is on, the password must be entered before any single
					// folder's lock can change.
					if (isLocked()){
						Log.i("BrowserActivity", "Folders are locked, need to unlock first");
						// Unlock the folders first!
						showEnterPasswordDialog(selectedFolder.getOrder());
					}else{
						if (selectedFolder.isLocked()){
							// Unlock 
							Log.i("BrowserActivity", "Unlocking folder: " + selectedFolder);
							selectedFolder.setLocked(false);
							// In-memory Dropbox files carry their folder's lock state, so they
							// follow the folder.
							if (selectedFolder.isDropbox()){
								unlockDropboxFiles();
							}
							
							// The view is refreshed only when exactly one row reports updated. The
							// in-memory locked flag has already changed either way.
							if (getDataAdapter().update(selectedFolder) == 1){
								populateVisibleFolders();
								folderAdapter.setFolders(folders);
								refreshFromDB();
								// The icon shows the next action: an unlocked folder gets the lock
								// icon.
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
				int newPos = selectedFolder.getOrder() - 1;
				// Swap before decrementOrder, because the swap uses the folder's current order as
				// its list index. Order and list position must match. Position 0 never gets here,
				// since drawUpDownButtons disables up there, and a swap to index -1 would throw.
				Collections.swap(folders, selectedFolder.getOrder(),newPos);
				
				// Only the selected folder's order field moves. The neighbour keeps its field, and
				// the reordered list is what gets passed to updateOrder.
				selectedFolder.decrementOrder();
				drawUpDownButtons(upBtn,downBtn,newPos);
				getDataAdapter().updateOrder(folders);				
				// Reordering can shift the Dropbox folder's position, so its files are refreshed
				// after the order is saved.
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
				int newPos = selectedFolder.getOrder() + 1;
				// Same rule as moving up: the old order is the index, and down is disabled at the
				// last position, so newPos stays within the list.
				Collections.swap(folders, selectedFolder.getOrder(),newPos);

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
				// Cancelling saves the current order again, so the list as shown is what persists.
				getDataAdapter().updateOrder(folders);
				lockBtn.setImageResource(R.drawable.lock_button_selector);
			}						
		});
				
		// Pick folder click handler
		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// A locked folder can only be picked after the password is entered, and only while
				// the global lock is on.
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
	 * Changes only in-memory folder objects of Dropbox files; nothing is written here.
	 */
	private void lockDropboxFiles(){
		for (MediaFile mf: mDropboxFiles){
			mf.getFolder().setLocked(true);
		}
	}
	
	private void unlockDropboxFiles(){
		for (MediaFile mf: mDropboxFiles){
			mf.getFolder().setLocked(false);
		}		
	}
	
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
	 * Up needs a folder above and down needs one below. With a single folder, both are disabled.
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
	
	public boolean isLocked(){
		return locked;
	}
	
	private void logOutFromDropbox() {
		mDBApi.getSession().unlink();
		dropBoxDirHash = null;
		clearDropboxKeys();
	}
	
	private void showLinkDropBoxDialog(final Folder folder){
		final Dialog dialog = new Dialog(this,R.style.dialogStyle);
		dialog.setContentView(R.layout.yes_no_dialog);
		dialog.setCancelable(true);
		
		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView msg = (TextView) dialog.findViewById(R.id.msg);
		// The layout's yes button acts as cancel and its no button as link/unlink.
		Button cancelBtn = (Button) dialog.findViewById(R.id.yes_btn);
		Button linkBtn = (Button) dialog.findViewById(R.id.no_btn);
		
		if (mDBApi.getSession().isLinked()){
			title.setText(R.string.unlink_dropbox_title);
			msg.setText(R.string.unlink_dropbox_msg);
		}else{
			title.setText(R.string.link_dropbox_title);
			
			ArrayList<MediaFile> mediaFiles = getDataAdapter().getMediaForFolder(folder);
			if (mediaFiles.size() > 0){
				// ZZZ becomes the file count, XXX the folder name and YYY the uncatalogued label.
				// With no files a fixed message is used.
				msg.setText(getResources().getString(R.string.link_dropbox_msg1).replaceAll("ZZZ", String.valueOf(mediaFiles.size())).replaceAll("XXX",folder.getName()).replaceAll("YYY", getResources().getString(R.string.uncatalogued)));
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
				showSplash = false;
				dialog.cancel();
				if (((AndroidAuthSession)mDBApi.getSession()).isLinked()){
					logOutFromDropbox();
					selectedFolder.setDropbox(false);
					getDataAdapter().update(selectedFolder);
					// A fresh list means later lock and unlock calls no longer touch files from
					// the unlinked account.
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
	 * Passing -1 only unlocks. With a position, the folder there is locked if it is not already,
	 * then reselected so the buttons match its state. A new dialog is built on each call.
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
				// Empty input is ignored and the dialog stays open.
				if (passwordEditTxt.getText() != null && !passwordEditTxt.getText().toString().equals("")){
					if (checkPassword(passwordEditTxt.getText().toString())){
						Log.i("BrowserActivity", "Password matches!");
						unlockFolders();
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
							populateVisibleFolders();
							folderAdapter.setFolderLock(isLocked());
							folderAdapter.setFolders(folders);
							selectFolder(pos);
						}
						enterPasswordDialog.cancel();
					}
					else{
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
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				// Resetting here means the next open starts again at the first entry.
				// dialog.cancel() after a successful save also lands here, which clears the plain
				// text.
				passwordSetCount = 0;
				plainTextPassword = null;
			}			
		});
		
		okBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (passwordEditTxt.getText() != null && !passwordEditTxt.getText().toString().equals("")){
					passwordSetCount++;
					// The first OK stores the entry and asks for it again. The second compares the
					// two.
					if (passwordSetCount == 1){
						// First password entry
						plainTextPassword = passwordEditTxt.getText().toString(); 
						msgTxt.setText(R.string.confirm_password);
						passwordEditTxt.setText(null);
					}else if (passwordSetCount == 2){
						// Have to confirm password
						if (plainTextPassword.equals(passwordEditTxt.getText().toString())){
							Log.i("BrowserActivity","Passwords match! Storing encrypted password.");
							// Only the encrypted form goes into preferences.
							prefPassword = getEncryptedPassword(plainTextPassword);
							savePreferences();
							dialog.cancel();
							showPasswordSetSuccessDialog();
						}else{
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
				// Setting the first password locks the selected folder and switches on the global
				// lock. selectedFolder is non-null because the lock button is only enabled after a
				// selection.
				selectedFolder.setLocked(true);
				if (getDataAdapter().update(selectedFolder) == 1){
					populateVisibleFolders();
					folderAdapter.setFolderLock(true);
					folderAdapter.setFolders(folders);
					refreshFromDB();					
					lockBtn.setImageResource(R.drawable.unlock_button_selector);
					// The global lock toggle is not made visible when DEVICE_TYPE is 1.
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
	
	private void lockFolders(){
		lockFoldersBtn.setImageResource(R.drawable.locked);
		locked = true;
		lockDropboxFiles();
		// Grids are redrawn only when locked folders are hidden, since otherwise the visible set
		// stays the same.
		if (gridView && prefHideLockedFolders){
			drawGrids();
		}
		refreshFromDB();
		FlurryAgent.logEvent("Locked folders");
	}
}
