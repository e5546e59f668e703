/*
 * Checks that the SDK's activity and layouts build under Robolectric with each id the code looks
 * up present and of the view type it is cast to, so a wrong id or type fails here rather than on a
 * device. The registration test starts UIBackend from the intent that launchDeviceRegistration
 * records, then checks its progress bar, text and close button. The second test inflates the
 * overlay, the chooser, the device test list and a chooser row, checking each expected view's
 * class.
 */
package com.dortelix.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortelix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The SDK's layouts hold the views its code looks up, of the types it casts them to. */
@RunWith(RobolectricTestRunner.class)
public class SdkLayoutsTest {

	@Test
	public void theRegistrationScreenShowsProgressAndCloses() {
		Application app = RuntimeEnvironment.getApplication();
		UIBackend.launchDeviceRegistration(app, "uuid:renderer-1", "Living room TV");
		// launchDeviceRegistration only asks the application to start an activity; taking the
		// recorded intent lets the activity be built with the same extras it would get on a
		// device.
		Intent intent = shadowOf(app).getNextStartedActivity();

		// Only create() is run, which is enough because the checks touch views and a click, not
		// the started or resumed state.
		ActivityController<UIBackend> controller = Robolectric.buildActivity(UIBackend.class, intent).create();
		UIBackend screen = controller.get();

		ProgressBar progress = (ProgressBar) screen.findViewById(R.id.ztv_progress);
		// A maximum of 100 means progress is given in percent.
		assertEquals(100, progress.getMax());
		assertTrue(screen.findViewById(R.id.ztv_text) instanceof TextView);
		// Clicking close must finish the screen, which isFinishing reports right away, before any
		// destroy.
		screen.findViewById(R.id.ztv_closebutton).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theRemoteControlAndTheChooserInflate() {
		LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());

		// Layouts are inflated with no parent, as no container is needed to look up their views.
		View overlay = inflater.inflate(R.layout.ztv_sdk_overlay, null);
		for (int id : new int[] {R.id.ztv_previousButton, R.id.ztv_pauseButton, R.id.ztv_playButton, R.id.ztv_stopButton,
				R.id.ztv_nextButton}) {
			assertTrue(overlay.findViewById(id) instanceof Button);
		}
		assertTrue(overlay.findViewById(R.id.ztv_loop_button) instanceof AutoplayButton);
		assertTrue(overlay.findViewById(R.id.ztv_volumeIndicator) instanceof CheckBox);
		assertTrue(overlay.findViewById(R.id.ztv_volumeLayout) instanceof LinearLayout);
		assertTrue(overlay.findViewById(R.id.ztv_seekBar) instanceof SeekBar);
		assertTrue(overlay.findViewById(R.id.ztv_now_playing_renderer) instanceof TextView);

		View chooser = inflater.inflate(R.layout.ztv_devicechooser, null);
		assertTrue(chooser.findViewById(R.id.ztv_mainList) instanceof ListView);
		for (int id : new int[] {R.id.ztv_dc_play_on, R.id.ztv_dc_more_info, R.id.ztv_dc_cancel, R.id.ztv_dc_refresh}) {
			assertTrue(chooser.findViewById(id) instanceof Button);
		}
		// The device test layout reuses the chooser's ztv_mainList id, so both must hold a
		// ListView.
		assertTrue(inflater.inflate(R.layout.ztv_devicetest, null).findViewById(R.id.ztv_mainList) instanceof ListView);
		assertTrue(inflater.inflate(R.layout.ztv_devicechooser_listrow, null).findViewById(R.id.ztv_name) instanceof TextView);
	}
}
