package com.dortelix.sdk.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.standin.MediaRenderer;
import com.dortelix.standin.VendorDirectory;
import com.drataza.cinexplayer.HostDevice;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service tells the client when a renderer starts and ends what was sent; the events go to the analytics session. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {

	@Test
	public void aPlayToItsEndIsTaggedStartedThenFinishedAndUploadedAtShutdown() throws Exception {
		Casting.wifi();
		VendorDirectory directory = Casting.directory(Collections.<String, String>emptyMap());
		HttpServer origin = Casting.origin(Collections.singletonMap("/a.mp4", new byte[1000]));
		ZappoTVController2 controller = Casting.initialize(Robolectric.buildActivity(Activity.class).setup().get());
		AnalyticsSession analytics = new AnalyticsSession(RuntimeEnvironment.getApplication(), "YOUR_LOCALYTICS_APP_KEY");
		Casting.field("analytics").set(controller, analytics);
		final Casting.Client client = new Casting.Client(controller).connect(Casting.bindService(), "app");
		final MediaRenderer tv = new MediaRenderer("127.0.0.1", "Den", "Stand-in TV 8", 3);
		try {
			// Without proxy, with mp4 as its container, then selected through MSG_RENDERER_SELECT.
			client.selectRegistered(tv, false, "mp4");
			client.watch(Collections.singletonList(new ZappoTVMediaItem("http://127.0.0.2:" + origin.getAddress().getPort() + "/a.mp4",
					ZappoTVMediaItem.MediaType.VIDEO, "video/mp4")), 0);
			// The transport state, updated by the controller's handler from the service's
			// messages, is polled for PLAYING and then for STOPPED, each for up to 20 s.
			assertTrue("it plays", HostDevice.runUntil(() -> client.controller.dispatcher.getTransportState() == PlaybackState.PLAYING, 20000));
			assertTrue("and ends", HostDevice.runUntil(() -> client.controller.dispatcher.getTransportState() == PlaybackState.STOPPED, 20000));
			// The play has already ended here, so an empty list shows the events are held and not
			// sent as they happen.
			assertEquals("nothing uploaded before ten", Collections.emptyList(), analytics.uploaded());
		} finally {
			Casting.stop(client, tv, origin, directory);
		}
		// Checked after Casting.stop, outside the try: exactly the two events, in the order they
		// happened.
		assertEquals(Arrays.asList("Content Playback Started", "Content Playback Finished"), analytics.uploaded());
	}
}
