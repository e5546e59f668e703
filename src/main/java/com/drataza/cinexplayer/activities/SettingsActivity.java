/*
 * Hosts the settings screen. onCreate binds each preference row, checkbox and seek bar to this
 * activity's click and seek-bar callbacks, then fills them from the inherited pref fields once
 * loadPreferences has run. The callbacks only change those pref fields; savePreferences is called
 * on pause, after a new password is stored and when purchase state is set. Rows are hidden
 * according to resource flags, the API level, the Dropbox folder and the purchase state. Dialogs
 * handle subtitle size, password changes and clearing resume points, and DeleteHandler deletes
 * screenshot files in the background.
 */
package com.drataza.cinexplayer.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.drataza.cinexplayer.amazon.AmazonPurchasingObserver;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.db.CineXPlayerDataAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends BaseActivity 
		implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "SettingsActivity";
	
    private View mDropboxWifiPref;
    private View mChangePasswordPref;
    private View mScanAlwaysPref;
    private View mHideLockedFoldersPref;
    private View mBrowserMusicPref;
    private View mPlaylistModePref;
    private View mLoopMoviesPref;
    private View mClearResumePref;
    private View mSubtitleSizePref;
    private View mAudioFXPref;
    private View mShowThumbnailsPref;
    private View mUserNumberPref;
    private View mScreenagerModePref;
    private View mScanAudioPref;
    private View mScanUpnpPref;
    private CheckBox mDropboxWifiCheck;
    private CheckBox mScanAlwaysCheck;
    private CheckBox mHideLockedFoldersCheck;
    private CheckBox mBrowserMusicCheck;
    private CheckBox mPlaylistModeCheck;
    private CheckBox mLoopMoviesCheck;
    private CheckBox mAudioFXCheck;
    private CheckBox mShowThumbnailsCheck;
    private CheckBox mScreenagerModeCheck;
    private CheckBox mScanAudioCheck;
    private CheckBox mScanUpnpCheck;
    private TextView mVersionNumberTxt;
    private TextView mUserNumberTxt;
    private TextView mPremiumHeader;
    private LinearLayout mPremiumGroup;
    private LinearLayout mAudioFXGroup;
    private Button mDtsAudioPurchaseBtn;
    private TextView mDtsAudioPurchased;
    private ImageView mDtsAudioInfo;
    private SeekBar mTrebleSeek;
    private SeekBar mBassSeek;
    private TextView mTrebleGain;
    private TextView mBassGain;
    private SeekBar mVISeek;
    private SeekBar mBBSeek;
    private SeekBar mPollFreq;
    private TextView mPollFreqLabel;
    private LinearLayout mDropBoxLayout;
    private TextView mDropBoxHeader;
    
    /**
     * Set by showClearResumeDialog and read by DeleteHandler.onPostExecute, which closes it and
     * reports the result.
     */
    private Dialog clearResumeDialog;
    /**
     * Spinner inside clearResumeDialog, shown when Yes is pressed and hidden again by
     * DeleteHandler when the deletion finishes.
     */
    private ProgressBar loadingBar;
    /**
     * Working value for the subtitle dialog; it only reaches prefSubtitleSize when OK is pressed.
     */
    private int subtitleSize;
    /**
     * Subtitle seek bars start at 0, so progress plus 10 is the text size: a size of 18 gives
     * progress 8.
     */
    private final int subtitleSeekOffset = 10;
    /**
     * Equalizer progress minus 15 is the gain shown: progress 20 reads "5 dB" and progress 0 reads
     * "-15 dB".
     */
    private final int eqSeekOffset = 15;
    /**
     * Poll-frequency progress plus 30 is the interval in seconds: a stored 45 puts the bar at 15.
     */
    private final int pollFreqOffset = 30;
    
    /**
     * Used as the SharedPreferences file name by getSharedPreferencesForCurrentUser.
     */
    private String currentUser;
    private boolean foldersLocked = true;
    /**
     * Snapshots taken in onCreate so onPause and onBackPressed can tell whether the user changed
     * these settings.
     */
    private boolean useThumbnailsAtStart = false;
    private boolean scanAudioAtStart = false;
    
    /**
     * Maps each purchase request ID to the preference key it unlocks, filled by storeRequestId
     * when a purchase starts.
     */
    public Map<String, String> requestIds;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "in onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		requestIds = new HashMap<String, String>();
		mDropBoxHeader = (TextView) findViewById(R.id.dropbox_header);
		mDropBoxLayout = (LinearLayout) findViewById(R.id.dropbox_layout);
		mDropboxWifiPref = (View) findViewById(R.id.dropbox_wifi_pref);
		mChangePasswordPref = (View) findViewById(R.id.change_password_pref);
		mScanAlwaysPref = (View) findViewById(R.id.scan_always_pref);
		mHideLockedFoldersPref = (View) findViewById(R.id.hide_locked_folders_pref);
		mBrowserMusicPref = (View) findViewById(R.id.browser_music_pref);
		mPlaylistModePref = (View) findViewById(R.id.playlist_mode_pref);
		mLoopMoviesPref = (View) findViewById(R.id.loop_movies_pref);
		mClearResumePref = (View) findViewById(R.id.clear_resume_pref);
		mSubtitleSizePref = (View) findViewById(R.id.subtitle_size_pref);
		mAudioFXPref = (View) findViewById(R.id.audio_fx_pref);
		mShowThumbnailsPref = (View) findViewById(R.id.show_thumbnails_pref); 
	    mUserNumberPref = (View) findViewById(R.id.user_number_pref);
	    mScreenagerModePref = (View) findViewById(R.id.screenager_mode_pref);
	    mScanAudioPref = (View) findViewById(R.id.scan_audio_pref);
	    mScanUpnpPref = (View) findViewById(R.id.scan_upnp_pref);
	    mUserNumberTxt = (TextView) findViewById(R.id.user_number);
	    mVersionNumberTxt = (TextView) findViewById(R.id.version_number);
	    mDropboxWifiCheck = (CheckBox) findViewById(R.id.dropbox_wifi);
	    mScanAlwaysCheck = (CheckBox) findViewById(R.id.scan_always);
	    mHideLockedFoldersCheck = (CheckBox) findViewById(R.id.hide_locked_folders);
	    mBrowserMusicCheck = (CheckBox) findViewById(R.id.browser_music);
	    mPlaylistModeCheck = (CheckBox) findViewById(R.id.playlist_mode);
	    mLoopMoviesCheck = (CheckBox) findViewById(R.id.loop_movies);
	    mAudioFXCheck = (CheckBox) findViewById(R.id.audio_fx);
	    mShowThumbnailsCheck = (CheckBox) findViewById(R.id.show_thumbnails);
	    mScreenagerModeCheck = (CheckBox) findViewById(R.id.screenager_mode);
	    mScanAudioCheck = (CheckBox) findViewById(R.id.scan_audio);
	    mScanUpnpCheck = (CheckBox) findViewById(R.id.scan_upnp);
	    mPremiumHeader = (TextView) findViewById(R.id.premium_header);
	    mPremiumGroup = (LinearLayout) findViewById(R.id.premium_group);
	    mDtsAudioInfo = (ImageView) findViewById(R.id.dts_audio_info);
	    mDtsAudioPurchaseBtn = (Button) findViewById(R.id.dts_audio_purchase);
	    mDtsAudioPurchased = (TextView) findViewById(R.id.dts_audio_purchased);
	    mAudioFXGroup = (LinearLayout) findViewById(R.id.audio_fx_group);
	    mTrebleGain = (TextView) findViewById(R.id.treble_gain);
	    mBassGain = (TextView) findViewById(R.id.bass_gain);
	    mPollFreqLabel = (TextView) findViewById(R.id.poll_freq_label);
	    mTrebleSeek = (SeekBar) findViewById(R.id.treble);
	    mBassSeek = (SeekBar) findViewById(R.id.bass);
	    mVISeek = (SeekBar) findViewById(R.id.vi_effect);
	    mBBSeek = (SeekBar) findViewById(R.id.bb_effect);
	    mPollFreq = (SeekBar) findViewById(R.id.poll_freq);
	    mTrebleSeek.setOnSeekBarChangeListener(this);
	    mBassSeek.setOnSeekBarChangeListener(this);
	    mVISeek.setOnSeekBarChangeListener(this);
	    mBBSeek.setOnSeekBarChangeListener(this);
	    mPollFreq.setOnSeekBarChangeListener(this);
	    mDropboxWifiPref.setOnClickListener(this);
		mChangePasswordPref.setOnClickListener(this);
	    mScanAlwaysPref.setOnClickListener(this);
	    mHideLockedFoldersPref.setOnClickListener(this);
	    mBrowserMusicPref.setOnClickListener(this);
	    mPlaylistModePref.setOnClickListener(this);
	    mLoopMoviesPref.setOnClickListener(this);
	    mClearResumePref.setOnClickListener(this);
	    mSubtitleSizePref.setOnClickListener(this);
	    mAudioFXPref.setOnClickListener(this);
	    mShowThumbnailsPref.setOnClickListener(this);
	    mDtsAudioInfo.setOnClickListener(this);
	    mDtsAudioPurchaseBtn.setOnClickListener(this);
	    mScreenagerModePref.setOnClickListener(this);
	    mScanAudioPref.setOnClickListener(this);
	    mScanUpnpPref.setOnClickListener(this);
		// With no extras the folders count as locked and the row stays hidden; if extras exist
		// without the key, getBoolean returns false and the row is shown.
		if (getIntent().getExtras() != null) {
			foldersLocked = getIntent().getExtras().getBoolean("folder_lock");
		}
        if (!foldersLocked) {
	        mHideLockedFoldersPref.setVisibility(View.VISIBLE);
        } else {
        	mHideLockedFoldersPref.setVisibility(View.GONE);
        }
        // Must run before the pref fields below are read, since they supply every initial checkbox
        // and seek-bar state.
        loadPreferences();
        if (prefMeVuServerId != null) {
        	mUserNumberTxt.setText(prefMeVuServerId);
        }
        subtitleSize = prefSubtitleSize;
        mDropboxWifiCheck.setChecked(prefDropboxWifiOnly);
        mShowThumbnailsCheck.setChecked(prefShowThumbnails);
        mScanAlwaysCheck.setChecked(prefScanAlways);
        mHideLockedFoldersCheck.setChecked(prefHideLockedFolders);
        mBrowserMusicCheck.setChecked(prefBrowserMusic);
        mPlaylistModeCheck.setChecked(prefPlaylistMode);
        mLoopMoviesCheck.setChecked(prefLoopMovie);
        mAudioFXCheck.setChecked(prefAudioFX);
        mScreenagerModeCheck.setChecked(prefScreenagerMode);
        mScanAudioCheck.setChecked(prefScanAudio);
        mScanUpnpCheck.setChecked(prefScanUpnp);
        // The seek-bar listeners are already attached, so setProgress may also fire
        // onProgressChanged; the labels are written explicitly just below in any case.
        mTrebleSeek.setProgress(prefTrebleEffect);
        mBassSeek.setProgress(prefBassEffect);
        mVISeek.setProgress(prefVIEffect);
        mBBSeek.setProgress(prefBBEffect);
        mPollFreq.setProgress(prefPollFreq - pollFreqOffset);
        // Treble and bass are stored as raw progress, so the offset is subtracted only for
        // display.
        mTrebleGain.setText(String.valueOf(prefTrebleEffect - eqSeekOffset) + " dB");
        mBassGain.setText(String.valueOf(prefBassEffect - eqSeekOffset) + " dB");
        mPollFreqLabel.setText(String.valueOf(prefPollFreq) + " " + 
        		getResources().getString(R.string.seconds));
        useThumbnailsAtStart = prefShowThumbnails;
        scanAudioAtStart = prefScanAudio;
        // If the package lookup fails, the version text keeps whatever the layout gave it.
        try {
			mVersionNumberTxt.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        // These run after the checkboxes are filled, so a hidden row still holds its loaded value.
        hideUserNumberIfNecessary();
        hideAudioFXIfNecessary();
        hideDropboxIfNecessary();
        hidePremiumIfNecessary();
        hideScreenagerIfNecessary();
        hideUPNPIfNecessary();
	}
	
	private void hideScreenagerIfNecessary() {
		if (!getResources().getBoolean(R.bool.screenager_mode)) {
	        mScreenagerModePref.setVisibility(View.GONE);
		}
	}
	
	private void hideUPNPIfNecessary() {
		if (!getResources().getBoolean(R.bool.upnp_enabled)) {
	        mScanUpnpPref.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The divider goes with the user-number row so no stray separator stays at the top.
	 */
	private void hideUserNumberIfNecessary() {
		if (!getResources().getBoolean(R.bool.show_mevu_number)) {
			mUserNumberPref.setVisibility(View.GONE);
			findViewById(R.id.first_divider).setVisibility(View.GONE);
		}
	}

	/**
	 * getDataAdapter opens the adapter lazily if onCreate reaches here first.
	 */
	private void hideDropboxIfNecessary() {
		if (getDataAdapter().getDropBoxFolder() == null) {
			mDropBoxHeader.setVisibility(View.GONE);
			mDropBoxLayout.setVisibility(View.GONE);
		}
	}

	private void hideAudioFXIfNecessary() {
		int apiLevel = android.os.Build.VERSION.SDK_INT;
		Log.d(TAG, "Found API Level: " + apiLevel);
		// The group is hidden when the feature flag is off or the device API level is below the
		// level set in resources.
		if (!getResources().getBoolean(R.bool.enable_audio_fx) ||
				apiLevel < getResources().getInteger(R.integer.min_audio_api_level)) {
			mAudioFXGroup.setVisibility(View.GONE);
		}
	}

	private void hidePremiumIfNecessary() {
		if (!getResources().getBoolean(R.bool.enable_premium)) {
			mPremiumHeader.setVisibility(View.GONE);
			mPremiumGroup.setVisibility(View.GONE);
		}
		else {
			// Passes false for showFailedDialog so that an unpurchased state at startup shows no
			// failure dialog.
			setPurchasedState(getSharedPreferencesForCurrentUser().getBoolean(PREF_DTS_AUDIO_USER, false), false);
		}
	}
	/**
	 * Deletes screenshots off the UI thread; onPostExecute runs on the UI thread and takes one of
	 * two paths. With removeThumbnailsMsg false and a clear-resume dialog open, it toasts success
	 * or failure, hides the spinner, sends the art refresh and closes the dialog. With
	 * removeThumbnailsMsg true it toasts that thumbnails are being removed and sends both refresh
	 * messages.
	 */
	public class DeleteHandler extends AsyncTask<Void, Void, Boolean> {
		private static final String TAG = "DeleteHandler";
		private boolean removeThumbnailsMsg = false;
		@Override
		protected Boolean doInBackground(Void... nothing) {
			return clearScreenshots();
		}
		public void setRemoveThumbnailsMsg(boolean remove) {
			removeThumbnailsMsg = remove;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			Log.i(TAG, "Files Deleted");
			if (!removeThumbnailsMsg && clearResumeDialog != null) {
				if (result) {
					Toast.makeText(getApplicationContext(), R.string.clear_resume_success, 
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.clear_resume_failure, 
							Toast.LENGTH_LONG).show();
				}
				loadingBar.setVisibility(View.INVISIBLE);
				sendAllArtRefreshMessage();
				clearResumeDialog.cancel();
			} 
			if (removeThumbnailsMsg) {
				Toast.makeText(getApplicationContext(), R.string.removing_thumbnails,
						Toast.LENGTH_LONG).show();
				sendRefreshMessage();
				sendAllArtRefreshMessage();
			}
		}
	}
	
	/**
	 * Deletes each direct entry of the screenshot directory, then the directory itself once it is
	 * empty. File.delete fails on a non-empty subdirectory, which leaves the parent in place. The
	 * result is true whenever no exception was thrown, even if some deletes returned false; a
	 * missing directory also returns true.
	 */
	private boolean clearScreenshots() {
		boolean result = false;
		try {
		    File dir = new File(getScreenShotDir());
		    // if the directory exists
		    if (dir.exists() && dir.isDirectory()) {
		    	if (dir.list().length != 0) {
		    		String[] children = dir.list();
		    		for (String temp : children) {	    		
		    			//construct the file structure
		    			File childFile = new File(dir, temp);
		    			//delete the file
		    			childFile.delete();
		    			Log.e(TAG, "Deleted : " + childFile.getAbsolutePath());
		    		}
		    		// Clear empty dirs
		    		if (dir.list().length == 0) {
		    			dir.delete();
		        		Log.e(TAG, "Directory is deleted : " + dir.getAbsolutePath());
		        	}
		    	} else {
		    		dir.delete();
		    		Log.e(TAG, "Directory is deleted : " + dir.getAbsolutePath());
		    	}
		    }
		    result = true;
		} catch (Exception e) {
	    	e.printStackTrace();
	    }
		return result;
	}
	
	@Override
	public CineXPlayerDataAdapter getDataAdapter() {
        if (mDataAdapter == null) {
            mDataAdapter = new CineXPlayerDataAdapter(this);
            mDataAdapter.open();
        }
		return mDataAdapter;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each start registers a new observer when premium is on and Amazon is the payment
		// channel.
		if (getResources().getBoolean(R.bool.enable_premium) && 
				getResources().getBoolean(R.bool.payment_amazon)) {
			PurchasingManager.registerObserver(new AmazonPurchasingObserver(this));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Opens the adapter on every resume, including the first one after onCreate.
        getDataAdapter().open();
        if (getResources().getBoolean(R.bool.enable_premium) && 
				getResources().getBoolean(R.bool.payment_amazon)) {
        	PurchasingManager.initiateGetUserIdRequest();
        }
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Every pause writes the pref fields the callbacks changed, so leaving the screen by any
		// path keeps the edits.
		savePreferences();
		// Deletion only runs when thumbnails were on at onCreate and the box is now unchecked.
		if (useThumbnailsAtStart && !mShowThumbnailsCheck.isChecked()) {
			DeleteHandler deleteTask = new DeleteHandler();
			deleteTask.setRemoveThumbnailsMsg(true);
			deleteTask.execute();
		}
	}
	          
	@Override
	public void onBackPressed() {
		// Result 500 tells the caller the scan-audio setting changed in either direction;
		// otherwise RESULT_OK.
		if ((scanAudioAtStart && !prefScanAudio) || (!scanAudioAtStart && prefScanAudio)) {
			setResult(500);
		} else {
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (getDataAdapter() != null) {
			getDataAdapter().close();
		}
	}
	
	private void showSubtitleSizeDialog() {

		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setContentView(R.layout.subtitle_size_dialog);
		dialog.setCancelable(true);
		// Reloaded from the pref so that a value dragged in an earlier, cancelled dialog is
		// discarded.
		subtitleSize = prefSubtitleSize;
		SeekBar mSeekBar = (SeekBar) dialog.findViewById(R.id.seek_bar);
		final TextView mSampleText = (TextView) dialog.findViewById(R.id.sample);
		Button mOKBtn = (Button) dialog.findViewById(R.id.ok);
		Button mCancelBtn = (Button) dialog.findViewById(R.id.cancel);
		
        // For a size of 18 the bar starts at 8; dragging it to 14 gives a size of 24.
        mSeekBar.setProgress(subtitleSize - subtitleSeekOffset);
        mSampleText.setTextSize(subtitleSize);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	if (mSampleText != null) {
            		mSampleText.setTextSize(progress + subtitleSeekOffset);
            	}
            	subtitleSize = progress + subtitleSeekOffset;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		
        mOKBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only OK copies the working size into the pref; Cancel, back and an outside touch
				// leave it as it was.
				prefSubtitleSize = subtitleSize;
				dialog.dismiss();
			}
        });
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
        });

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	private void showClearResumeDialog() {
		// Kept in fields so that DeleteHandler can close this dialog and hide its spinner when the
		// background deletion ends.
		clearResumeDialog = new Dialog(this, R.style.dialogStyle);
		clearResumeDialog.setContentView(R.layout.yes_no_dialog);
		clearResumeDialog.setCancelable(true);
		TextView title = (TextView) clearResumeDialog.findViewById(R.id.title);
		TextView msg = (TextView) clearResumeDialog.findViewById(R.id.msg);
		Button yesBtn = (Button) clearResumeDialog.findViewById(R.id.yes_btn);
		Button noBtn = (Button) clearResumeDialog.findViewById(R.id.no_btn);
	    loadingBar = (ProgressBar) clearResumeDialog.findViewById(R.id.loading);
		title.setText(R.string.clear_resume);
		msg.setText(R.string.are_you_sure);
		noBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearResumeDialog.cancel();
			}
		});
		
		yesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resume points are cleared at once on the UI thread; only the screenshot deletion
				// runs in the background, and the dialog stays open until it finishes.
				getDataAdapter().clearResumePoints();
				sendRefreshMessage();
				loadingBar.setVisibility(View.VISIBLE);
				new DeleteHandler().execute();
			}
		});
		clearResumeDialog.setCanceledOnTouchOutside(true);
		clearResumeDialog.show();
	}
	
	private void showEnterPasswordDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setContentView(R.layout.enter_password_dialog);
		dialog.setCancelable(true);
		TextView passwordMsg = (TextView) dialog.findViewById(R.id.enter_password_msg);
		final EditText passwordEditTxt = (EditText) dialog.findViewById(R.id.password);
		Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
		passwordMsg.setText(R.string.enter_existing_password);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input is ignored and the dialog stays open.
				if (passwordEditTxt.getText() != null && 
						!passwordEditTxt.getText().toString().equals("")) {
					if (checkPassword(passwordEditTxt.getText().toString())) {
						Log.i(TAG, "Password matches!");
						// On a match the new-password dialog opens first and this one closes; on a
						// mismatch this one closes and an error dialog appears.
						showChoosePasswordDialog();
						dialog.cancel();
					} else {
						Log.i(TAG, "Password failure! Alerting");
						dialog.cancel();
						showBasicDialog(getResources().getString(R.string.password_protect), 
								getResources().getString(R.string.incorrect_password));
					}
				}
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Two-step entry counted by passwordSetCount. The first OK stores the text and asks for
	 * confirmation, and the second compares the two entries. On a match it encrypts and saves the
	 * password, cancels the dialog and shows the success dialog.
	 */
	private void showChoosePasswordDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setContentView(R.layout.choose_password_dialog);
		dialog.setCancelable(true);
		passwordEditTxt = (EditText) dialog.findViewById(R.id.password);
		Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
		msgTxt = (TextView) dialog.findViewById(R.id.password_msg);

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		// Runs on every cancel, including the one after a successful match, so the count and the
		// plaintext copy are reset for the next use.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				passwordSetCount = 0;
				plainTextPassword = null;
			}
		});
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (passwordEditTxt.getText() != null && 
						!passwordEditTxt.getText().toString().equals("")) {
					passwordSetCount++;
					if (passwordSetCount == 1) {
						plainTextPassword = passwordEditTxt.getText().toString();
						msgTxt.setText(R.string.confirm_password);
						// Clears the field so the confirmation is typed again, not resubmitted.
						passwordEditTxt.setText(null);
					} else if (passwordSetCount == 2) {
						if (plainTextPassword.equals(passwordEditTxt.getText().toString())) {
							Log.i(TAG, "Passwords match! Storing encrypted password.");
							prefPassword = getEncryptedPassword(plainTextPassword);
							savePreferences();
							dialog.cancel();
							showPasswordSetSuccessDialog();
						} else {
							Log.i(TAG, "Passwords don't match! Alerting.");
							showBasicDialog(getResources().getString(R.string.password_protect), 
									getResources().getString(R.string.password_match_fail));
						}
					}
				}
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	private void showPasswordSetSuccessDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setContentView(R.layout.basic_dialog);
		// Not cancelable, so only the OK button closes it.
		dialog.setCancelable(false);
		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView msg = (TextView) dialog.findViewById(R.id.msg);
		Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
		title.setText(R.string.password_protect);
		msg.setText(R.string.password_set_success);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	/**
	 * Shows an alert titled with the DTS audio string and the given message; OK closes it.
	 */
	private void showInfoDialog(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dts_audio);
		builder.setMessage(messageId).setCancelable(true)
		       .setPositiveButton(R.string.ok, 
		    		   new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		});
		builder.create();
		builder.show();
	}
	
	private SharedPreferences getSharedPreferencesForCurrentUser() {
        // Reads and writes go to a preferences file named after currentUser.
        return getSharedPreferences(currentUser, MODE_PRIVATE);
	}
	
	public String getCurrentUser() {
		return currentUser;
	}
	
	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}
	
	/**
	 * Stores success in prefDtsAudio and saves at once. On success, the per-user "dts_audio_user"
	 * flag picks between the purchased label and the purchase button. On failure the buttons are
	 * left as they are, and a dialog appears only when showFailedDialog is true.
	 */
	public void setPurchasedState(boolean success, boolean showFailedDialog) {
		prefDtsAudio = success;
		savePreferences();
		if (success) {
			if (getSharedPreferencesForCurrentUser().getBoolean("dts_audio_user", false)) {
				mDtsAudioPurchaseBtn.setVisibility(View.INVISIBLE);
				mDtsAudioPurchased.setVisibility(View.VISIBLE);
			}
			else {
				mDtsAudioPurchaseBtn.setVisibility(View.VISIBLE);
				mDtsAudioPurchased.setVisibility(View.INVISIBLE);
			}
		} else {
			if (showFailedDialog) {
				showInfoDialog(R.string.purchase_failed);
			}
		}
	}
	
	private void storeRequestId(String requestId, String key) {
		requestIds.put(requestId, key);
	}

	@Override
	public void onClick(View v) {
		// Each checkbox row toggles its box and copies the new state into its pref field; nothing
		// is saved here, as onPause commits it.
		if (v.getId() == R.id.browser_music_pref) {
			mBrowserMusicCheck.toggle();
			prefBrowserMusic = mBrowserMusicCheck.isChecked();
		} else if (v.getId() == R.id.dropbox_wifi_pref) {
			mDropboxWifiCheck.toggle();
			prefDropboxWifiOnly = mDropboxWifiCheck.isChecked();
		} else if (v.getId() == R.id.change_password_pref) {
			// An existing password must be confirmed before a new one can be chosen.
			if (isPasswordSet()) {
				showEnterPasswordDialog();
			} else {
				showChoosePasswordDialog();
			}
		} else if (v.getId() == R.id.scan_audio_pref) {
			mScanAudioCheck.toggle();
			prefScanAudio = mScanAudioCheck.isChecked();
		} else if (v.getId() == R.id.scan_upnp_pref) {
			mScanUpnpCheck.toggle();
			prefScanUpnp = mScanUpnpCheck.isChecked();
		} else if (v.getId() == R.id.screenager_mode_pref) {
			mScreenagerModeCheck.toggle();
			prefScreenagerMode = mScreenagerModeCheck.isChecked();
		} else if (v.getId() == R.id.scan_always_pref) {
			mScanAlwaysCheck.toggle();
			prefScanAlways = mScanAlwaysCheck.isChecked();
		} else if (v.getId() == R.id.show_thumbnails_pref) {
			mShowThumbnailsCheck.toggle();
			prefShowThumbnails = mShowThumbnailsCheck.isChecked();
		} else if (v.getId() == R.id.playlist_mode_pref) {
			mPlaylistModeCheck.toggle();
			prefPlaylistMode = mPlaylistModeCheck.isChecked();
		} else if (v.getId() == R.id.loop_movies_pref) {
			mLoopMoviesCheck.toggle();
			prefLoopMovie = mLoopMoviesCheck.isChecked();
		} else if (v.getId() == R.id.clear_resume_pref) {
			showClearResumeDialog();
		} else if (v.getId() == R.id.hide_locked_folders_pref) {
			mHideLockedFoldersCheck.toggle();
			prefHideLockedFolders = mHideLockedFoldersCheck.isChecked();
		} else if (v.getId() == R.id.subtitle_size_pref) {
			showSubtitleSizeDialog();
		} else if (v.getId() == R.id.audio_fx_pref) {
			mAudioFXCheck.toggle();
			prefAudioFX = mAudioFXCheck.isChecked();
		} else if (v.getId() == R.id.dts_audio_info) {
			showInfoDialog(R.string.dts_audio_expl);
		} else if (v.getId() == R.id.dts_audio_purchase) {
			// The returned request ID is recorded with its preference key so the purchase result
			// can be matched to it.
			String requestId = PurchasingManager.initiatePurchaseRequest(
					getResources().getString(R.string.dts_audio_sku));
	        storeRequestId(requestId, "dts_audio_user");
	        Log.d("SettingsActivity", String.format(
	        	"Sending Request for "
	                + "Sku: %s Request ID: %s" + requestId,
	                getResources().getString(R.string.dts_audio_sku),
	                requestId));
		}
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		if (bar.getId() == R.id.treble) {
			mTrebleGain.setText(String.valueOf(progress - eqSeekOffset) + " dB");
		} else if (bar.getId() == R.id.bass) {
			mBassGain.setText(String.valueOf(progress - eqSeekOffset) + " dB");
		} else if (bar.getId() == R.id.poll_freq) {
			mPollFreqLabel.setText(String.valueOf(mPollFreq.getProgress() + 
					pollFreqOffset) + " " + getResources().getString(R.string.seconds));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		// Preferences change only here, when a touch on a bar ends.
		if (bar.getId() == R.id.treble) {
			// Equalizer values are kept as raw progress, without the offset used for display.
			prefTrebleEffect = bar.getProgress();
		} else if (bar.getId() == R.id.bass) {
			prefBassEffect = bar.getProgress();
		} else if (bar.getId() == R.id.vi_effect) {
			prefVIEffect = bar.getProgress();
		} else if (bar.getId() == R.id.bb_effect) {
			prefBBEffect = bar.getProgress();
		} else if (bar.getId() == R.id.poll_freq) {
			// The offset is added back before storing: progress 15 stores 45 seconds.
			prefPollFreq = bar.getProgress() + pollFreqOffset;
		}
	}
}
