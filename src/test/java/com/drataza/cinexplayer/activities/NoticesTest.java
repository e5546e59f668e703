/*
 * Covers the notices CinexPlayerActivity gives for audio it cannot decode. The AC-3 test writes an
 * MP4 with an ac-3 track and expects a titled popup while playback still starts. The DTS test
 * writes a minimal Matroska file declaring a DTS track and expects the player to finish and hand
 * over to the library, which shows the dts_audio dialog. Opening Settings first checks that a
 * visit there leaves the dts_audio preference false.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.core.R;
import com.drataza.lvmediaplayer.Mp4Files;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** What the player tells about sound it cannot play: AC3 in this build, DTS until it is bought. */
public class NoticesTest extends Phone {

	@Test
	public void aFileWithAc3SoundPlaysInTheCinexPlayerWhichSaysItCannotPlayAc3() throws Exception {
		Mp4Files.write(folder.newFile("Dolby.mp4"), 60000, 320, 240, "ac-3");
		HostDevice.mountExternalStorage(folder.getRoot());
		final CinexPlayerActivity player = Viewer.open(Viewer.library(app, 1), "Dolby.mp4");

		// The AC-3 notice is a dialog over the player and does not stop it: the player must still
		// be playing within 5000 ms.
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals(app.getString(R.string.ac3_popup_title), ((TextView) popup.findViewById(R.id.title)).getText().toString());
		assertNotEquals("no Dolby logo in a build without Dolby", View.VISIBLE, player.findViewById(R.id.dolby).getVisibility());
		assertTrue(HostDevice.runUntil(() -> player.mMediaPlayerWrapper.isPlaying(), 5000));
	}

	@Test
	public void anMkvWithDtsSoundAsksForTheDtsAddOnEvenAfterSettingsWasOpened() throws Exception {
		FileOutputStream mkv = new FileOutputStream(new File(folder.getRoot(), "Film.mkv"));
		// EBML header; Segment > Tracks > TrackEntry: type 2 (audio), codec A_DTS
		mkv.write(new byte[] {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3, (byte) 0x80, 0x18, 0x53, (byte) 0x80, 0x67, (byte) 0x91,
				0x16, 0x54, (byte) 0xAE, 0x6B, (byte) 0x8C, (byte) 0xAE, (byte) 0x8A, (byte) 0x83, (byte) 0x81, 0x02,
				(byte) 0x86, (byte) 0x85, 'A', '_', 'D', 'T', 'S'});
		mkv.close();
		HostDevice.mountExternalStorage(folder.getRoot());
		BrowserActivity library = Viewer.library(app, 1);
		// Menu item 1 opens Settings from the library.
		shadowOf(library).clickMenuItem(1);
		SettingsActivity settings = HostDevice.startNext(library);
		assertFalse("opening Settings buys nothing", PreferenceManager.getDefaultSharedPreferences(app).getBoolean("dts_audio", false));
		settings.onBackPressed();
		HostDevice.back(settings, library);

		CinexPlayerActivity player = Viewer.open(library, "Film.mkv");
		// Without the add-on, the player finishes at once and starts the library, where the DTS
		// dialog appears.
		assertTrue(player.isFinishing());
		BrowserActivity told = HostDevice.startNext(player);
		AlertDialog dts = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dts.isShowing());
		assertEquals(app.getString(R.string.dts_audio), shadowOf(dts).getTitle().toString());
	}
}
