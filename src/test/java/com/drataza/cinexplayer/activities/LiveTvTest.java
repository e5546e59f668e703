/*
 * Exercises live TV end to end. A local TvApiServer serves a two-channel table, the library opens
 * FilmonWebViewActivity, and WebEngine loads the page and taps links in its WebView. Each channel
 * link passes through GoogleIMAVideoPlayerActivity to StreamVideoPlayerActivity. setUp starts the
 * server before opening the library, and tearDown stops both the server and HostDevice. The
 * helpers wait for the next started activity and then start it, so every screen in the chain is
 * driven explicitly. The tests cover playback to completion, favourites becoming library entries,
 * stream errors, a lost network, an unknown channel, an unreachable service and a restarted
 * server.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.VideoView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.NewUser;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.WebEngine;
import com.drataza.cinexplayer.core.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.tv.TvApiServer;

/** Live TV: the TV tab, the portal of the TV service (its stand-in here), channels and favourites. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {

	/**
	 * Stream URL of channel 1; the tests compare the player's video path with it to prove which
	 * channel was resolved.
	 */
	private static final String NEWS = "http://127.0.0.1:8094/hls/news.m3u8";

	private final Application app = RuntimeEnvironment.getApplication();
	private TvApiServer tv;
	private BrowserActivity library;

	@Before
	public void setUp() throws Exception {
		// One channel per line as id|name|stream URL: channel 1 is News One and channel 2 is
		// Music.
		tv = new TvApiServer(TvApiServer.PORT, "1|News One|" + NEWS + "\n2|Music|http://127.0.0.1:8094/hls/music.m3u8\n");
		tv.start(TvApiServer.SOCKET_READ_TIMEOUT, true);
		library = Library.open().get();
		// Leaves the add-movies page first, so the later menu and tab clicks act on the library
		// itself.
		NewUser.leavesTheAddMoviesPage(library);
	}

	@After
	public void tearDown() {
		tv.stop();
		HostDevice.shutDown();
	}

	private static <T extends Activity> T next(final Activity from) throws Exception {
		// Polls up to 5000 ms because the next screen is started asynchronously, and startNext
		// then builds that activity. T is inferred from the assignment, so a different screen
		// fails with a ClassCastException.
		assertTrue("a screen opens", HostDevice.runUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 5000));
		return HostDevice.startNext(from);
	}

	private FilmonWebViewActivity openPortal() throws Exception {
		// Menu item 9 opens the portal; its first loaded URL must be filmon_portal_url before
		// WebEngine.load renders the page so its links can be tapped.
		shadowOf(library).clickMenuItem(9);
		FilmonWebViewActivity portal = next(library);
		WebView page = (WebView) portal.findViewById(R.id.webview_for_html_site);
		assertEquals(app.getString(R.string.filmon_portal_url), shadowOf(page).getLastLoadedUrl());
		WebEngine.load(page);
		return portal;
	}

	private static void tapInPortal(FilmonWebViewActivity portal, String href) throws Exception {
		WebEngine.tap((WebView) portal.findViewById(R.id.webview_for_html_site), href);
	}

	/** The ad screen (no ad comes) hands on to the stream player. */
	private static StreamVideoPlayerActivity streamAfterAd(Activity from) throws Exception {
		GoogleIMAVideoPlayerActivity ad = next(from);
		StreamVideoPlayerActivity stream = next(ad);
		assertTrue(ad.isFinishing());
		return stream;
	}

	private void toast(int text) throws Exception {
		final String expected = app.getString(text);
		// Toasts are posted after network work, so the latest toast text is polled rather than
		// read once.
		assertTrue(expected, HostDevice.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	private static VideoView video(StreamVideoPlayerActivity stream) {
		return (VideoView) stream.findViewById(R.id.video_view);
	}

	@Test
	@Config(qualifiers = "large")
	public void theTvTabOpensThePortalAndAChannelPlaysAfterTheAdUntilItsEnd() throws Exception {
		// On a large screen the TV tab radio button opens the portal instead of the menu.
		library.findViewById(R.id.liveview_radio).performClick();
		FilmonWebViewActivity portal = next(library);
		WebView page = (WebView) portal.findViewById(R.id.webview_for_html_site);
		WebEngine.load(page);
		assertEquals(app.getString(R.string.filmon_portal_url), page.getUrl());

		tapInPortal(portal, "/tv/channel?channel_id=1");
		StreamVideoPlayerActivity stream = streamAfterAd(portal);
		assertEquals(NEWS, shadowOf(video(stream)).getVideoPath());
		assertTrue(video(stream).isPlaying());

		// Completion is simulated by calling the VideoView's listener directly with a null player.
		shadowOf(video(stream)).getOnCompletionListener().onCompletion(null);
		assertTrue("the stream screen closes at the end", stream.isFinishing());

		// The same channel with a trailing &from parameter must still resolve to channel 1, so the
		// id ends at the next parameter.
		tapInPortal(portal, "/tv/channel?channel_id=1&from=home");
		assertEquals("a later parameter is not part of the id", NEWS, shadowOf(video(streamAfterAd(portal))).getVideoPath());
	}

	@Test
	public void aFavouriteBecomesALibraryShortcutThatPlaysTheChannel() throws Exception {
		FilmonWebViewActivity portal = openPortal();
		// fav=true adds the channel as a shortcut instead of playing it, which the shortcut_added
		// toast confirms.
		tapInPortal(portal, "/tv/channel?channel_id=2&fav=true");
		toast(R.string.shortcut_added);
		// A real file is added too, so the rescan after returning finds two entries: the recording
		// and the Music shortcut.
		new FileOutputStream(new File(HostDevice.mountExternalStorage(null), "Recorded.mp4")).close();
		portal.onBackPressed();
		// Robolectric does not deliver activity results by itself, so the portal's result code is
		// handed to the library here.
		shadowOf(library).receiveResult(shadowOf(library).getNextStartedActivityForResult().intent, shadowOf(portal).getResultCode(), null);

		final ListView list = (ListView) library.findViewById(R.id.movie_list);
		assertTrue("returning from the portal rescans", HostDevice.runUntil(() -> list.getAdapter().getCount() == 2, 10000));
		// Only the shortcut has an alias, so this picks the Music row whatever order the scan
		// produced.
		int music = ((MediaFile) list.getAdapter().getItem(0)).getAlias() != null ? 0 : 1;
		assertEquals("Music", ((MediaFile) list.getAdapter().getItem(music)).getAlias());
		list.performItemClick(null, music, 0);
		StreamVideoPlayerActivity stream = streamAfterAd(library);
		assertEquals("http://127.0.0.1:8094/hls/music.m3u8", shadowOf(video(stream)).getVideoPath());
	}

	@Test
	public void theStreamScreenClosesOnAnErrorAndOnALostNetwork() throws Exception {
		FilmonWebViewActivity portal = openPortal();
		tapInPortal(portal, "/tv/channel?channel_id=1");
		StreamVideoPlayerActivity stream = streamAfterAd(portal);
		// A server-died error must close the stream screen and show conn_lost.
		shadowOf(video(stream)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertTrue(stream.isFinishing());
		assertEquals(app.getString(R.string.conn_lost), ShadowToast.getTextOfLatestToast());

		tapInPortal(portal, "/tv/channel?channel_id=1");
		stream = streamAfterAd(portal);
		// Broadcasts that there is no connectivity; idling the main looper delivers it before the
		// check.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(stream.isFinishing());
	}

	@Test
	public void aChannelWithoutStreamOrAnUnreachableServiceIsToldAndNothingOpens() throws Exception {
		FilmonWebViewActivity portal = openPortal();
		// Channel 9 is not in the server's table, which yields channel_stream_not_availble.
		tapInPortal(portal, "/tv/channel?channel_id=9");
		toast(R.string.channel_stream_not_availble);

		// With the server down, the tap yields conn_lost and no activity is started.
		tv.stop();
		tapInPortal(portal, "/tv/channel?channel_id=1");
		toast(R.string.conn_lost);
		assertEquals(null, shadowOf(portal).getNextStartedActivity());
	}

	@Test
	public void aChannelStillPlaysAfterTheServiceForgotTheSession() throws Exception {
		FilmonWebViewActivity portal = openPortal();
		// A new server instance replaces the one the portal has already talked to, yet tapping
		// channel 1 must still play it.
		tv.stop();
		tv = new TvApiServer(TvApiServer.PORT, "1|News One|" + NEWS);
		tv.start(TvApiServer.SOCKET_READ_TIMEOUT, true);
		tapInPortal(portal, "/tv/channel?channel_id=1");
		assertEquals(NEWS, shadowOf(video(streamAfterAd(portal))).getVideoPath());
	}
}
