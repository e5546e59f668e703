package com.dortelix.sdk.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.dortelix.R;
import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.ZappoTVMediaItem.MediaType;
import com.dortelix.sdk.ui.UIBackend;
import com.dortelix.standin.MediaRenderer;
import com.dortelix.standin.VendorDirectory;
import com.drataza.cinexplayer.HostDevice;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The remote control: each of its commands, as the client Player sends them, reaches the renderer;
 * status polling brings time, state and volume back; autoplay moves on; the overlay closes when
 * the renderer goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
	/**
	 * Assigned by each test and read by command; JUnit builds a new instance per test method, so
	 * no value carries over.
	 */
	private MediaRenderer tv;
	private Casting.Client client;

	/**
	 * Counting the action before sending means a repeat such as Play only passes when a new one
	 * arrives. With one Play already recorded, before is 1 and the wait needs a second Play. The
	 * Player's own state is then awaited separately.
	 */
	private void command(BMain.ServerMessage type, int arg1, final String action, Callable<Boolean> state) throws Exception {
		final int before = Collections.frequency(tv.actions(), action);
		client.send(type, arg1, null);
		assertTrue(type + " reaches the renderer", HostDevice.runUntil(() -> Collections.frequency(tv.actions(), action) > before, 10000));
		assertTrue(type + " comes back", HostDevice.runUntil(state, 10000));
	}

	@Test
	public void theCommandsReachTheRendererAndItsStatusComesBack() throws Exception {
		Casting.wifi();
		VendorDirectory directory = Casting.directory(Collections.<String, String>emptyMap());
		HttpServer origin = Casting.origin(Collections.singletonMap("/a.mp4", new byte[1000]));
		String a = "http://127.0.0.2:" + origin.getAddress().getPort() + "/a.mp4";
		// b is the same file with a query added, so the two items differ only by URI and NEXT and
		// PREVIOUS can be told apart by the SetAVTransportURI they send.
		String b = a + "?second";
		Application app = RuntimeEnvironment.getApplication();
		client = new Casting.Client(Casting.initialize(Robolectric.buildActivity(Activity.class).setup().get()))
				.connect(Casting.bindService(), "app");
		final Player state = client.controller.dispatcher;
		tv = new MediaRenderer("127.0.0.1", "Den", "Stand-in TV 8", 20);
		try {
			client.selectRegistered(tv, false, "mp4");
			// The repeat mode goes in arg1 as its ordinal and is sent before watch.
			client.send(BMain.ServerMessage.MSG_LOOPMODE, PlaybackManager.RepeatMode.LOOP_PLAYLIST.ordinal(), null);
			List<ZappoTVMediaItem> items = Arrays.asList(new ZappoTVMediaItem(a, MediaType.VIDEO, "video/mp4"),
					new ZappoTVMediaItem(b, MediaType.VIDEO, "video/mp4"));
			client.watch(items, 0);
			// The overlay is launched only after a device is selected; its renderer text must then
			// start with the name Den.
			assertTrue(HostDevice.runUntil(() -> client.controller.getSelectedDevice() != null, 5000));
			UIBackend.launchElement(app, UIBackend.ElementType.CONTROLS_OVERLAY);
			// launchElement records an intent on the application; that intent is rebuilt here into
			// a live UIBackend.
			final UIBackend overlay = Robolectric.buildActivity(UIBackend.class, shadowOf(app).getNextStartedActivity()).setup().get();
			assertTrue(((TextView) overlay.findViewById(R.id.ztv_now_playing_renderer)).getText().toString().startsWith("Den ("));

			// All four polled values must hold at the same time before the commands start.
			assertTrue("polled", HostDevice.runUntil(() -> state.getTransportState() == PlaybackState.PLAYING && state.getPosition() > 0
					&& state.getVolume() == 20 && state.getCurrentMedia().getDuration() == 20, 15000));
			command(BMain.ServerMessage.MSG_PAUSE, 0, "Pause", () -> state.getTransportState() == PlaybackState.PAUSED_PLAYBACK);
			command(BMain.ServerMessage.MSG_PLAY, 0, "Play", () -> state.getTransportState() == PlaybackState.PLAYING);
			command(BMain.ServerMessage.MSG_VOLUME, 35, "SetVolume 35", () -> state.getVolume() == 35);
			command(BMain.ServerMessage.MSG_MUTE, 1, "SetMute true", () -> state.isMuted());
			// NEXT and PREVIOUS reach the renderer as SetAVTransportURI with the other item's URI,
			// and the index moves to 1 and back to 0.
			command(BMain.ServerMessage.MSG_NEXT, 0, "SetAVTransportURI " + b, () -> state.getCurrentIndex() == 1);
			command(BMain.ServerMessage.MSG_PREVIOUS, 0, "SetAVTransportURI " + a, () -> state.getCurrentIndex() == 0);
			// The seek argument 18 is sent as 00:00:18; the state check always returns true, so
			// only the renderer action is verified.
			command(BMain.ServerMessage.MSG_SEEK, 18, "Seek 00:00:18", () -> true);
			// After the seek, the end of item a must load b a second time: once from NEXT and once
			// now, so the count is 2, with the index back at 1.
			assertTrue("autoplay moves on at the end", HostDevice.runUntil(
					() -> Collections.frequency(tv.actions(), "SetAVTransportURI " + b) == 2 && state.getCurrentIndex() == 1, 15000));
			command(BMain.ServerMessage.MSG_STOP, 0, "Stop", () -> state.getTransportState() == PlaybackState.STOPPED);

			// Shutting the renderer down must finish the overlay; up to 30000 ms is allowed for
			// the renderer to be noticed as gone.
			tv.shutdown();
			assertTrue("the overlay closes with the renderer", HostDevice.runUntil(() -> overlay.isFinishing(), 30000));
		} finally {
			Casting.stop(client, tv, origin, directory);
		}
	}

	@Test
	public void aRendererThatCannotMuteKeepsItsSeekBarTimeAndVolume() throws Exception {
		Casting.wifi();
		VendorDirectory directory = Casting.directory(Collections.<String, String>emptyMap());
		HttpServer origin = Casting.origin(Collections.singletonMap("/a.mp4", new byte[1000]));
		Application app = RuntimeEnvironment.getApplication();
		client = new Casting.Client(Casting.initialize(Robolectric.buildActivity(Activity.class).setup().get()))
				.connect(Casting.bindService(), "app");
		tv = new MediaRenderer("127.0.0.1", "Study", "Stand-in TV Quiet", 60);
		try {
			client.selectRegistered(tv, false, "mp4");
			client.watch(Collections.singletonList(new ZappoTVMediaItem("http://127.0.0.2:" + origin.getAddress().getPort() + "/a.mp4",
					MediaType.VIDEO, "video/mp4")), 0);
			assertTrue(HostDevice.runUntil(() -> client.controller.getSelectedDevice() != null, 5000));
			UIBackend.launchElement(app, UIBackend.ElementType.CONTROLS_OVERLAY);
			final UIBackend overlay = Robolectric.buildActivity(UIBackend.class, shadowOf(app).getNextStartedActivity()).setup().get();

			// The time text and an enabled seek bar are awaited together, since they follow the
			// polled length.
			assertTrue("time and seeking once the length is polled", HostDevice.runUntil(
					() -> overlay.findViewById(R.id.ztv_timeText).getVisibility() == View.VISIBLE && overlay.findViewById(R.id.ztv_seekBar).isEnabled(), 15000));
			assertEquals(View.VISIBLE, overlay.findViewById(R.id.ztv_seekBar).getVisibility());
			assertEquals(View.VISIBLE, overlay.findViewById(R.id.ztv_volumeLayout).getVisibility());
			// The volume layout stays visible, while the mute indicator is INVISIBLE rather than
			// GONE.
			assertEquals("no mute", View.INVISIBLE, overlay.findViewById(R.id.ztv_volumeIndicator).getVisibility());
		} finally {
			Casting.stop(client, tv, origin, directory);
		}
	}
}
