/*
 * Intercepts every link the WebView follows: a URL holding '&' with text after it is played as
 * media from its part before the first '&', and any other URL is loaded again in the same view.
 */
package com.drataza.cinexplayer.browser;

import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.activities.BaseActivity;
import com.drataza.cinexplayer.activities.BrowserActivity;

public class CXPNowWebViewClient extends WebViewClient {
    private static final String TAG = "CXPNowWebViewClient";

    private BaseActivity mActivity;

    public CXPNowWebViewClient(BaseActivity act) {
        mActivity = act;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String[] urlParts = url.split("&");
        // split never returns null, and a trailing '&' yields one part, so "page&" is loaded
        // rather than played.
        if (urlParts != null && urlParts.length > 1) {
            Log.i(TAG, "Found CXP Now URL: " + urlParts[0]);
            MediaFile mediaFile = new MediaFile(urlParts[0], mActivity);
            if (mActivity instanceof BrowserActivity) {
                ((BrowserActivity) mActivity).playMedia(mediaFile);
            }
        } else {
            // Up to Honeycomb, forcedesktop=true is appended as a query, e.g. page becomes
            // page?forcedesktop=true.
            view.loadUrl((Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) ? (url + (url.contains("?") ? "&" : "?") + "forcedesktop=true") : url);
        }
        return true;
    }
}
