/*
 * Shared base for activities that host a browser: onCreate obtains the DownloadManager, registers
 * the download-complete and notification-click receivers (released again in onDestroy) and picks
 * up any saved WebView state passed in the launching intent. loadBrowser, when called, sets up the
 * main WebView once, either restoring that state or loading a start page, and attaches a download
 * listener that either queues the file or, for streaming MIME types, opens a popup to play,
 * download or add a shortcut. loadCXPNowView loads the cxp_now page, and onBackPressed walks that
 * page's history before falling back to the default back handling.
 */
package com.drataza.cinexplayer.activities;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.browser.CXPNowWebViewClient;
import com.drataza.cinexplayer.browser.CXPWebViewClient;
import com.drataza.cinexplayer.core.R;

import java.io.File;
import java.util.Arrays;

/**
 * Base for activities that host the main browser WebView (R.id.webview) and an optional cxp_now
 * WebView. It also downloads files through DownloadManager.
 */
public class BaseBrowserActivity extends BaseActivity {

    private static final String TAG = "BaseBrowserActivity";
    protected WebView mWebView;
    protected CXPWebViewClient mPortWebViewClient;
    protected CXPNowWebViewClient mCXPNowWebViewClient;
    protected WebView mCXPNowView;
    protected DownloadManager mDownMgr = null;
    /**
     * Holds the id returned by the most recent enqueue; it stays -1 until the first download is
     * queued.
     */
    protected long lastDownload = -1L;
    protected View mBrowserLayout;
    /**
     * Set in onCreate from the "webview_state" intent extra; when present, loadBrowser restores it
     * instead of loading a start URL.
     */
    protected Bundle mWebviewState;    
    /**
     * Rebuilt on every streaming-type download; the shortcut dialog also dismisses it if it is
     * still showing.
     */
    protected PopupWindow mDownloadActionPopup;  

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // mDownMgr is assigned only here, and queueDownload depends on it: every build downloads.
        mDownMgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Both receivers must stay registered for the activity's lifetime, because onDestroy
        // unregisters them unconditionally and unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(onNotificationClick,
                new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        
        // getExtras() is null when the intent carries no extras, so the guard avoids a
        // NullPointerException and leaves mWebviewState null.
        if (getIntent().getExtras() != null) {
            mWebviewState = getIntent().getExtras().getBundle("webview_state");
        }
    } 
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(onComplete);
        unregisterReceiver(onNotificationClick);
    }
    
    /**
     * The view lookup happens once; layouts without R.id.cxp_now leave it null, and then nothing
     * is configured or loaded. Each call that finds the view creates a fresh client and reloads
     * the page.
     */
    protected void loadCXPNowView() {
        if (mCXPNowView == null) {            
            mCXPNowView = (WebView) findViewById(R.id.cxp_now);
        }

        if (mCXPNowView != null) {
            mCXPNowWebViewClient = new CXPNowWebViewClient(this);
                        
            mCXPNowView.getSettings().setBuiltInZoomControls(true);
            mCXPNowView.getSettings().setBuiltInZoomControls(false);
            mCXPNowView.getSettings().setJavaScriptEnabled(true);
            mCXPNowView.getSettings().setLoadsImagesAutomatically(true);
            mCXPNowView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mCXPNowView.getSettings().setAllowFileAccess(true);
            
            String cxpNowUrl = getString(R.string.cxp_now_url);

            // Handle case for devices with older Android versions - force desktop
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
                // For example, on API 11 or lower the request becomes the cxp_now_url resource
                // with "?forcedesktop=true" appended.
                cxpNowUrl += "?forcedesktop=true";
                
                // The page starts at 60 percent scale, so more of the desktop layout fits on
                // screen.
                mCXPNowView.setInitialScale(60);
                mCXPNowView.setBackgroundColor(Color.BLACK);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                
                mCXPNowView.getSettings().setUserAgentString("Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
                mCXPNowView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            }
            
            mCXPNowView.setWebViewClient(mCXPNowWebViewClient);
            mCXPNowView.loadUrl(cxpNowUrl);
        }
    }
    
    @Override
    public void onBackPressed() {                
        // Back is passed to the default handler when the cxp_now view is absent, hidden, or on its
        // first history entry (index 0 or less); only from index 1 upward does Back step the
        // WebView back a page.
        if ((mCXPNowView == null) || (mCXPNowView.getVisibility() != View.VISIBLE)
          ||(mCXPNowView.copyBackForwardList().getCurrentIndex() <= 0)) {
              
            super.onBackPressed();
        } else {
            mCXPNowView.goBack();
        }
    }
    
    /**
     * The mWebView null check makes setup run only on the first call that finds R.id.webview, and
     * later calls do nothing. The client receives the restored page's current URL when state was
     * saved; otherwise it receives the start URL just loaded.
     */
    protected void loadBrowser() {
        String startUrl;
        
        if (mWebView == null) {
            mWebView = (WebView) findViewById(R.id.webview);
                        
            if (mWebView != null) {                
                mWebView.getSettings().setBuiltInZoomControls(true);

                if (mWebviewState != null) {
                    Log.i(TAG, "Found saved state: " + mWebviewState);
                    mWebView.restoreState(mWebviewState);
                    mPortWebViewClient = new CXPWebViewClient(mBrowserLayout, 
                            mWebView.copyBackForwardList().getCurrentItem().getUrl(), this);
                } else {
                    if (mMediaFile != null && mMediaFile.hasImdbId()) {
                        startUrl = "http://m.imdb.com/title/tt" + mMediaFile.getImdbId() + "/";
                    } else {
                        startUrl = getResources().getString(R.string.browser_start_url);
                    }

                    mWebView.loadUrl(startUrl);
                    mWebView.setInitialScale(100);
                    mPortWebViewClient = new CXPWebViewClient(mBrowserLayout, 
                            startUrl, this);
                }
                    
                // Passing true clears the disk cache files as well as the memory cache.
                mWebView.clearCache(true);
                mWebView.getSettings().setSupportMultipleWindows(false);
                mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);                
                mWebView.getSettings().setJavaScriptEnabled(true);                
                mWebView.setWebViewClient(mPortWebViewClient);
                mWebView.setDownloadListener(new DownloadListener() {
                    // Handle the user clicking on a download link
                    public void onDownloadStart(String url, String userAgent,
                            String contentDisposition, String mimetype,
                            long contentLength) {

                        Log.i(TAG, "Requesting a download: " + url + " : " + mimetype);
                        // The MIME type is upper-cased before the lookup, so streaming_types
                        // entries must be upper case; "video/mp4" is checked as "VIDEO/MP4". A
                        // match opens the play/download/shortcut popup, and any other type is
                        // queued for download at once.
                        if (Arrays.asList(getResources().getStringArray(R.array.streaming_types)).contains(mimetype.toUpperCase())) {
                            Log.i(TAG, "Showing download action menu");
                            showDownloadActionPopup(url);
                        } else {
                            queueDownload(url);
                        }
                    }
                });

    
                mWebView.setWebChromeClient(new WebChromeClient() {            
                    public void onProgressChanged(WebView view, int newProgress) {
                        // Once loading reaches 100 percent, the client removes its progress
                        // indicator; mPortWebViewClient is always assigned before this callback is
                        // attached.
                        if (newProgress >= 100) {
                            mPortWebViewClient.removeProgress();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * A new PopupWindow is built each time. The inflated choice layout is measured with
     * UNSPECIFIED specs so the popup can be sized to its content.
     */
    private void showDownloadActionPopup(final String url) {        

        mDownloadActionPopup = new PopupWindow(this);         
        LinearLayout popupContainer = (LinearLayout)findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        
        View popupView = layoutInflater.inflate(R.layout.popup_download_choice, popupContainer);
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        
        TextView playFile = (TextView) popupView.findViewById(R.id.play_file);
        TextView downloadFile = (TextView) popupView.findViewById(R.id.download_file);
        TextView createShortcut = (TextView) popupView.findViewById(R.id.create_shortcut);
        
        playFile.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {                
                // In a player activity, the browser state is saved into a bundle and handed over
                // with the URI; in a BrowserActivity, the URL is wrapped in a MediaFile and
                // played. In any other subclass nothing plays, but the popup still closes.
                if (BaseBrowserActivity.this instanceof PlayerActivityBase) {
                    Bundle webViewBundle = new Bundle();
                    mWebView.saveState(webViewBundle);
                    ((PlayerActivityBase)BaseBrowserActivity.this).playRequestedUri(Uri.parse(url), webViewBundle);
                } else if (BaseBrowserActivity.this instanceof BrowserActivity) {
                    ((BrowserActivity)BaseBrowserActivity.this).playMedia(new MediaFile(Uri.parse(url)),
                        false, url, null);
                }
                
                mDownloadActionPopup.dismiss();
            }            
        });
         
        downloadFile.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {                
                queueDownload(url);                
                mDownloadActionPopup.dismiss();
            }            
        });
        
        // This option leaves the popup open; the shortcut dialog's OK and Cancel buttons close it.
        createShortcut.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Showing create shortcut dialog");
                showAddShortcutDialog(Uri.parse(url));
            }
        });
        
        mDownloadActionPopup.setContentView(popupView);
        mDownloadActionPopup.setFocusable(true);
        mDownloadActionPopup.setWidth(popupView.getMeasuredWidth());
        mDownloadActionPopup.setHeight(popupView.getMeasuredHeight());
        // Giving the focusable popup a non-null background lets it be dismissed by an outside
        // touch or by Back.
        mDownloadActionPopup.setBackgroundDrawable(new BitmapDrawable()); 

        mDownloadActionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // The popup is centred over the main WebView, which is already set because this method is
        // reached only through that WebView's download listener.
        mDownloadActionPopup.showAtLocation(mWebView, Gravity.CENTER, 0, 0);
    }
    
    /**
     * The name field starts with the URI's last path segment, e.g. "movie.mp4" for
     * .../videos/movie.mp4. OK stores the URI as a MediaFile with the typed alias, confirms with a
     * toast and, in a BrowserActivity, refreshes the shown folders. Both buttons close the dialog
     * and any open download popup.
     */
    public void showAddShortcutDialog(final Uri uri) {
        final Dialog dialog = new Dialog(this, R.style.dialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_shortcut_dialog);
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
        final EditText shortcut = (EditText) dialog
                .findViewById(R.id.shortcut_name);

        shortcut.setText(uri.getLastPathSegment());

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MediaFile mf = new MediaFile(uri.toString(), 1);
                mf.setAlias(shortcut.getText().toString());
                getDataAdapter().addShortcut(mf, BaseBrowserActivity.this);
                Toast.makeText(BaseBrowserActivity.this, R.string.shortcut_added, Toast.LENGTH_LONG).show();
                
                if (BaseBrowserActivity.this instanceof BrowserActivity) {
                    ((BrowserActivity)BaseBrowserActivity.this).showNewFolders();
                }
                                
                dialog.dismiss();
                if (mDownloadActionPopup != null && mDownloadActionPopup.isShowing()) {
                    mDownloadActionPopup.dismiss();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (mDownloadActionPopup != null && mDownloadActionPopup.isShowing()) {
                    mDownloadActionPopup.dismiss();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }    
    
    private void queueDownload(String url) {
        
        File downDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // This makes sure the public Downloads directory exists before DownloadManager writes into
        // it; the result is ignored, since mkdirs also returns false when the directory already
        // exists.
        downDir.mkdirs();
        
        Uri uri = Uri.parse(url);
        final String filename = uri.getLastPathSegment() != null
                ? uri.getLastPathSegment() : URLUtil.guessFileName(url, null, null);
        final String host = uri.getHost();
        Toast.makeText(this, R.string.download_started, Toast.LENGTH_LONG).show();        
        // The last path segment, or a name guessed from the URL when there is none, is used as
        // both the title and the file name, and the host as the
        // description. Mobile or Wi-Fi is allowed, roaming is not. Only the most recent download
        // id is kept.
        lastDownload = mDownMgr.enqueue(new DownloadManager.Request(uri)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setAllowedOverRoaming(false).setTitle(filename).setDescription(host)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename));        
    }
    
    /**
     * Each completion broadcast received shows a toast and requests a media rescan through
     * sendRescanMessage.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            Toast.makeText(ctxt, R.string.download_complete, Toast.LENGTH_LONG).show();
            sendRescanMessage();
        }
    };

    BroadcastReceiver onNotificationClick = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            // In a player activity, the share-picking flag is set before the downloads screen
            // opens.
            if (BaseBrowserActivity.this instanceof PlayerActivityBase) {
                ((PlayerActivityBase)BaseBrowserActivity.this).setPickingShare(true);
            }
            Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // NEW_TASK is set on the intent that opens the system's list of downloads, launched
            // with request code 12.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(i, 12);
        }
    };
}
