/*
 * Shows a splash screen and then sends the user on: to the player for a file opened through the
 * intent or saved as a resume point, and otherwise to BrowserActivity. onCreate parses the
 * intent's URI into fileName and filePath and builds a delayed runnable. onResume shows the
 * license dialog first when the evaluation build has not been accepted. Otherwise it forwards at
 * once when prefResumeShare is set, or posts the runnable after splash_time. Player launches go
 * through AC3Detector. onActivityResult relaunches a file in CinexPlayerActivity when the native
 * player returns 200, and it closes the splash when a child returns 100.
 */
package com.drataza.cinexplayer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.core.R;

public class SplashActivity extends BaseActivity {
	private static final String TAG = "SplashActivity";
    private Handler mHandler;
    private Runnable mRunnable;
	private ImageView mSplashImg, mDolbyImg;
	private Uri mContentUri;
	protected Uri mMediaUri;
	/**
	 * Set when a content URI outside the media host supplied the name and path. It is passed on to
	 * AC3Detector in forwardToPlayerDirect.
	 */
	private boolean contentScheme = false;
	/**
	 * Set by getIntentData for email attachment URIs. It replaces the timed forwarding with dialog
	 * 8.
	 */
	private boolean kindleFireFix = false;
	private TextView mBuildText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	
		setContentView(R.layout.splash_layout);
		
		mSplashImg = (ImageView)findViewById(R.id.splash_img);
		
		mDolbyImg = (ImageView)findViewById(R.id.dolby);
		mBuildText = (TextView)findViewById(R.id.build);
		
		if (getResources().getBoolean(R.bool.dolby_enabled))
			mDolbyImg.setVisibility(View.VISIBLE);
		
		// The version name is shown only on evaluation builds; other builds hide the text view.
		if (getResources().getBoolean(R.bool.eval_screen)) {
			try {
				PackageInfo packageinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				mBuildText.setText("Evaluation Build: " + packageinfo.versionName);        		
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
		}
		else {
			mBuildText.setVisibility(View.GONE);
		}
		
		mContentUri = getIntent().getData();
		if (mContentUri != null) {
			// Only intents that carry data are parsed, and getIntentData may finish the activity
			// when the file is missing.
			getIntentData();
		}
		
		// On this path no handler is created, so startForwardHandler does nothing and dialog 8 is
		// all that happens.
		if (kindleFireFix) {
			showDialog(8);
		}
		else {
			// With prefResumeInstant, forwarding happens right away instead of after the splash
			// time, but the runnable is still built below.
			if (prefResumeInstant)
				handleForwards();
			
			mHandler = new Handler();
			mRunnable = new Runnable(){
	     	    public void run() {
	     	    	// A URI from the intent goes straight to the player; otherwise the saved
	     	    	// preferences decide.
	     	    	if (mContentUri != null)
	     	    		forwardToPlayerDirect();
	     	    	else
	     	    		handleForwards();
	     	    }
	     	};
		}
	}
	
	private void handleForwards() {
		// The player is chosen only when the return flag is set and both the resume name and path
		// exist; every other case opens the browser.
		if(prefReturnToPlayer){
			if(prefResumeFileName!=null && prefResumePath!=null){
				Log.v(TAG, "Forwarding to player");
				forwardToPlayer();
			}else{
				Log.v(TAG, "Some kind of error, the filename or path are blank, forwarding to browser");
				forwardToBrowser();
			}
		}else{
			Log.v(TAG, "Forwarding to browser");
			forwardToBrowser();
		}
	}
	
	private void startForwardHandler() {
		// isFinishing blocks a post after getIntentData or the back key has finished the activity.
		// Removing first keeps repeated onResume calls from queuing the runnable twice.
		if (mHandler != null && !isFinishing()) {
			mHandler.removeCallbacks(mRunnable);
			mHandler.postDelayed(mRunnable, getResources().getInteger(R.integer.splash_time));
		}
	}
	
	private void forwardToPlayerDirect() {
		Log.v(TAG, "Forwarding direct to player");
		MediaFile mf = new MediaFile();
		mf.setFileName(fileName);
		mf.setFilePath(filePath);
		// Uses the name and path parsed from the intent, plus the content scheme flag and URI,
		// rather than the saved resume values.
		AC3Detector detector = new AC3Detector(mf, false, true);
		detector.setContentScheme(contentScheme);
		detector.setContentUri(mContentUri);
		detector.execute();		
	}
	
	protected void forwardToPlayer() {
		Log.v(TAG, "Forwarding to player");
		MediaFile mf = new MediaFile();
		mf.setFileName(prefResumeFileName);
		mf.setFilePath(prefResumePath);
		AC3Detector detector = new AC3Detector(mf, true, true);
		detector.execute();
	}

	protected void forwardToBrowser() {
		Intent intent = new Intent(this, com.drataza.cinexplayer.activities.BrowserActivity.class);
		// onActivityResult matches request code 3 and finishes the splash when the browser returns
		// RESULT_OK.
		startActivityForResult(intent, 3);
	}
	
    @Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
		
		// The license takes precedence: forwarding waits until the user accepts, which then calls
		// startForwardHandler.
		if (!prefLicenseAccepted && getResources().getBoolean(R.bool.eval_screen)) {
			showLicenseDialog();
		}
		else if (prefResumeShare) {
			handleForwards();
		}
		else {
			startForwardHandler();
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
	}
	
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		// A splash opened for a URI is finished once it leaves the screen, and the pending
		// runnable is removed in either case.
		if (mContentUri != null)
			finish();
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "RequestCode: " + requestCode + " ResultCode: " + resultCode);
		// A result code of 100 from any request closes the splash.
		if (resultCode == 100) {
			if (mHandler != null) {
				mHandler.removeCallbacks(mRunnable);
			}
			finish();
		}
		else {
			switch (requestCode) {
				case 1:
					// 200 is the code NativePlayerActivity.tryCinex sets. Its extras go to
					// CinexPlayerActivity with player_type 2 under request code 1, so that
					// player's result comes back to this same branch.
					if (resultCode == 200) {
						Intent activity = new Intent(this, com.drataza.cinexplayer.activities.CinexPlayerActivity.class);
						activity.putExtra("file_path", data.getStringExtra("file_path"));
						activity.putExtra("file_name", data.getStringExtra("file_name"));
						activity.putExtra("uri", data.getExtras().getString("uri"));
						activity.putExtra("resume", data.getBooleanExtra("resume", false));
						activity.putExtra("player_type", 2);
						startActivityForResult(activity, 1);
					}
					else if (resultCode == RESULT_OK) {
						forwardToBrowser();
					}
					break;
				case 3:
					if (resultCode == RESULT_OK)
						finish();
					break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the splash, even while it waits for the timer; onDestroy then removes the
		// runnable.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	private void getIntentData() {
		Log.v(TAG, "contentUri: " + mContentUri);
		if (mContentUri != null) {
			// Content URIs whose host is not "media" return early, which skips the storage and
			// existence checks. The email attachment host sets kindleFireFix, and other hosts set
			// contentScheme and take the name and path from the URI. The media host is resolved to
			// a file path, and other schemes are used as given.
			if (mContentUri.getScheme() != null && mContentUri.getScheme().equals("content")) {
				if (!mContentUri.getHost().equalsIgnoreCase("media")) {
					if (mContentUri.getHost().equalsIgnoreCase("com.amazon.email.attachmentprovider")) {
						kindleFireFix = true;
						return;
					}
					else {
						contentScheme = true;
						fileName = mContentUri.getLastPathSegment();
						filePath = Utils.getFilePathFromPath(mContentUri.getPath());
						return;
					}
				}
				else {
					// A null real path leaves mMediaUri null, so the check below clears the resume
					// point and finishes.
					String realPath = getRealPathFromURI(mContentUri);
					if (realPath != null)
						mMediaUri = Uri.parse(realPath);
				}
			}
			else {
				mMediaUri = mContentUri;
			}
			
			if (mMediaUri != null) {
				// The URI is queried with no projection. When a row comes back, the value in its
				// second column is parsed as a URI and gives the name and path; otherwise
				// mMediaUri gives them directly.
				Cursor c = managedQuery(mMediaUri, null, null, null, null);
				if (c != null && c.moveToFirst()) {
					fileName = Uri.parse(c.getString(1)).getLastPathSegment();
					filePath = Utils.getFilePathFromPath(Uri.parse(c.getString(1)).getPath());
				}
				else {
					fileName = mMediaUri.getLastPathSegment();
					filePath = Utils.getFilePathFromPath(mMediaUri.getPath());
				}
			}
		}
		
		Log.i(TAG, "Got Uri: " + mMediaUri + " | fileName: " + fileName + " | filePath: " + filePath);
		
		// The prefix is rewritten only when the path starts with it. For example, /sdcard/Movies
		// becomes /mnt/sdcard/Movies.
		if (filePath != null && filePath.startsWith("/sdcard"))
			filePath = filePath.replaceFirst("/sdcard", "/mnt/sdcard");
	
		// A failed storage check shows dialog 2. Otherwise, a null media URI, or a non-http URI
		// whose path is not an existing file, clears the saved resume point, saves it and
		// finishes. An https URI skips the file check because its scheme starts with http.
		if (!checkStorage()) {
			showDialog(2);
		}
		else if (mMediaUri == null || ((mMediaUri.getScheme() == null || !mMediaUri.getScheme().startsWith("http")) && !Utils.fileExists(mMediaUri.getPath()))) {
			loadPreferences();
			prefReturnToPlayer = false;
			prefResumeFileName = null;
			prefResumePath = null;
			savePreferences();
			finish();
		}
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
		// Only the URI is replaced. It is not parsed again, so fileName and filePath keep their
		// earlier values.
		mContentUri = intent.getData();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloading the drawable picks the resource variant that fits the new configuration.
		mSplashImg.setImageDrawable(getResources().getDrawable(R.drawable.splash));
	}
	
	/**
	 * Returns null when there is no cursor or no row. The DATA column holds the file path.
	 */
	private String getRealPathFromURI(Uri contentUri) { 
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor == null || !cursor.moveToFirst())
        	return null;
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        return cursor.getString(column_index);
    }
	
	private void showLicenseDialog() {
		SpannableString s = new SpannableString(getLicense());
		Linkify.addLinks(s, Linkify.WEB_URLS); 
		// The dialog cannot be cancelled, so the back key does not dismiss it and the user must
		// choose one of the two buttons.
		AlertDialog d = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle(R.string.license_title)
			.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	// Accepting saves the flag, so later starts skip the dialog, and then starts
	            	// the timed forwarding.
	            	prefLicenseAccepted = true;
	            	savePreferences();
	            	dialog.dismiss();
	            	startForwardHandler();
	            }
			})
			.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	dialog.cancel();
	            	// Declining returns RESULT_OK and clears the resume fields in memory only,
	            	// without saving them, then finishes.
	            	setResult(Activity.RESULT_OK);
	    			prefResumeFileName = null;
	    			prefReturnToPlayer = false;
	    			finish();
	            }
			})
			.setIcon(R.drawable.icon)
			.setMessage(s)
			.create();

		// The message view is looked up after show, once the dialog's content exists, so that the
		// linkified web addresses respond to taps.
		d.show();	
		((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}
}
