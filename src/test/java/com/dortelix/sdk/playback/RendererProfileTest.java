/*
 * Loads one base64-encoded plist of renderer profiles for the whole class, then checks how a
 * renderer name picks its label, workarounds, capability map and playback sequences. It also
 * checks item support by container and the DLNA profile chosen by MIME type. One test has the
 * directory endpoint accept a connection and never answer, then start the directory on the same
 * port. A single getPlistByVersion call must still come back OK.
 */
package com.dortelix.sdk.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.ZappoTVMediaItem.MediaType;
import com.dortelix.standin.VendorDirectory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Renderer profiles, as the directory sends them (a base64 plist), configure each renderer. */
@RunWith(RobolectricTestRunner.class)
public class RendererProfileTest {

	/**
	 * Aliases maps a name pattern to a label, and the other dicts are keyed by that label, so a
	 * name matching the pattern picks up all of them; Default is the sequence for types without
	 * their own entry.
	 */
	private static final String PROFILES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<plist version=\"1.0\"><dict>\n"
			+ "<key>Aliases</key><dict><key>BRAVIA.*</key><string>SonyTV</string></dict>\n"
			+ "<key>RendererWorkarounds</key><dict><key>SonyTV</key><array><string>VolumeZeroFail</string></array></dict>\n"
			+ "<key>RendererCapabilities</key><dict><key>SonyTV</key><dict><key>Video</key><string>SEEK,VOLUME</string></dict></dict>\n"
			+ "<key>RendererSequences</key><dict><key>SonyTV</key><dict>"
			+ "<key>Default</key><string>Stop</string>"
			+ "<key>PlayingVideo</key><dict><key>Video</key><string>Standard</string></dict>"
			+ "</dict></dict>\n"
			+ "</dict></plist>\n";

	@BeforeClass
	public static void loadProfiles() throws Exception {
		// This runs once before any test, so every test sees the same profile data; loadProfiles
		// takes the plist as a base64 string.
		DlnaUtils.loadProfiles(Base64.getEncoder().encodeToString(PROFILES.getBytes("UTF-8")));
	}

	@Test
	public void aRendererTakesTheProfileOfItsAlias() {
		// BRAVIA KDL-40EX700 matches BRAVIA.*, so the label is SonyTV and the plist's entries for
		// that label apply.
		Main renderer = new Main("BRAVIA KDL-40EX700");

		assertEquals("SonyTV", renderer.getLabel());
		assertTrue(renderer.isFiltered("VolumeZeroFail"));
		// NoDLNACFInHeader is not in the plist, so it comes with the label itself; InitWithMP4
		// must not.
		assertTrue("Sony's own workarounds are added", renderer.isFiltered("NoDLNACFInHeader"));
		assertFalse(renderer.isFiltered("InitWithMP4"));
		assertEquals("SEEK,VOLUME", renderer.getPlaybackMap().get("Video"));
		assertEquals("Standard", renderer.getPlaybackSequence(MediaType.VIDEO));
		// MediaType.UNKNOWN has no entry of its own and falls back to Default, which is Stop.
		assertEquals("Stop", renderer.getPlaybackSequence(MediaType.UNKNOWN));
	}

	@Test
	public void aDirectoryThatDoesNotAnswerIsAskedOnceMoreAndItsProfilesLoad() throws Exception {
		// Port 0 picks a free port and backlog 1 keeps the queue short. The thread accepts one
		// connection and holds it without replying, then closes the listener and starts the
		// directory on the freed port.
		final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final int port = silent.getLocalPort();
		final VendorDirectory[] directory = new VendorDirectory[1];
		// One-element arrays carry the socket and the directory out of the lambda.
		final Socket[] unanswered = new Socket[1];
		new Thread(() -> {
			try {
				unanswered[0] = silent.accept();
				silent.close();
				directory[0] = new VendorDirectory(port, PROFILES, new HashMap<String, String>());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		System.setProperty("zappotv.webservices", "http://127.0.0.1:" + port + "/");
		// The call runs on its own thread, and get has a 60-second cap, so a hang fails the test
		// instead of blocking it.
		FutureTask<Pair<String, Scan.Status2>> call = new FutureTask<>(() -> Scan.getPlaylistByVersion("1"));
		new Thread(call).start();
		try {
			assertEquals(Scan.Status2.OK, call.get(60, TimeUnit.SECONDS).second);
			// The directory records only one call: the first attempt went to the silent socket,
			// and the retry reached the directory.
			assertEquals(Collections.singletonList("getPlistByVersion"), directory[0].calls());
		} finally {
			System.clearProperty("zappotv.webservices");
			unanswered[0].close();
			directory[0].stop();
		}
	}

	@Test
	public void aRendererWithoutProfileHasNoWorkarounds() {
		// A name that no alias matches keeps itself as its label, gains no workarounds and has no
		// playback sequence, so the lookup returns null.
		Main renderer = new Main("Living room TV");

		assertEquals("Living room TV", renderer.getLabel());
		assertFalse(renderer.isFiltered("Ignore500"));
		assertEquals(null, renderer.getPlaybackSequence(MediaType.UNKNOWN));
	}

	@Test
	public void aRendererSupportsAnItemByItsContainer() {
		Map renderer = new Map();
		renderer.capabilityNames = new HashSet<String>(Collections.singleton("mp4"));

		// Matching ignores case (.MP4) and the query string; an .m3u8 stream counts as mp4, while
		// avi is not in the set.
		assertTrue(DlnaUtils.supportsItem(renderer, new ZappoTVMediaItem("http://host/movie.MP4", MediaType.VIDEO)));
		assertTrue("an HLS stream counts as mp4",
				DlnaUtils.supportsItem(renderer, new ZappoTVMediaItem("http://host/live.m3u8?x=1", MediaType.VIDEOSTREAM)));
		assertFalse(DlnaUtils.supportsItem(renderer, new ZappoTVMediaItem("http://host/movie.avi", MediaType.VIDEO)));
	}

	@Test
	public void theDlnaProfileFollowsTheMimeType() {
		assertTrue(DlnaUtils.getDlnaProfile("video/mp4").startsWith("DLNA.ORG_PN=MPEG4_P2_SP_AAC;"));
		// A null MIME type gives the MP3 profile, and an unknown type gives the bare wildcard.
		assertTrue(DlnaUtils.getDlnaProfile(null).startsWith("DLNA.ORG_PN=MP3;"));
		assertEquals("*", DlnaUtils.getDlnaProfile("video/unheard-of"));
	}
}
