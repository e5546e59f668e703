/*
 * Drives the device-test dialog flow against a local MediaRenderer, then checks which actions the
 * renderer records and which dialogs and activities follow each answer. Each test builds its parts
 * in a fixed order: Wi-Fi, a VendorDirectory with its model map, an HTTP origin serving a
 * 200000-byte test file, a host Activity and ZappoTVButton, a connected Casting.Client, and last
 * the renderer. Each test waits until the controller lists exactly one renderer before calling
 * test. The helper test opens the flow and returns on the playback question, so both tests answer
 * from the same dialog. Cleanup in finally runs even when an assertion fails.
 */
package com.dortelix.sdk.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.dortelix.sdk.ZappoTVButton;
import com.dortelix.sdk.ui.UIBackend;
import com.dortelix.standin.LogServer;
import com.dortelix.standin.MediaRenderer;
import com.dortelix.standin.VendorDirectory;
import com.drataza.cinexplayer.HostDevice;
import com.sun.net.httpserver.HttpServer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** "More info" in the chooser: the test video plays on the picked renderer, then the user says how it went. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTestFlowTest {

	/** Opens the chooser, then "More info", "Test" and the renderer; returns once the playback question is shown. */
	private static void test(Activity host, ZappoTVButton button) throws Exception {
		// The first dialog must be the waiting message, checked before any polling, so a flow that
		// skips the wait fails here.
		Casting.deviceTest(host, button);
		assertEquals("Waiting for device...", Casting.message((AlertDialog) ShadowDialog.getLatestDialog()));
		// The question appears only after the renderer is reached, so this polls for up to 30000
		// ms; startsWith leaves out whatever follows the renderer name Den.
		assertTrue("the question comes once it plays", HostDevice.runUntil(
				() -> Casting.message((AlertDialog) ShadowDialog.getLatestDialog()).startsWith("Did this video play correctly on your Den"), 30000));
	}

	@Test
	public void theTestVideoPlaysOnTheRendererAndAYesOffersRegistration() throws Exception {
		Casting.wifi();
		VendorDirectory directory = Casting.directory(Collections.singletonMap("Stand-in TV 5", "mp4"));
		HttpServer origin = Casting.origin(Collections.singletonMap("/test.mp4", new byte[200000]));
		// The renderer's first recorded action must carry this exact string, so the host and port
		// here are checked verbatim below.
		String testUrl = "http://127.0.0.2:" + origin.getAddress().getPort() + "/test.mp4";
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ZappoTVButton button = new ZappoTVButton(host);
		final Casting.Client client = new Casting.Client(Casting.initialize(host)).connect(Casting.bindService(), "app", testUrl);
		MediaRenderer tv = new MediaRenderer("127.0.0.1", "Den", "Stand-in TV 5", 60);
		try {
			// Exactly one listed renderer is required before the flow starts, so test has this
			// renderer to pick.
			assertTrue(HostDevice.runUntil(() -> client.controller.getRenderers().size() == 1, 30000));
			test(host, button);
			// Index 0 makes SetAVTransportURI the very first action the renderer receives; Play
			// only has to appear somewhere in the list.
			assertEquals("SetAVTransportURI " + testUrl, tv.actions().get(0));
			assertTrue(tv.actions().contains("Play"));

			// A positive tap answers yes to the playback question; Casting.tap returns the dialog
			// shown next, here the registration offer.
			AlertDialog offer = Casting.tap(DialogInterface.BUTTON_POSITIVE);
			assertTrue(Casting.message(offer), Casting.message(offer).contains("you need to register the Den"));
			// Accepting the offer must start the UIBackend element DEVICE_REG, read from the
			// UIElementType extra as its ordinal; the default -1 makes a missing extra fail.
			Casting.tap(DialogInterface.BUTTON_POSITIVE);
			Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(UIBackend.ElementType.DEVICE_REG.ordinal(), registration.getIntExtra("UIElementType", -1));
			// The udn extra ties the registration screen to this renderer.
			assertEquals(tv.udn(), registration.getStringExtra("udn"));
		} finally {
			Casting.stop(client, tv, origin, directory);
		}
	}

	@Test
	public void aNoOffersTheLogOrAnotherTestAndARegisteredRendererIsProperlyConfigured() throws Exception {
		Casting.wifi();
		// An empty model map means the directory knows nothing about this renderer; its registered
		// state comes only from addRegistered below.
		VendorDirectory directory = Casting.directory(Collections.<String, String>emptyMap());
		LogServer logServer = new LogServer();
		// The system property points the log upload at the local LogServer and is set before the
		// client is built.
		System.setProperty("zappotv.logserver", logServer.url());
		HttpServer origin = Casting.origin(Collections.singletonMap("/test.mp4", new byte[200000]));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ZappoTVButton button = new ZappoTVButton(host);
		final Casting.Client client = new Casting.Client(Casting.initialize(host)).connect(Casting.bindService(), "app",
				"http://127.0.0.2:" + origin.getAddress().getPort() + "/test.mp4");
		MediaRenderer tv = new MediaRenderer("127.0.0.1", "Den", "Stand-in TV 5", 60);
		try {
			// The udn is marked registered with container mp4 before discovery, which leads the
			// final yes to the configured message with no Register button.
			Casting.addRegistered(tv.udn(), false, "mp4");
			assertTrue(HostDevice.runUntil(() -> client.controller.getRenderers().size() == 1, 30000));

			test(host, button);
			// Neutral answers no; the next dialog says the renderer should be able to play the
			// test video.
			AlertDialog failed = Casting.tap(DialogInterface.BUTTON_NEUTRAL);
			assertTrue(Casting.message(failed).contains("should be able to play the test video"));
			// Positive on the failure dialog sends the log: exactly one upload must arrive, and
			// its last line names the renderer by its displayName.
			Casting.tap(DialogInterface.BUTTON_POSITIVE);
			assertTrue("Send log", HostDevice.runUntil(() -> logServer.logs().size() == 1, 10000));
			assertTrue(logServer.logs().get(0).endsWith("SDK: Failed to play test file on: " + client.controller.getRenderers().get(0).displayName));
			// The title of the latest dialog, not its message, turns to Log sent.
			assertTrue(HostDevice.runUntil(() -> "Log sent".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 2000));

			// Second round: neutral twice, first on the question and then on the failure dialog,
			// which this time starts another test, so the question appears again.
			test(host, button);
			Casting.tap(DialogInterface.BUTTON_NEUTRAL);
			Casting.tap(DialogInterface.BUTTON_NEUTRAL);
			assertTrue("Test again", HostDevice.runUntil(
					() -> Casting.message((AlertDialog) ShadowDialog.getLatestDialog()).startsWith("Did this video play correctly"), 30000));
			// A yes on the registered renderer ends with the configured message, and the positive
			// button is hidden with GONE rather than offering registration.
			AlertDialog done = Casting.tap(DialogInterface.BUTTON_POSITIVE);
			assertTrue(Casting.message(done), Casting.message(done).endsWith("is properly configured. Enjoy!"));
			assertEquals("no Register button", View.GONE, done.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		} finally {
			Casting.stop(client, tv, origin, directory);
			logServer.stop();
		}
	}
}
