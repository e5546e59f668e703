/*
 * Shows a bundled local HTML page in a black-background WebView with JavaScript and zoom enabled,
 * but only when isOnline() reports a connection; otherwise it shows dialog 5 and loads nothing.
 * Pressing Back sets an OK result and clears the inherited resume-file and return-to-player
 * preferences before the normal back handling runs.
 */
package com.drataza.cinexplayer.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.drataza.cinexplayer.core.R;

public class AddMoviesActivity extends BaseActivity {
    private static final String TAG = "AddMoviesActivity";
    
    private WebView mWebView;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "in onCreate");
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_movies_layout);
        
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setBackgroundColor(Color.BLACK);
        
        // Without a connection the WebView stays empty on its black background, and only the
        // dialog is shown.
        if(isOnline()) {
            mWebView.getSettings().setSupportMultipleWindows(false);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setSupportZoom(true);
            mWebView.loadUrl("file:///android_asset/add_movies.html");
        } else {
            showDialog(5);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            Log.v(TAG, "Back key pressed, setting returnToPlayer=false ");            
                
            setResult(RESULT_OK);
            // Clearing these before the activity closes means the caller gets no pending file to
            // resume and does not return to the player.
            prefResumeFileName = null;
            prefReturnToPlayer = false;            
            break;
        }
        
        // The Back case only records state and does not consume the key, so the default handling
        // still finishes the activity.
        return super.onKeyDown(keyCode, event);
    }
}
