/*
 * Runs on Phone, which supplies app and a temporary folder. setUp writes an AVI with Mp4Files,
 * mounts the folder as external storage, gives the library entry an IMDb id, opens it in
 * CinexPlayerActivity and waits until it plays. Each test then leaves the player through the IMDb
 * button or the menu key. It checks that playback pauses while the player is away and resumes once
 * the player is back.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.core.R;
import com.drataza.lvmediaplayer.Mp4Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** The movie's IMDb page and the Settings screen, opened from the player and back to it. */
public class MenuTest extends Phone {

	private CinexPlayerActivity player;

	@Before
	public void setUp() throws Exception {
		Mp4Files.writeAvi(folder.newFile("Concert.avi"), 600000, 640, 480);
		HostDevice.mountExternalStorage(folder.getRoot());
		BrowserActivity library = Viewer.library(app, 1);
		// Entries are keyed by full path, so the mount root's path plus /Concert.avi finds the
		// file; update stores the new IMDb id so the player reads it.
		MediaFile concert = library.getDataAdapter().get(HostDevice.mountExternalStorage(null).getPath() + "/Concert.avi");
		concert.setImdbId("0123456");
		library.getDataAdapter().update(concert);
		player = Viewer.open(library, "Concert.avi");
		assertTrue(HostDevice.runUntil(() -> player.mMediaPlayerWrapper.isPlaying(), 5000));
	}

	@Test
	public void onAPhoneImdbOpensInTheBrowserAndThePlayerGoesOnAfterwards() throws Exception {
		player.findViewById(R.id.imdb_btn).performClick();
		Intent view = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// On a phone the button sends ACTION_VIEW to the mobile IMDb title page, built from the
		// stored id with a tt prefix.
		assertEquals("http://m.imdb.com/title/tt0123456/", view.getDataString());
		assertFalse(player.mMediaPlayerWrapper.isPlaying());

		// leave and comeBack run the pause and resume lifecycle and deliver RESULT_CANCELED for
		// the view intent.
		HostDevice.leave(player);
		HostDevice.comeBack(player, view, Activity.RESULT_CANCELED, null);
		assertFalse("back from the browser, the player stays", player.isFinishing());
		assertTrue(player.mMediaPlayerWrapper.isPlaying());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletImdbOpensInAPopupOverThePausedPlayer() throws Exception {
		player.findViewById(R.id.imdb_btn).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals("http://m.imdb.com/title/tt0123456/",
				shadowOf((WebView) popup.getContentView().findViewById(R.id.imdb_webview)).getLastLoadedUrl());
		assertFalse(player.mMediaPlayerWrapper.isPlaying());
		popup.dismiss();
		assertTrue(player.mMediaPlayerWrapper.isPlaying());
	}

	@Test
	public void settingsFromTheMenuKeyApplyOnReturn() throws Exception {
		// The menu key opens Settings and pauses playback.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(player.mMediaPlayerWrapper.isPlaying());
		SettingsActivity settings = HostDevice.startNext(player);
		// Toggling audio_fx_pref must show on return as the effects button's drawable,
		// btn_effects_on.
		settings.findViewById(R.id.audio_fx_pref).performClick();
		settings.onBackPressed();
		HostDevice.back(settings, player);

		assertFalse(player.isFinishing());
		assertTrue(player.mMediaPlayerWrapper.isPlaying());
		ImageButton effects = (ImageButton) player.findViewById(R.id.fx_button);
		assertEquals(R.drawable.btn_effects_on, shadowOf(effects.getDrawable()).getCreatedFromResId());
	}
}
