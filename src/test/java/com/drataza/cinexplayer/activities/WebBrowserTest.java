/*
 * Serves a small site from a local NanoHTTPD on port 8090, opens the library's browser view on its
 * start page, and acts through the address bar, toolbar buttons, popups and dialogs. tap and
 * tapInPopup click and then idle the main looper, so any posted work has run before each check;
 * WebEngine loads pages and taps links in the WebView. The tests cover navigation and history,
 * sharing and favourites, and link actions for video, HLS and other files. They also cover the
 * shortcuts and downloads those actions add to the library list.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.drataza.cinexplayer.Favourite;
import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.NewUser;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.WebEngine;
import com.drataza.cinexplayer.core.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The library's web browser (start page browser_start_url, served here) and its download links. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {

	/**
	 * The Robolectric application, used for strings, popups, services and broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private NanoHTTPD web;
	private BrowserActivity library;
	private WebView page;

	@Before
	public void setUp() throws Exception {
		// Any .html path or / gets a page with a single link to two.html; any other path gets the
		// body "data", typed video/mp4 for .mp4 and application/zip otherwise, .m3u8 included.
		web = new NanoHTTPD("127.0.0.1", 8090) {
			@Override
			public Response serve(IHTTPSession session) {
				String uri = session.getUri();
				if (uri.endsWith(".html") || uri.equals("/")) {
					return newFixedLengthResponse(Response.Status.OK, "text/html", "<a href=\"two.html\">two</a>");
				}
				return newFixedLengthResponse(Response.Status.OK, uri.endsWith(".mp4") ? "video/mp4" : "application/zip", "data");
			}
		};
		// Runs on daemon threads, so the server never keeps the JVM alive; tearDown stops it to
		// free the fixed port for the next test.
		web.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		library = Library.open().get();
		NewUser.leavesTheAddMoviesPage(library);
		// Switches the library to its browser view before the WebView is looked up.
		library.findViewById(R.id.browser_view_radio).performClick();
		page = (WebView) library.findViewById(R.id.webview);
		WebEngine.load(page);
	}

	@After
	public void tearDown() {
		web.stop();
	}

	private void tap(int id) {
		library.findViewById(id).performClick();
		// Idling runs whatever the click posted before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tapInPopup(int id) {
		// Takes the latest popup the application shadow recorded, so it must come from the tap
		// just before.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browsesFromTheStartPageWithHistoryShareAndFavourites() throws Exception {
		String start = app.getString(R.string.browser_start_url);
		EditText address = (EditText) library.findViewById(R.id.web_url);
		assertEquals(start, address.getText().toString());
		assertFalse(library.findViewById(R.id.web_back).isEnabled());

		type(start.substring("http://".length()) + "two.html");
		WebEngine.load(page);
		assertEquals(start + "two.html", address.getText().toString());
		assertTrue(library.findViewById(R.id.web_back).isEnabled());
		tap(R.id.web_back);
		assertEquals(start, page.getUrl());
		assertTrue(library.findViewById(R.id.web_forward).isEnabled());
		tap(R.id.web_forward);
		assertEquals(start + "two.html", page.getUrl());
		tap(R.id.web_reload);
		// Counts the reload calls the WebView received.
		assertEquals(1, shadowOf(page).getReloadInvocations());
		// Reports a page start by hand so the stop button has a load to end; after stop, reload
		// shows again.
		page.getWebViewClient().onPageStarted(page, page.getUrl(), null);
		tap(R.id.web_stop);
		assertEquals(View.VISIBLE, library.findViewById(R.id.web_reload).getVisibility());

		tap(R.id.web_share);
		tapInPopup(R.id.share_share);
		Intent chooser = shadowOf(library).getNextStartedActivity();
		// The share chooser wraps the actual intent, whose text is the current address.
		assertEquals(start + "two.html", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		tap(R.id.web_share);
		// Sharing to favourites asks for a name, which is stored as the first favourite.
		tapInPopup(R.id.share_fav);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.fav_name)).setText("Two");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		assertEquals("Two", library.getDataAdapter().getFavourites().get(0).getName());

		tap(R.id.web_fav);
		tapInPopup(R.id.fav_fav);
		ListView favourites = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fav_list);
		assertEquals(1, favourites.getAdapter().getCount());
		// Confirming with yes removes the favourite from the data and from the open list.
		longPress(favourites, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
		assertEquals(0, library.getDataAdapter().getFavourites().size());
		assertEquals(0, favourites.getAdapter().getCount());

		tap(R.id.web_fav);
		tapInPopup(R.id.fav_history);
		ListView history = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.history_list);
		// Two visits are listed, the start page first.
		assertEquals(2, history.getAdapter().getCount());
		assertEquals(start, history.getAdapter().getItem(0));
	}

	@Test
	public void aVideoLinkOffersShortcutDownloadAndPlayOtherLinksDownload() throws Exception {
		String clip = app.getString(R.string.browser_start_url) + "clip.mp4";
		// Tapping a video link opens a popup of actions rather than acting at once.
		WebEngine.tap(page, "clip.mp4");
		tapInPopup(R.id.create_shortcut);
		EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.shortcut_name);
		// The name is prefilled from the link's file name.
		assertEquals("clip.mp4", name.getText().toString());
		name.setText("Clip");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		assertEquals(app.getString(R.string.shortcut_added), ShadowToast.getTextOfLatestToast());

		WebEngine.tap(page, "clip.mp4");
		tapInPopup(R.id.download_file);
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		// The library keeps the id of its last download request.
		long id = library.lastDownload;
		assertEquals(clip, shadowOf(downloads.getRequest(id)).getUri().toString());
		WebEngine.tap(page, "notes.zip");
		// The zip link skips the popup and adds a second request at once.
		assertEquals("other types download at once", 2, downloads.getRequestCount());
		File saved = new File(shadowOf(downloads.getRequest(id)).getDestination().getPath());
		// The served body is written to the request's destination, then the completion broadcast
		// with that id is sent; idling delivers it to the receiver.
		Files.copy(new URL(clip).openStream(), saved.toPath());
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());

		WebEngine.tap(page, "clip.mp4");
		tapInPopup(R.id.play_file);
		assertTrue(HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 5000));
		assertEquals(clip, shadowOf(library).getNextStartedActivity().getStringExtra("uri"));

		// Leaving the browser rescans storage; rows are matched by alias where one is set, and by
		// file name otherwise.
		library.onBackPressed();
		final ListView list = (ListView) library.findViewById(R.id.movie_list);
		assertTrue("the rescan finds the download", HostDevice.runUntil(() -> names(list).contains("clip.mp4"), 10000));
		// The shortcut named Clip has its own row and plays the link address.
		list.performItemClick(null, names(list).indexOf("Clip"), 0);
		assertTrue(HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 5000));
		assertEquals("the shortcut plays its link", clip, shadowOf(library).getNextStartedActivity().getStringExtra("uri"));
	}

	@Test
	public void anHlsLinkBecomesAShortcutThatPlaysTheStream() throws Exception {
		// An HLS link goes straight to the shortcut name dialog, with no popup.
		WebEngine.tap(page, "live.m3u8");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.shortcut_name)).setText("Live");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		library.onBackPressed();
		final ListView list = (ListView) library.findViewById(R.id.movie_list);
		assertTrue("the shortcut is listed", HostDevice.runUntil(() -> names(list).contains("Live"), 10000));
		list.performItemClick(null, names(list).indexOf("Live"), 0);
		assertTrue(HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 5000));
		Intent player = shadowOf(library).getNextStartedActivity();
		// Streams open in NativePlayerActivity.
		assertEquals(NativePlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(app.getString(R.string.browser_start_url) + "live.m3u8", player.getStringExtra("uri"));
	}

	@Test
	public void anHttpsAddressIsLoadedAsTyped() {
		type("https://127.0.0.1:8090/two.html");
		// An address that has a scheme is loaded unchanged.
		assertEquals("https://127.0.0.1:8090/two.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void removingAFavouriteKeepsTheListOpenAndTheRestInPlace() {
		// Both favourites are added through the data adapter directly, without the dialog.
		library.getDataAdapter().addFavourite(new Favourite("One", "http://127.0.0.1:8090/one.html"));
		library.getDataAdapter().addFavourite(new Favourite("Two", "http://127.0.0.1:8090/two.html"));
		tap(R.id.web_fav);
		tapInPopup(R.id.fav_fav);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView favourites = (ListView) dialog.findViewById(R.id.fav_list);
		longPress(favourites, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
		// Removing a favourite does not navigate: the page stays on the start URL.
		assertTrue("the list stays open", dialog.isShowing());
		assertEquals(app.getString(R.string.browser_start_url), page.getUrl());

		// Two has moved up to row 0, and clicking it loads its address.
		favourites.performItemClick(null, 0, 0);
		assertEquals("http://127.0.0.1:8090/two.html", shadowOf(page).getLastLoadedUrl());
	}

	/** The user types an address and presses Enter. */
	private void type(String address) {
		EditText bar = (EditText) library.findViewById(R.id.web_url);
		bar.setText(address);
		bar.onEditorAction(EditorInfo.IME_NULL);
	}

	/** A long press; when the list's listener leaves it unhandled, the list goes on to a click as Android does. */
	private static void longPress(ListView list, int position) {
		// The listener is called directly, with no row view.
		if (!list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0)) {
			list.performItemClick(null, position, 0);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			MediaFile file = (MediaFile) list.getAdapter().getItem(i);
			// A shortcut's alias is used as its row name; other rows use the file name.
			names.add(file.getAlias() != null ? file.getAlias() : file.getFileName());
		}
		return names;
	}
}
