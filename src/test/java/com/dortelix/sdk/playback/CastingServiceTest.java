package com.dortelix.sdk.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Messenger;

import com.dortelix.standin.VendorDirectory;
import com.drataza.cinexplayer.HostDevice;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's service runs its parts while it has clients, and each client's Player keeps what it pushes. */
@RunWith(RobolectricTestRunner.class)
public class CastingServiceTest {

	@Test
	public void thePartsStartForTheFirstClientAndStopWithTheLast() throws Exception {
		Casting.wifi();
		VendorDirectory directory = Casting.directory(Collections.<String, String>emptyMap());
		Messenger service = Casting.bindService();
		// Captured before any connect, so a different reference later proves that the first client
		// started UPnP.
		final Server2 before = PlaybackController.server;
		final Casting.Client first = new Casting.Client(new ZappoTVController2()).connect(service, "first");
		// Built now but connected only later, so only the first connect can have caused the start.
		final Casting.Client second = new Casting.Client(new ZappoTVController2());
		try {
			assertTrue("UPnP started", HostDevice.runUntil(() -> PlaybackController.server != before, 5000));
			Vol commands = PlaybackManager.controller;
			Server2 upnp = PlaybackController.server;
			assertTrue("profiles from the directory", HostDevice.runUntil(
					() -> "StandInTV".equals(DlnaUtils.resolveAlias("Stand-in TV 5")), 5000));

			second.connect(service, "second");
			// LOOP_1's ordinal travels as arg1, with no udn, just as the Player sends it.
			first.send(BMain.ServerMessage.MSG_LOOPMODE, PlaybackManager.RepeatMode.LOOP_1.ordinal(), null);
			assertTrue("every client's Player keeps the new state", HostDevice.runUntil(
					() -> first.controller.dispatcher.getRepeatMode() == PlaybackManager.RepeatMode.LOOP_1
							&& second.controller.dispatcher.getRepeatMode() == PlaybackManager.RepeatMode.LOOP_1, 5000));
			first.disconnect();
			// Never-true condition: 300 ms in which the service handles the disconnect before the
			// references are compared.
			HostDevice.runUntil(() -> false, 300);
			assertSame("still running for the second client", commands, PlaybackManager.controller);
			assertSame(upnp, PlaybackController.server);

			second.disconnect();
			HostDevice.runUntil(() -> false, 300);
			assertEquals("renderers forgotten", 0, PlaybackController.getDevices().size());
			first.connect(service, "first");
			// Compared against the server of the first run, so only a fresh start satisfies the
			// condition.
			assertTrue(HostDevice.runUntil(() -> PlaybackController.server != upnp, 5000));
			assertNotSame("started again", commands, PlaybackManager.controller);
		} finally {
			Casting.stop(first, directory);
		}
	}
}
