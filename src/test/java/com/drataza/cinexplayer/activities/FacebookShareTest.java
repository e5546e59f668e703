/*
 * Drives a Cinex player to share its current frame on Facebook, and checks what the share dialog
 * shows and which Graph requests result. Each test opens the library, plays its first movie and
 * taps Share. Plain HTTP is routed through a local bit.ly server by setting JVM proxy properties
 * in setUp, so the link shortening can be read back and compared with the recorded Graph posts.
 * tearDown clears those properties and stops both servers, so later tests do not reuse the proxy.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.core.R;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RecordedRequest;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.BitlyServer;
import servers.OpenSubtitlesServer;

/**
 * Sharing a frame from the Cinex player: Graph posts go to the Facebook stand-in, the bit.ly call
 * to the bit.ly replacement as the phone's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

	private Application app;
	private OpenSubtitlesServer openSubtitles;
	private final BitlyServer bitly = new BitlyServer();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The server returned here is kept only so that tearDown can stop it.
		openSubtitles = OpenSubtitlesTest.serve(HostDevice.withMoviesFolder(app));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(bitly.start(0)));
		// The recorded Graph requests are static, so they are cleared here; otherwise the
		// size-based indexes in the first test could pick up requests from an earlier test.
		AsyncFacebookRunner.clearRecordedRequests();
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		bitly.stop();
		openSubtitles.stop();
	}

	/**
	 * Follows the normal launch path, then waits until the list has a first movie, taps it and
	 * waits until Library.player reports it playing.
	 */
	private PlayerActivityBase cinexPlayer() throws Exception {
		BrowserActivity library = Library.open(app);
		Library.movie(library, 0);
		shadowOf((ListView) library.findViewById(R.id.movie_list)).performItemClick(0);
		return Library.player(library);
	}

	/**
	 * Returns null when the dialog has no title view. Callers pass the result to String.equals,
	 * which then gives false rather than throwing.
	 */
	private static String title(Dialog dialog) {
		TextView title = (TextView) dialog.findViewById(R.id.title);
		return title == null ? null : title.getText().toString();
	}

	@Test
	public void theFrameIsPostedWithAShortLinkAndTheMessage() throws Exception {
		PlayerActivityBase player = cinexPlayer();
		player.findViewById(R.id.share_button).performClick();
		Dialog share = player.shareDialog;
		assertNotNull("the current frame", ((ImageView) share.findViewById(R.id.screenshot)).getDrawable());
		assertTrue(((TextView) share.findViewById(R.id.comment)).getText().toString().contains("Holiday.mp4"));
		// Share stays disabled until the login button has been tapped and the wait below sees it
		// enabled.
		assertTrue("share waits for sign-in", !share.findViewById(R.id.share_button).isEnabled());

		share.findViewById(R.id.login).performClick();
		assertTrue(HostDevice.runUntil(() -> share.findViewById(R.id.share_button).isEnabled(), 5000));
		share.findViewById(R.id.thumbs_up_btn).performClick();
		assertEquals(View.VISIBLE, share.findViewById(R.id.thumbs_up_overlay).getVisibility());
		((EditText) share.findViewById(R.id.comment)).setText("Great movie");
		share.findViewById(R.id.share_button).performClick();
		// Polls until the newest showing dialog has the success title. Library.shown() is null
		// while no dialog is showing.
		assertTrue("success is shown", HostDevice.runUntil(() -> Library.shown() != null
				&& app.getString(R.string.facebook_dialog_success_title).equals(title(Library.shown())), 10000));
		List<RecordedRequest> graph = AsyncFacebookRunner.getRecordedRequests();
		// The photo upload is expected third from last and the feed post last, so exactly one
		// request comes between them.
		RecordedRequest photo = graph.get(graph.size() - 3);
		RecordedRequest feed = graph.get(graph.size() - 1);
		assertEquals("me/photos", photo.graphPath);
		assertTrue(photo.params.getByteArray("picture").length > 0);
		assertEquals("me/feed", feed.graphPath);
		assertEquals("Great movie", feed.params.getString("message"));
		// Takes the first key of the links map, which the test expects to be the only link
		// shortened.
		String hash = bitly.links().keySet().iterator().next();
		assertEquals("http://bit.ly/" + hash, feed.params.getString("link"));
		// The long URL behind the short link must contain the id that the photo upload's JSON
		// response returned, tying the feed post to the uploaded frame.
		assertTrue(bitly.links().get(hash).contains(new org.json.JSONObject(photo.response).getString("id")));
	}

	@Test
	public void offlineTheShareButtonSaysSo() throws Exception {
		PlayerActivityBase player = cinexPlayer();
		// With no active network, the share button must show the offline message and never create
		// shareDialog.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		player.findViewById(R.id.share_button).performClick();

		assertEquals(app.getString(R.string.not_online_msg), ((TextView) Library.shown().findViewById(R.id.msg)).getText().toString());
		assertEquals(null, player.shareDialog);
	}

	@Test
	public void whenBitlyFailsTheErrorIsShown() throws Exception {
		// The proxy properties still point at the now-stopped server, so shortening fails and the
		// dialog must show the failure title.
		bitly.stop();
		PlayerActivityBase player = cinexPlayer();
		player.findViewById(R.id.share_button).performClick();
		player.shareDialog.findViewById(R.id.login).performClick();
		assertTrue(HostDevice.runUntil(() -> player.shareDialog.findViewById(R.id.share_button).isEnabled(), 5000));
		player.shareDialog.findViewById(R.id.share_button).performClick();

		assertTrue("the error is shown", HostDevice.runUntil(() -> Library.shown() != null
				&& app.getString(R.string.facebook_dialog_fail_title).equals(title(Library.shown())), 10000));
	}
}
