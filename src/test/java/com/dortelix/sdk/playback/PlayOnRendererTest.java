/*
 * Plays media through the client to a MediaRenderer, then checks the exact action list, the DIDL
 * metadata, the bytes the renderer fetches and the state the client's dispatcher reports. The
 * first test plays a /go? URL carrying a target after the question mark and expects the renderer
 * to get only that target. The second starts from the app's player screen with a local file, which
 * the renderer fetches from a local download address. The third selects a renderer by udn without
 * registering it locally and expects nothing to be sent. Each test sets up Wi-Fi and a directory
 * first and stops what it created in finally.
 */
package com.dortelix.sdk.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Messenger;
import android.widget.ListView;

import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.standin.MediaRenderer;
import com.dortelix.standin.VendorDirectory;
import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.NewUser;
import com.drataza.cinexplayer.activities.BrowserActivity;
import com.drataza.cinexplayer.activities.PlayerActivityBase;
import com.drataza.cinexplayer.core.R;
import com.drataza.lvmediaplayer.Mp4Files;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Document;

/** Playing on a registered renderer: resolved URI and DIDL metadata, SetAVTransportURI, then Play. */
@RunWith(RobolectricTestRunner.class)
public class PlayOnRendererTest {

	@Test
	public void theRendererGetsTheResolvedUriWithItsMetadataThenPlays() throws Exception {
		Casting.wifi();
		VendorDirectory directory = Casting.directory(Collections.<String, String>emptyMap());
		byte[] movie = new byte[300000];
		// Random(1) yields the same 300000 bytes on every run, and varied content lets the byte
		// comparison catch truncation or reordering.
		new Random(1).nextBytes(movie);
		HttpServer origin = Casting.origin(Collections.singletonMap("/movie.mp4", movie));
		String base = "http://127.0.0.2:" + origin.getAddress().getPort();
		String resolved = base + "/movie.mp4?id=1&part=2";
		Messenger service = Casting.bindService();
		final Casting.Client client = new Casting.Client(new ZappoTVController2()).connect(service, "app");
		final MediaRenderer tv = new MediaRenderer("127.0.0.1", "Bedroom", "Stand-in TV 3", 60);
		try {
			client.selectRegistered(tv, false, "mp4");
			client.watch(Collections.singletonList(new ZappoTVMediaItem(base + "/go?" + resolved, ZappoTVMediaItem.MediaType.VIDEO,
					"video/mp4")), 0);

			assertTrue("plays", HostDevice.runUntil(() -> tv.actions().contains("Play"), 20000));
			// Comparing the whole list rules out any action other than these two, and fixes their
			// order.
			assertEquals(Arrays.asList("SetAVTransportURI " + resolved, "Play"), tv.actions());
			// The metadata is parsed as XML; its first res element must hold the resolved URI and
			// a protocolInfo whose DLNA profile matches video/mp4.
			Document didl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(tv.metadata().getBytes("UTF-8")));
			assertEquals(resolved, didl.getElementsByTagName("res").item(0).getTextContent());
			assertTrue(didl.getElementsByTagName("res").item(0).getAttributes().getNamedItem("protocolInfo").getNodeValue()
					.startsWith("http-get:*:video/mp4:DLNA.ORG_PN=MPEG4_P2_SP_AAC"));
			// The wait lasts until the fetched body reaches full length, and only then are the
			// bytes compared, so a fetch still in progress is never compared.
			assertTrue("the renderer gets the movie", HostDevice.runUntil(() -> tv.fetchedBody().length == movie.length, 10000));
			assertArrayEquals(movie, tv.fetchedBody());
			assertTrue("the client sees it playing", HostDevice.runUntil(
					() -> client.controller.dispatcher.getTransportState() == PlaybackState.PLAYING, 10000));
			// The dispatcher's current media must be the resolved URI, not the /go? URL that was
			// passed to watch.
			assertEquals(resolved, client.controller.dispatcher.getCurrentMedia().getURI());
		} finally {
			Casting.stop(client, tv, origin, directory);
		}
	}

	@Test
	public void aLocalFileFromThePlayersButtonIsServedByThePlayerWhileTheChooserCoversIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File film = Mp4Files.write(new File(HostDevice.withMoviesFolder(app), "Film.mp4"), 60000, 320, 240, "mp4a");
		// HostDevice.playable is given the same numbers as the file writer above.
		HostDevice.playable(film, 60000, 320, 240);
		Casting.wifi();
		VendorDirectory directory = Casting.directory(Collections.<String, String>emptyMap());
		BrowserActivity library = NewUser.opensTheLibrary(app, 1);
		final Casting.Client client = new Casting.Client(Casting.initialize(library)).connect(Casting.bindService(), "app");
		final MediaRenderer tv = new MediaRenderer("127.0.0.1", "Living room", "Stand-in TV 1", 60);
		try {
			Casting.addRegistered(tv.udn(), false, "mp4");
			PlayerActivityBase player = NewUser.plays(library, 0);
			// A never-true condition runs the loop for a fixed 400 ms before the next step; the
			// same is done after startNext.
			HostDevice.runUntil(() -> false, 400);
			player.findViewById(R.id.zappoTVButton).performClick();
			HostDevice.startNext(player);
			HostDevice.runUntil(() -> false, 400);
			((ListView) ShadowDialog.getLatestDialog().findViewById(com.dortelix.R.id.ztv_mainList)).performItemClick(null, 0, 0);

			assertTrue("plays", HostDevice.runUntil(() -> tv.actions().contains("Play"), 20000));
			String served = "http://127.0.0.1:8080/download?id=" + player.getMediaFile().getId();
			assertEquals(Arrays.asList("SetAVTransportURI " + served, "Play"), tv.actions());
			// The length is checked first and then the bytes, against the file as written to disk.
			assertTrue("the renderer gets the file", HostDevice.runUntil(() -> tv.fetchedBody().length == film.length(), 10000));
			assertArrayEquals(Files.readAllBytes(film.toPath()), tv.fetchedBody());
		} finally {
			Casting.stop(client, tv, directory);
			// HostDevice.shutDown runs after Casting.stop; this test started no origin server.
			HostDevice.shutDown();
		}
	}

	@Test
	public void aRendererTheDirectoryDoesNotRegisterIsNotPlayedTo() throws Exception {
		Casting.wifi();
		VendorDirectory directory = Casting.directory(Collections.singletonMap("Stand-in TV 9", "mp4"));
		final Casting.Client client = new Casting.Client(new ZappoTVController2()).connect(Casting.bindService(), "app");
		MediaRenderer tv = new MediaRenderer("127.0.0.1", "Hall", "Stand-in TV 9", 60);
		try {
			assertTrue(HostDevice.runUntil(() -> client.controller.getRenderers().size() == 1, 30000));
			// The renderer is selected by a raw message carrying its udn, without selectRegistered
			// or addRegistered.
			client.send(BMain.ServerMessage.MSG_RENDERER_SELECT, 1, tv.udn());
			client.watch(Collections.singletonList(new ZappoTVMediaItem("http://127.0.0.2/movie.mp4", ZappoTVMediaItem.MediaType.VIDEO,
					"video/mp4")), 0);
			// Nothing marks that no action happened, so the loop runs for a fixed 2000 ms before
			// the action list is checked for emptiness.
			HostDevice.runUntil(() -> false, 2000);
			assertEquals("nothing is sent to it", Collections.emptyList(), tv.actions());
		} finally {
			Casting.stop(client, tv, directory);
		}
	}
}
