package com.drataza.cinexplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of the phone's web engine, which Robolectric's WebView leaves out: it fetches
 * what a WebView was asked to load (from this machine only) and hands a page to the view's clients
 * and history, and anything else to its download listener, as WebView does.
 */
public final class WebEngine {

	private WebEngine() {
	}

	/** Loads the URL the WebView was last asked to load. */
	public static void load(WebView view) throws IOException {
		ShadowWebView web = shadowOf(view);
		String url = web.getLastLoadedUrl();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		String type = connection.getContentType();
		long length = connection.getContentLengthLong();
		connection.getInputStream().close();
		if (type != null && type.startsWith("text/html")) {
			web.pushEntryToHistory(url);
			web.getWebViewClient().onPageStarted(view, url, null);
			web.getWebChromeClient().onProgressChanged(view, 100);
			web.getWebViewClient().onPageFinished(view, url);
		} else {
			web.getDownloadListener().onDownloadStart(url, view.getSettings().getUserAgentString(),
					connection.getHeaderField("Content-Disposition"), type, length);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user taps a link of the page shown (href relative to it): the client decides, then the engine loads. */
	public static void tap(WebView view, String href) throws IOException {
		String url = new URL(new URL(view.getUrl()), href).toString();
		ReflectionHelpers.setField(shadowOf(view), "lastUrl", null);
		if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
			view.loadUrl(url);
		}
		if (shadowOf(view).getLastLoadedUrl() != null) {
			load(view);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
