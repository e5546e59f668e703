/*
 * Checks that casting to a renderer sends the media through a proxy on the phone rather than
 * letting the renderer reach the origin directly. An HTTP origin serves seeded random files. The
 * renderer is selected, then the test watches an MP4 file and checks its bytes and DLNA headers.
 * It then watches an HLS playlist and checks that the renderer receives both segments joined as
 * one continuous body. Each wait uses HostDevice.runUntil, which steps the main looper 100 ms at a
 * time until the condition holds or 20 s pass.
 */
package com.dortelix.sdk.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Messenger;

import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.ZappoTVMediaItem.MediaType;
import com.dortelix.standin.MediaRenderer;
import com.dortelix.standin.VendorDirectory;
import com.drataza.cinexplayer.HostDevice;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A renderer whose profile asks for the proxy fetches the media through the phone. */
@RunWith(RobolectricTestRunner.class)
public class StreamingProxyTest {

	@Test
	public void theRendererGetsTheOriginsBytesWithDlnaHeadersAndAnHlsPlaylistAsOneStream() throws Exception {
		Casting.wifi();
		VendorDirectory directory = Casting.directory(Collections.<String, String>emptyMap());
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// The fixed seed gives the same bytes on every run, and random content makes any shifted,
		// dropped or reordered chunk fail the array comparisons.
		Random random = new Random(2);
		for (String name : new String[] {"/movie.mp4", "/s0.ts", "/s1.ts"}) {
			// The movie is 250000 bytes and each transport-stream segment is 70000, so the joined
			// stream later totals 140000.
			files.put(name, new byte[name.equals("/movie.mp4") ? 250000 : 70000]);
			random.nextBytes(files.get(name));
		}
		// The playlist names s0.ts then s1.ts by relative path, and EXT-X-ENDLIST marks it
		// complete, so the expected stream is exactly those two segments in that order.
		files.put("/live.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10,\ns0.ts\n#EXTINF:10,\ns1.ts\n"
				+ "#EXT-X-ENDLIST\n").getBytes("UTF-8"));
		HttpServer origin = Casting.origin(files);
		String base = "http://127.0.0.2:" + origin.getAddress().getPort();
		Messenger service = Casting.bindService();
		final Casting.Client client = new Casting.Client(new ZappoTVController2()).connect(service, "app");
		final MediaRenderer tv = new MediaRenderer("127.0.0.1", "Den", "Stand-in TV 4", 60);
		try {
			client.selectRegistered(tv, true, "mp4");
			client.watch(Collections.singletonList(new ZappoTVMediaItem(base + "/movie.mp4", MediaType.VIDEO, "video/mp4")), 0);

			// The wait ends only once the renderer holds all 250000 movie bytes, so the later
			// header and body checks see a finished fetch.
			assertTrue(HostDevice.runUntil(() -> tv.fetchedBody().length == files.get("/movie.mp4").length, 20000));
			assertTrue("through the proxy", tv.actions().get(0).startsWith("SetAVTransportURI http://127.0.0.1:" + RegMain.port + "/"));
			assertArrayEquals(files.get("/movie.mp4"), tv.fetchedBody());
			assertEquals("video/mp4", tv.fetchedHeaders().get("content-type"));
			assertTrue(tv.fetchedHeaders().get("contentfeatures.dlna.org").startsWith("DLNA.ORG_PN=MPEG4_P2_SP_AAC;"));
			assertEquals("Streaming", tv.fetchedHeaders().get("transfermode.dlna.org"));

			client.watch(Collections.singletonList(new ZappoTVMediaItem(base + "/live.m3u8", MediaType.VIDEOSTREAM)), 0);
			// The expected body is s0.ts at offset 0 followed by s1.ts at offset 70000.
			byte[] stream = new byte[140000];
			System.arraycopy(files.get("/s0.ts"), 0, stream, 0, 70000);
			System.arraycopy(files.get("/s1.ts"), 0, stream, 70000, 70000);
			// Only the first 140000 bytes are compared, and the length check uses >=, so any bytes
			// beyond the two segments do not fail the test.
			assertTrue(HostDevice.runUntil(() -> tv.fetchedLength() >= stream.length
					&& Arrays.equals(stream, Arrays.copyOf(tv.fetchedBody(), stream.length)), 20000));
			// The playlist item was given no MIME type, yet the renderer must see video/mpeg for
			// the joined segments.
			assertEquals("video/mpeg", tv.fetchedHeaders().get("content-type"));
			assertEquals("Streaming", tv.fetchedHeaders().get("transfermode.dlna.org"));
			// Each watch must produce SetAVTransportURI followed by Play. The URI actions are
			// split on spaces so that only their verb is compared.
			assertEquals(Arrays.asList("SetAVTransportURI", "Play", "SetAVTransportURI", "Play"),
					Arrays.asList(tv.actions().get(0).split(" ")[0], tv.actions().get(1), tv.actions().get(2).split(" ")[0], tv.actions().get(3)));
		} finally {
			// Stopping in finally shuts down the origin, client, renderer and directory even when
			// an assertion fails, so later tests are not affected by them.
			Casting.stop(client, tv, origin, directory);
		}
	}
}
