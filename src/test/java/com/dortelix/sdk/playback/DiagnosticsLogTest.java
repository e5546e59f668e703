/*
 * Checks that a long press on the chooser's More info view uploads both log files under a header
 * and a trailing marker, and that it empties the files after a successful send. After the server
 * is stopped, it also checks that a second press reports failure. The log server URL goes into a
 * system property before initialize. The files are written after initialize, at the paths
 * LogManager holds.
 */
package com.dortelix.sdk.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.dortelix.R;
import com.dortelix.sdk.ZappoTVButton;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.standin.LogServer;
import com.drataza.cinexplayer.HostDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A long press on "More info" sends the diagnostics log to the log server. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsLogTest {

	private static boolean shows(String title) {
		// String.valueOf turns a null title into "null", so the comparison returns false instead
		// of throwing.
		return title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
	}

	@Test
	public void theDeflatedLogReachesTheServerAndTheLogFilesAreEmptiedOrTheFailureShows() throws Exception {
		Casting.wifi();
		final LogServer server = new LogServer();
		System.setProperty("zappotv.logserver", server.url());
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ZappoTVButton button = new ZappoTVButton(host);
		Casting.initialize(host);
		File appLog = new File(LogManager.logPath);
		File serviceLog = new File(LogManager.servicesLogPath);
		try {
			Files.write(appLog.toPath(), "button tapped\n".getBytes(StandardCharsets.UTF_8));
			Files.write(serviceLog.toPath(), "renderer found\n".getBytes(StandardCharsets.UTF_8));
			Casting.choose(host, button, "http://127.0.0.2/movie.mp4", "video/mp4");
			View moreInfo = ShadowDialog.getLatestDialog().findViewById(R.id.ztv_dc_more_info);
			moreInfo.performLongClick();

			assertTrue(HostDevice.runUntil(() -> server.logs().size() == 1, 10000));
			String log = server.logs().get(0);
			// The header ends with the host package name, then a percent-encoded space and the
			// FEEDBACK tag, then the Android log section.
			assertTrue(log, log.contains("&pos=23&email=" + host.getPackageName() + "%20[FEEDBACK]\nAndroid log\n"));
			// Each file's text follows its own section marker, and the upload must end with the
			// marker naming the long-press trigger.
			assertTrue(log, log.contains("\n===== MicroLog =====\nbutton tapped\n"));
			assertTrue(log, log.contains("\n===== MicroLog SERVICES =====\nrenderer found\n"));
			assertTrue(log, log.endsWith("\nSDK: MoreInfo LongPress"));
			assertTrue(HostDevice.runUntil(() -> shows("Log sent"), 5000));
			// Zero lengths show that both files were truncated after the send succeeded.
			assertEquals(0, appLog.length());
			assertEquals(0, serviceLog.length());

			server.stop();
			// A condition that never holds makes runUntil run the loop for a fixed 400 ms before
			// the second press.
			HostDevice.runUntil(() -> false, 400);
			moreInfo.performLongClick();
			assertTrue("no server", HostDevice.runUntil(() -> shows("Sending the log failed"), 10000));
		} finally {
			// This runs even when an assertion fails; server.stop is called again after the
			// in-test stop.
			ZappoTVController.close();
			server.stop();
		}
	}
}
