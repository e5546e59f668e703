/*
 * Runs the device test against an AirPlay receiver whose password is "secret". The first attempt
 * types a wrong password and the second the right one, and the test then checks that the refused
 * play is sent again with it. receiver scans the controller's renderer list by name. type waits
 * for the password activity the service starts, opens it in UIBackend and submits the text. A
 * second device test afterwards must reach the question asking whether the video played. The
 * finally block shuts down the receiver, then stops the client and the directory.
 */
package com.dortelix.sdk.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.dortelix.sdk.ZappoTVButton;
import com.dortelix.sdk.ui.UIBackend;
import com.dortelix.standin.AirPlayReceiver;
import com.dortelix.standin.VendorDirectory;
import com.drataza.cinexplayer.HostDevice;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** An AirPlay receiver with a password: the user is asked for it, and the service plays with it. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayPasswordTest {

	/**
	 * Returns the first renderer with that name, or null while discovery has not listed it, so
	 * callers poll it until it is non-null.
	 */
	private static Map receiver(Casting.Client client, String name) {
		for (Map renderer : client.controller.getRenderers()) {
			if (name.equals(renderer.name)) {
				return renderer;
			}
		}
		return null;
	}

	/** The password screen the service asked for opens; the user types the password and taps OK. */
	private static AlertDialog type(Application app, String password) throws Exception {
		// Waits up to 10 s for a started activity; the UIElementType check then uses -1 as the
		// default, so a missing extra fails it.
		assertTrue("the password is asked for", HostDevice.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(UIBackend.ElementType.AIRPLAY_PASSWORD.ordinal(), asked.getIntExtra("UIElementType", -1));
		HostDevice.start(UIBackend.class, asked);
		// A condition that is never true turns this into a plain 100 ms run of the looper, so the
		// password dialog exists before its EditText is read.
		HostDevice.runUntil(() -> false, 100);
		((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(password);
		return Casting.tap(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void theDeviceTestAsksForThePasswordUntilItIsRightThenPlaysWithIt() throws Exception {
		Casting.wifi();
		VendorDirectory directory = Casting.directory(Collections.<String, String>emptyMap());
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ZappoTVButton button = new ZappoTVButton(host);
		final Casting.Client client = new Casting.Client(Casting.initialize(host))
				.connect(Casting.bindService(), "app", "http://127.0.0.2:9/test.mp4");
		final AirPlayReceiver tv = new AirPlayReceiver("Living Room", "secret");
		final Application app = RuntimeEnvironment.getApplication();
		try {
			assertTrue("found by mDNS", HostDevice.runUntil(() -> receiver(client, "Living Room") != null, 30000));
			Casting.deviceTest(host, button);
			// The wrong and the right password both get the same reply, so only the receiver's
			// command log tells whether the password worked.
			assertEquals("Please try again now", Casting.message(type(app, "wrong")));
			Casting.tap(DialogInterface.BUTTON_NEGATIVE);
			assertEquals("Please try again now", Casting.message(type(app, "secret")));
			// The URL is the TestUrl passed at connect, and its /play must reach the receiver once
			// the password is known.
			assertTrue("the refused play runs again with the password", HostDevice.runUntil(
					() -> tv.commands().contains("/play http://127.0.0.2:9/test.mp4"), 10000));

			// Dismissing and starting a second device test shows the receiver is not asked for its
			// password again.
			Casting.tap(DialogInterface.BUTTON_NEGATIVE);
			Casting.deviceTest(host, button);
			assertTrue("tried again, the test's question follows", HostDevice.runUntil(
					() -> Casting.message((AlertDialog) ShadowDialog.getLatestDialog()).startsWith("Did this video play correctly on your Living Room"), 10000));
		} finally {
			tv.shutdown();
			Casting.stop(client, directory);
		}
	}
}
