/*
 * Tests the library's settings screen: each row, slider and dialog must write its preference, and
 * returning to the library must apply the changes. Each test opens the library with files on
 * storage, opens settings through `Library.settings` and changes values. After `onBackPressed` and
 * `Library.back` it reads the default shared preferences and the library's state. The second test
 * also checks resume points and screenshots; the third checks the password change against
 * unlocking.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.core.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Settings from the library's settings menu: rows, sliders and dialogs save, the library applies them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Moves a slider and then calls the stop-tracking callback, which the screen waits for before
	 * saving.
	 */
	private static void slide(SettingsActivity settings, int id, int progress) {
		SeekBar bar = (SeekBar) settings.findViewById(id);
		bar.setProgress(progress);
		settings.onStopTrackingTouch(bar);
	}

	@Test
	public void eachSettingIsSavedAndTheLibraryAppliesIt() throws Exception {
		Library.write("Film.avi", "avi");
		Library.write("Song.mp3", "mp3");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("mevu_server_id", "4711").commit(); // the number the MeVu server gave this phone
		ActivityController<BrowserActivity> library = Library.open();
		ActivityController<SettingsActivity> screen = Library.settings(library);
		SettingsActivity settings = screen.get();

		assertEquals("1.0", ((TextView) settings.findViewById(R.id.version_number)).getText().toString());
		assertEquals("4711", ((TextView) settings.findViewById(R.id.user_number)).getText().toString());
		// With no folder locked, the hide-locked-folders row is not shown.
		assertEquals(View.GONE, settings.findViewById(R.id.hide_locked_folders_pref).getVisibility());
		int[] rows = {R.id.scan_always_pref, R.id.playlist_mode_pref, R.id.loop_movies_pref, R.id.audio_fx_pref,
				R.id.show_thumbnails_pref, R.id.screenager_mode_pref, R.id.scan_audio_pref, R.id.scan_upnp_pref};
		// Each row is clicked once, so each boolean preference flips away from its starting value.
		for (int row : rows) {
			settings.findViewById(row).performClick();
		}
		slide(settings, R.id.treble, 20);
		slide(settings, R.id.bass, 5);
		slide(settings, R.id.vi_effect, 300);
		slide(settings, R.id.bb_effect, 400);
		slide(settings, R.id.poll_freq, 90);
		settings.findViewById(R.id.subtitle_size_pref).performClick();
		((SeekBar) Library.dialog().findViewById(R.id.seek_bar)).setProgress(20);
		Library.tap(R.id.ok);
		settings.onBackPressed();
		Library.back(library, screen);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// Keys in the same order as `rows`; `now` holds the value each must have after one flip.
		String[] flipped = {"scan_always", "playlist_mode", "loop_movie", "audio_fx", "show_thumbnails",
				"enable_screenager_mode", "scan_audio", "scan_upnp"};
		boolean[] now = {false, true, true, true, true, false, true, false};
		for (int i = 0; i < flipped.length; i++) {
			// The fallback is the opposite of the expected value, so a key that was never written
			// fails instead of passing.
			assertEquals(flipped[i], now[i], prefs.getBoolean(flipped[i], !now[i]));
		}
		assertEquals(20, prefs.getInt("treble_effect", 0));
		assertEquals(5, prefs.getInt("bass_effect", 0));
		assertEquals(300, prefs.getInt("vi_effect", 0));
		assertEquals(400, prefs.getInt("bb_effect", 0));
		// The stored value is not the raw progress: progress 90 on the poll slider must be saved
		// as 120.
		assertEquals(120, prefs.getInt("dropbox_poll_freq", 0));
		// Likewise, progress 20 in the subtitle-size dialog must be saved as 30.
		assertEquals(30, prefs.getInt("subtitle_size", 0));

		Library.scanned(library.get());
		ListView list = (ListView) library.get().findViewById(R.id.movie_list);
		// Scan audio was switched on, so after the rescan the list holds Film.avi and Song.mp3:
		// two rows.
		assertEquals("scan audio changed: the library rescans and lists the song", 2, list.getAdapter().getCount());
		assertTrue(library.get().scanAudio());
	}

	@Test
	public void clearResumePointsForgetsWhereEachFileWasLeft() throws Exception {
		File film = Library.write("Film.avi", "avi");
		ActivityController<BrowserActivity> library = Library.open();
		MediaFile row = library.get().getDataAdapter().get(film.getPath());
		// A 30000 ms resume point is written to the database first, so clearing has something to
		// reset.
		row.setResumePoint(30000);
		library.get().getDataAdapter().update(row);
		File screenshot = new File(library.get().getScreenShotDir(), "resume.png");
		// The screenshot directory may not exist yet, so it is created before the file.
		screenshot.getParentFile().mkdirs();
		screenshot.createNewFile();
		SettingsActivity settings = Library.settings(library).get();

		settings.findViewById(R.id.clear_resume_pref).performClick();
		Library.tap(R.id.yes_btn);
		// Clearing runs in the background, so the test waits up to five seconds for the toast.
		assertTrue(HostDevice.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));

		assertEquals(settings.getString(R.string.clear_resume_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, library.get().getDataAdapter().get(film.getPath()).getResumePoint());
		// Clearing also deletes the screenshots kept in the screenshot directory.
		assertFalse(screenshot.exists());
	}

	@Test
	public void theChangedPasswordIsTheOneThatUnlocks() throws Exception {
		Library.write("Film.avi", "avi");
		ActivityController<BrowserActivity> library = Library.open();
		Library.lockFolder(library.get(), 0, "old");
		ActivityController<SettingsActivity> screen = Library.settings(library);

		screen.get().findViewById(R.id.change_password_pref).performClick();
		// A wrong current password shows the incorrect-password dialog and changes nothing.
		Library.type(R.id.password, "wrong");
		Library.tap(R.id.ok_btn);
		assertTrue(Library.dialogText().contains(screen.get().getString(R.string.incorrect_password)));
		Library.tap(R.id.ok_btn);
		screen.get().findViewById(R.id.change_password_pref).performClick();
		// The right old password, then the new one entered twice; the last OK dismisses the dialog
		// shown after the two entries match.
		Library.type(R.id.password, "old");
		Library.tap(R.id.ok_btn);
		Library.type(R.id.password, "new");
		Library.tap(R.id.ok_btn);
		Library.type(R.id.password, "new");
		Library.tap(R.id.ok_btn);
		Library.tap(R.id.ok_btn);
		screen.get().onBackPressed();
		Library.back(library, screen);

		// Back in the library, the new password is the one that unlocks it.
		shadowOf(library.get()).clickMenuItem(6);
		Library.type(R.id.password, "new");
		Library.tap(R.id.ok_btn);
		assertFalse(library.get().isLocked());
	}
}
