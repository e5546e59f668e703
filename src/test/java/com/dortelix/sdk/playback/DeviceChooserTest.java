package com.dortelix.sdk.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.dortelix.R;
import com.dortelix.sdk.ZappoTVButton;
import com.dortelix.sdk.ui.UIBackend;
import com.dortelix.standin.MediaRenderer;
import com.dortelix.standin.VendorDirectory;
import com.drataza.cinexplayer.HostDevice;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The cast button opens the chooser: renderers that play the media first, each going where it should. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChooserTest {

	/**
	 * Reads the list from whichever dialog was shown last, so it follows the chooser each time the
	 * chooser is reopened.
	 */
	private static ListView rows() {
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ztv_mainList);
	}

	/**
	 * Builds the row view from the adapter with no view to reuse, and returns the name TextView
	 * whose text and color are checked.
	 */
	private static TextView row(int position) {
		return (TextView) rows().getAdapter().getView(position, null, rows()).findViewById(R.id.ztv_name);
	}

	@Test
	public void theChooserListsWhatPlaysTheMediaFirstAndSendsEachTapWhereItBelongs() throws Exception {
		Casting.wifi();
		VendorDirectory directory = Casting.directory(Collections.singletonMap("Stand-in TV 6", "mp4"));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ZappoTVButton button = new ZappoTVButton(host);
		final Casting.Client client = new Casting.Client(Casting.initialize(host)).connect(Casting.bindService(), "app");
		MediaRenderer kitchen = new MediaRenderer("127.0.0.1", "Kitchen", "Stand-in TV 6", 60);
		MediaRenderer lounge = new MediaRenderer("127.0.0.1", "Lounge", "Stand-in TV 7", 60);
		try {
			Casting.addRegistered(lounge.udn(), false, "avi");
			// Only Kitchen has to be found by discovery here, because addRegistered has already
			// waited for Lounge.
			assertTrue(HostDevice.runUntil(() -> client.controller.getRenderers().size() == 2, 30000));

			UIBackend chooser = Casting.choose(host, button, "http://127.0.0.2/movie.mp4", "video/mp4");
			assertEquals(2, rows().getAdapter().getCount());
			assertTrue(row(0).getText().toString().startsWith("Kitchen"));
			assertEquals(Color.BLACK, row(0).getCurrentTextColor());
			assertTrue(row(1).getText().toString().startsWith("Lounge"));
			// Lounge's profile lists only avi, so for mp4 it is shown in light gray after Kitchen.
			assertEquals("does not play mp4", Color.LTGRAY, row(1).getCurrentTextColor());
			Dialog dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(R.id.ztv_dc_play_on).performClick();
			Intent view = shadowOf(chooser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://127.0.0.2/movie.mp4", view.getDataString());
			assertEquals("video/mp4", view.getType());
			final UIBackend played = chooser;
			assertTrue("the chooser closes", HostDevice.runUntil(() -> played.isFinishing(), 1000));

			chooser = Casting.choose(host, button, "http://127.0.0.2/movie.mp4", "video/mp4");
			// Row 0 is Kitchen here, as the mp4 order above showed.
			rows().performItemClick(null, 0, 0);
			Intent registration = shadowOf(chooser).getNextStartedActivity();
			assertEquals("unregistered: registration", UIBackend.ElementType.DEVICE_REG.ordinal(), registration.getIntExtra("UIElementType", -1));
			assertEquals(kitchen.udn(), registration.getStringExtra("udn"));

			// For an avi item the order flips, and Lounge, the renderer that plays it, moves to
			// row 0.
			chooser = Casting.choose(host, button, "http://127.0.0.2/movie.avi", "video/avi");
			assertTrue(row(0).getText().toString().startsWith("Lounge"));
			rows().performItemClick(null, 0, 0);
			assertEquals("registered: it plays and the remote control opens", UIBackend.ElementType.CONTROLS_OVERLAY.ordinal(),
					shadowOf(chooser).getNextStartedActivity().getIntExtra("UIElementType", -1));
		} finally {
			Casting.stop(client, kitchen, lounge, directory);
		}
	}
}
