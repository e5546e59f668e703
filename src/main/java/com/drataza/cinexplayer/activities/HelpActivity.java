/*
 * Shows a help page in a WebView, loaded from the help_url string resource, when the device is
 * online, and otherwise shows dialog id 5. Destroying the activity clears and destroys the
 * WebView, and the back key clears the inherited resume fields before the default key handling
 * runs.
 */
package com.drataza.cinexplayer.activities;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.drataza.cinexplayer.core.R;

public class HelpActivity extends BaseActivity {
	public static final String TAG = "HelpActivity";
	private WebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help_layout);
		mWebView = (WebView)findViewById(R.id.webview);
		
		// The WebView is configured and loaded only when online. Offline, it stays untouched and
		// only the dialog is shown through showDialog.
		if (isOnline()) {
			// Passing true also drops the disk cache, so each visit fetches the page fresh.
			mWebView.clearCache(true);
			
			mWebView.getSettings().setSupportMultipleWindows(false);
			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setSupportZoom(true);
			mWebView.setBackgroundColor(Color.BLACK);
			mWebView.loadUrl(getResources().getString(R.string.help_url));
			// The scale is given in percent, so 100 shows the page at its unscaled size.
			mWebView.setInitialScale(100);			
		} else {
			showDialog(5);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is cleared and destroyed when the activity is destroyed. A
		// NullPointerException here is only logged.
		try {
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.destroy();
		}
		catch (NullPointerException n) {
			n.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                        // Handle android keys back button
                        Log.v(TAG,
                                        "Back key pressed, setting returnToPlayer=false ");
                        // The result and the cleared fields are set before super.onKeyDown, so
                        // they are in place when the default back handling closes the activity.
                        // The fields change in memory only and are not saved here.
                        setResult(RESULT_OK);
                        prefResumeFileName = null;
                        prefReturnToPlayer = false;
                        break;
                default:
                        break;
                }

                return super.onKeyDown(keyCode, event);
        }
	
}
