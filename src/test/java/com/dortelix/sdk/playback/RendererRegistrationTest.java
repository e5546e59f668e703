/*
 * Runs the registration screen against a directory that turns down every registration, and checks
 * where each path ends. The plain flow stops at the check failure. A FREE decision reaches
 * registerDeviceAndroid and fails there. A GOOGLE_PLAY decision sets up billing, finds none and
 * cancels the session. The second test reaches the private purchaseScreen by reflection and drives
 * its session by hand, since the directory never opens one. The third checks that a refresh asks
 * the directory again and replaces a locally set registered flag.
 */
package com.dortelix.sdk.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortelix.R;
import com.dortelix.sdk.RendererRegistrationMethod;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.ui.UIBackend;
import com.dortelix.standin.MediaRenderer;
import com.dortelix.standin.VendorDirectory;
import com.drataza.cinexplayer.HostDevice;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Registering a renderer: the vendor, which refuses every registration, never lets one through,
 * whichever path the app's registration method takes; a status refresh re-reads the flag.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererRegistrationTest {

	/** The registration screen for the renderer, as the chooser or the device test opens it. */
	private static UIBackend screen(String udn, String name, boolean resume) {
		// launchDeviceRegistration only records an intent on the application. resume picks between
		// a fully started activity and one that is only created.
		Application app = RuntimeEnvironment.getApplication();
		UIBackend.launchDeviceRegistration(app, udn, name);
		Intent intent = shadowOf(app).getNextStartedActivity();
		return resume ? HostDevice.start(UIBackend.class, intent) : Robolectric.buildActivity(UIBackend.class, intent).create().get();
	}

	private static String text(UIBackend screen) {
		return ((TextView) screen.findViewById(R.id.ztv_text)).getText().toString();
	}

	@Test
	public void theRefusingVendorEndsTheRegistrationInItsFailureState() throws Exception {
		VendorDirectory directory = Casting.directory(Collections.<String, String>emptyMap());
		Casting.initialize(Robolectric.buildActivity(Activity.class).setup().get());
		try {
			final UIBackend screen = screen("uuid:den", "Den", true);
			// The screen must settle on the check-failure text within 10000 ms.
			assertTrue(HostDevice.runUntil(() -> text(screen).equals("There was a problem in checking your registration. Please try again later."), 10000));
			// The progress bar stays at 20, where the flow stopped.
			assertEquals(20, ((ProgressBar) screen.findViewById(R.id.ztv_progress)).getProgress());
			// openRegistration2 was called, but registerDeviceAndroid was not, so the flow ended
			// before any verification.
			assertTrue(directory.calls().contains("openRegistration2"));
			assertFalse("nothing was verified", directory.calls().contains("registerDeviceAndroid"));
			// The close button is visible in this state, and clicking it finishes the screen.
			View close = screen.findViewById(R.id.ztv_closebutton);
			assertEquals(View.VISIBLE, close.getVisibility());
			close.performClick();
			assertTrue(screen.isFinishing());
		} finally {
			ZappoTVController.close();
			directory.stop();
		}
	}

	/** The paths that the method takes once the vendor has opened a session (which the stand-in never does). */
	@Test
	public void freeAsksTheVendorToVerifyAndGooglePlayFindsNoBilling() throws Exception {
		VendorDirectory directory = Casting.directory(Collections.<String, String>emptyMap());
		Casting.initialize(Robolectric.buildActivity(Activity.class).setup().get());
		try {
			final UIBackend screen = screen("uuid:den", "Den", false);
			// purchaseScreen is private, so it is read by reflection to reach the session object.
			Field purchaseScreen = UIBackend.class.getDeclaredField("purchaseScreen");
			purchaseScreen.setAccessible(true);
			Mod mod = (Mod) purchaseScreen.get(screen);

			assertEquals(RendererRegistrationMethod.Decision.ALLOW, RendererRegistrationMethod.FREE.decide());
			// A new handler with session id 7 is moved to OPENING, and then
			// RegistrationHandler.handle continues with it; the refusing directory turns the text
			// into the registering failure.
			mod.session = new RegistrationStatusHandler(mod, "uuid:den", "Den");
			mod.session.sessionId = 7;
			mod.session.onProgressUpdate(new RendererRegistrar.RegistrationState[] {RendererRegistrar.RegistrationState.OPENING});
			RegistrationHandler.handle(mod.session);
			assertTrue(HostDevice.runUntil(() -> text(screen).equals("There was a problem in registering your device. Please try again later."), 10000));
			assertTrue(directory.calls().contains("registerDeviceAndroid"));

			assertEquals(RendererRegistrationMethod.Decision.USE_GOOGLE_PLAY, RendererRegistrationMethod.GOOGLE_PLAY.decide());
			mod.session = new RegistrationStatusHandler(mod, "uuid:den", "Den");
			mod.session.sessionId = 8;
			// INAPP_BILLING_SETUP shows the preparing text at once and starts a service; that
			// service's intent is then run by hand as RService with startId 1.
			mod.session.onProgressUpdate(new RendererRegistrar.RegistrationState[] {RendererRegistrar.RegistrationState.INAPP_BILLING_SETUP});
			assertEquals("Preparing for purchase", text(screen));
			Intent billing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			Robolectric.buildService(RService.class, billing).create().startCommand(0, 1);
			assertTrue(HostDevice.runUntil(() -> text(screen).startsWith("Your Google Play / Market / MyApps application is either missing"), 10000));
			// After billing is found missing, the session is closed with a cancelRegistration call
			// to the directory.
			assertTrue("the session is closed", HostDevice.runUntil(() -> directory.calls().contains("cancelRegistration"), 10000));
		} finally {
			ZappoTVController.close();
			directory.stop();
		}
	}

	@Test
	public void aStatusRefreshRereadsTheRenderersFlagFromTheDirectory() throws Exception {
		Casting.wifi();
		// A ConcurrentHashMap lets the test change the directory's answers while it is running.
		java.util.Map<String, String> known = new ConcurrentHashMap<String, String>();
		VendorDirectory directory = Casting.directory(known);
		final Casting.Client client = new Casting.Client(new ZappoTVController2()).connect(Casting.bindService(), "app");
		MediaRenderer tv = new MediaRenderer("127.0.0.1", "Study", "Stand-in TV 8", 60);
		try {
			// The udn is marked registered before discovery, so the first listing must show
			// isPlaying true.
			Casting.addRegistered(tv.udn(), false, "mp4");
			assertTrue(HostDevice.runUntil(() -> client.controller.getRenderers().size() == 1, 30000));
			assertTrue(client.controller.getRenderers().get(0).isPlaying());
			// Only now does the directory learn the model, which it then reports as not
			// registered.
			known.put("Stand-in TV 8", "mp4");

			// A refresh must call getDeviceSDK for the model and clear the flag that addRegistered
			// set.
			client.controller.updateRendererRegistration(tv.udn());
			assertTrue("the directory says it is not registered", HostDevice.runUntil(() -> !client.controller.getRenderers().get(0).isPlaying(), 10000));
			assertTrue(directory.calls().contains("getDeviceSDK Stand-in TV 8"));
		} finally {
			Casting.stop(client, tv, directory);
		}
	}
}
