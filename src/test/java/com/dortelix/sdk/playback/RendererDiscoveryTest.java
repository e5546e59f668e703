/*
 * Checks that a MediaRenderer on the simulated Wi-Fi is discovered and reported to the client with
 * the directory's data. It also checks that the cast button is enabled only while a renderer is
 * known. The button is built before the service binds, so its disabled starting state is seen
 * first.
 */
package com.dortelix.sdk.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Messenger;

import com.dortelix.sdk.ZappoTVButton;
import com.dortelix.standin.MediaRenderer;
import com.dortelix.standin.VendorDirectory;
import com.drataza.cinexplayer.HostDevice;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A DLNA renderer on the phone's Wi-Fi is found, sent to the client and enables the cast button. */
@RunWith(RobolectricTestRunner.class)
public class RendererDiscoveryTest {

	@Test
	public void aRendererIsFoundAndTheCastButtonEnablesWhileItIsKnown() throws Exception {
		Casting.wifi();
		VendorDirectory directory = Casting.directory(Collections.singletonMap("Stand-in TV 2", "mp4"));
		ZappoTVButton button = new ZappoTVButton(Robolectric.buildActivity(Activity.class).setup().get());
		assertFalse("no renderer yet", button.isEnabled());
		Messenger service = Casting.bindService();
		final Casting.Client client = new Casting.Client(new ZappoTVController2()).connect(service, "app");
		MediaRenderer tv = new MediaRenderer("127.0.0.1", "Living room", "Stand-in TV 2", 60);
		try {
			assertTrue("found", HostDevice.runUntil(() -> client.controller.getRenderers().size() == 1, 30000));
			// path holds the udn, name holds the friendly name, and capabilityNames holds the
			// container the directory lists for the model.
			Map found = client.controller.getRenderers().get(0);
			assertEquals(tv.udn(), found.path);
			assertEquals("Living room", found.name);
			assertTrue("plays what the directory says", found.capabilityNames.contains("mp4"));
			// Nothing in this test registers the renderer, so isPlaying must be false.
			assertFalse("the directory registers nothing", found.isPlaying());
			// Discovery must have sent the directory an addDeviceSDK call naming the model.
			assertTrue(directory.calls().contains("addDeviceSDK Stand-in TV 2"));
			assertTrue(button.isEnabled());

			// Once the renderer is removed, the list empties and the button disables again.
			tv.shutdown();
			assertTrue("gone", HostDevice.runUntil(() -> client.controller.getRenderers().isEmpty(), 30000));
			assertFalse(button.isEnabled());
		} finally {
			Casting.stop(client, tv, directory);
		}
	}
}
