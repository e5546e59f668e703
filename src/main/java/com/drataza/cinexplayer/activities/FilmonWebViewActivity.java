/*
 * Shows a web portal in a full-screen WebView and turns taps on channel links into stream
 * playback. loadWebView sets up the WebView and installs a client that sends every navigation to
 * handleUrl. URLs with a channel_id query go to playChannelStream. Any other URL is stored in
 * mPrevUrl and loaded again by the WebView. playChannelStream asks FilmonApiHelper for the stream
 * asynchronously and, from its listener, shows a toast, broadcasts shortcut data for favourite
 * links, or starts GoogleIMAVideoPlayerActivity. mPrevUrl is reloaded when a configuration change
 * rebuilds the WebView, and mIsRescanReqd is read when back is pressed.
 */
package com.drataza.cinexplayer.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.tv.api.FilmonApiHelper;
import com.drataza.cinexplayer.tv.api.IFilmonApiListener;

public class FilmonWebViewActivity extends ActionBarActivity {
    private static final String TAG = FilmonWebViewActivity.class.getName();
    /**
     * Replaced by a fresh WebView on each configuration change, so code must not keep its own
     * reference to an older instance.
     */
    private WebView mWebView = null;
    private ProgressDialog mChannelProgressDialog = null;
    /**
     * Becomes true once a favourite link has been broadcast as a shortcut, and stays true for the
     * life of the activity.
     */
    private boolean mIsRescanReqd = false;
    /**
     * Starts as the portal URL and is overwritten by every non-channel URL that handleUrl sees, so
     * reloads go to the last visited page.
     */
    private String mPrevUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_filmon_webview);
        mWebView = (WebView) findViewById(R.id.webview_for_html_site);
        mPrevUrl = getString(R.string.filmon_portal_url);
        loadWebView();
    }

    /**
     * Needs mWebView to be set first; with no WebView in the layout it does nothing and no page
     * loads.
     */
    private void loadWebView() {
        if (mWebView != null) {
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.getSettings().setSupportZoom(false);
            mWebView.getSettings().setBuiltInZoomControls(false);
            mWebView.setInitialScale(100);
            mWebView.getSettings().setDomStorageEnabled(true);
            // Together with LOAD_NO_CACHE below, this makes each load fetch pages from the network
            // instead of from earlier responses.
            mWebView.clearCache(true);
            mWebView.getSettings().setSupportMultipleWindows(false);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setLoadsImagesAutomatically(true);
            mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.setBackgroundColor(0xff000000);
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mWebView.invalidate();
            // The site receives this fixed agent string instead of the WebView's default one.
            mWebView.getSettings().setUserAgentString(getUserAgent());
            mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            // Every link the page follows passes through handleUrl instead of being loaded
            // directly.
            mWebView.setWebViewClient(new MyWebViewClient());
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.loadUrl(mPrevUrl);
        }
    }

    private String getUserAgent() {
        return "Mozilla/5.0 (Linux; U; en-us; KFTHWI Build/JDQ39) AppleWebKit/535.19 (KHTML, like Gecko) Silk/3.8 Safari/535.19 Silk-Accelerated=true";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // Lets the back/forward history survive the activity being recreated, paired with
            // restoreState below.
            mWebView.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mWebView != null) {
            mWebView.restoreState(savedInstanceState);
        }
    }

    /**
     * Only runs when the activity handles configuration changes itself. The layout is inflated
     * again, so the new WebView must be found before the old one is destroyed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WebView oldWebView = mWebView;
        setContentView(R.layout.activity_filmon_webview);
        mWebView = (WebView) findViewById(R.id.webview_for_html_site);
        if (oldWebView != null) {
            oldWebView.destroy();
        }

        // Reloads mPrevUrl, so the user returns to the last page rather than the portal start
        // page.
        loadWebView();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy so its resources are released while the
        // activity still exists.
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Result code 500 is set only after a favourite shortcut was sent; otherwise the result is
        // left as it is.
        if (mIsRescanReqd) {
            setResult(500);
        }
        finish();
    }

    private void showChannelDetailsProgressDilaog() {
        // Not cancelable, so it stays up until one of the listener callbacks in playChannelStream
        // dismisses it.
        mChannelProgressDialog = new ProgressDialog(this);
        mChannelProgressDialog.setCancelable(false);
        mChannelProgressDialog.setMessage(getString(R.string.feching_channel_details));
        mChannelProgressDialog.show();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            handleUrl(url);
            // Returning true stops the WebView from navigating by itself; handleUrl decides what
            // happens, including any reload.
            return true;
        }
    }

    /**
     * url is the full clicked URL, possibly with "&fav=true", which decides below between sending
     * a shortcut and playing.
     */
    private void playChannelStream(final String url, final String channelId) {
        showChannelDetailsProgressDilaog();
        FilmonApiHelper.getInstance().getChannelStreamAysnc(channelId,
                new IFilmonApiListener() {
                    @Override
                    public void onReceiveChannelStream(final String streamUrl, final String channelTitle, final String channelId) {
                        if (mChannelProgressDialog != null) {
                            mChannelProgressDialog.dismiss();
                        }
                        mChannelProgressDialog = null;

                        if (streamUrl == null) {
                            // The toast is posted to the UI thread because this callback may run
                            // on another thread.
                            runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  Toast.makeText(FilmonWebViewActivity.this,
                                                          getString(R.string.channel_stream_not_availble),
                                                          Toast.LENGTH_LONG).show();
                                              }
                                          }
                            );
                        } else {
                            // A favourite link only sends shortcut data and never starts playback;
                            // the stream URL itself is not put in the broadcast.
                            if (url.contains("&fav=true")) {
                                mIsRescanReqd = true;
                                Log.d(TAG, "------ Sending Channel Id, title and Stream to BrowserActivity to Add Shortcut -----");
                                Intent broadcastIntent = new Intent("ACTION_RECEIVE_SHORTCUTDATA");
                                broadcastIntent.putExtra("SHORTCUT_CHANNEL_ID", channelId);
                                broadcastIntent.putExtra("SHORTCUT_TITLE", channelTitle);
                                // SHORTCUT_URL carries the clicked page URL including "&fav=true",
                                // not the stream URL.
                                broadcastIntent.putExtra("SHORTCUT_URL", url);
                                sendBroadcast(broadcastIntent);
                            } else {
                                // The clicked URL becomes the referrer passed to the ad player.
                                launchVideoPlayerActivity(url, streamUrl, channelTitle, channelId);
                            }
                        }
                    }

                    @Override
                    public void onInitResponseRecvd(String sessionKey) {
                    }

                    @Override
                    public void onError() {
                        // The dialog dismissal and toast both run on the UI thread, so a
                        // connection failure always leaves the screen usable.
                        runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              if (mChannelProgressDialog != null) {
                                                  mChannelProgressDialog.dismiss();
                                              }
                                              mChannelProgressDialog = null;

                                              Toast.makeText(FilmonWebViewActivity.this,
                                                      getString(R.string.conn_lost),
                                                      Toast.LENGTH_LONG).show();
                                          }
                                      }
                        );
                    }
                }
        );
    }

    /**
     * Returns true when the URL was handled and false for null or when an exception was caught;
     * the WebView client ignores the result.
     */
    private boolean handleUrl(String url) {
        boolean retVal = false;
        if (url != null) {
            try {
                Log.d(TAG, "----------- URL: " + url);
                // The channel id is everything after "?channel_id=" once "&fav=true" is removed.
                // For example, "…/tv?channel_id=42&fav=true" gives "42". Any later parameter is
                // dropped, so "?channel_id=42&x=1" gives "42".
                if (url.contains("?channel_id=")) {
                    String webUrl = url.replace("&fav=true", "");
                    int index = webUrl.indexOf("?channel_id=");
                    String channelId = webUrl.substring(index + "?channel_id=".length());
                    int end = channelId.indexOf('&');
                    if (end >= 0) {
                        channelId = channelId.substring(0, end);
                    }
                    // The original URL is passed on so the fav flag can still be seen in
                    // playChannelStream.
                    playChannelStream(url, channelId);
                } else {
                    mPrevUrl = url;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Reads mPrevUrl when the runnable runs, not when it was posted, so a
                            // newer URL stored in the meantime wins.
                            mWebView.loadUrl(mPrevUrl);
                        }
                    };
                    // The Handler binds to the current thread's looper, so the load runs about 100
                    // ms after this callback returns.
                    new Handler().postDelayed(runnable, 100);
                }
                retVal = true;
            } catch (Exception ex) {
                // Any failure in parsing or loading is only logged, and the method returns false.
                ex.printStackTrace();
            }
        }
        return retVal;
    }

    private void launchVideoPlayerActivity(String referrerUrl, String channelStreamUrl, String channelTitle, String channelId) {
        // Uses the application context; the four extras are read back in
        // GoogleIMAVideoPlayerActivity.onCreate.
        Intent intent = new Intent(getApplicationContext(), GoogleIMAVideoPlayerActivity.class);
        intent.putExtra(GoogleIMAVideoPlayerActivity.EXTRA_CHANNEL_STREAM_URL, channelStreamUrl);
        intent.putExtra(GoogleIMAVideoPlayerActivity.EXTRA_CHANNEL_TITLE, channelTitle);
        intent.putExtra(GoogleIMAVideoPlayerActivity.EXTRA_CHANNEL_ID, channelId);
        intent.putExtra(GoogleIMAVideoPlayerActivity.EXTRA_REFERRER_URL, referrerUrl);
        startActivity(intent);
    }
}
