/*
 * Checks screens and prompts around the library. The tests cover the help page online and offline,
 * the one-time review prompt after ten plays, the email error report from a failing player,
 * background music and the page for an empty library. Each child screen is started from the
 * library's last started intent via Library.show, and Library.back hands its result back and
 * resumes the library. Robolectric shadows stand in for the network state, WebView loads, media
 * players and started intents.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.ListView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.core.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Help, the review nag and link, the error report, background music and the add-movies page. */
@RunWith(RobolectricTestRunner.class)
public class HelpReviewMusicTest {

	@Test
	public void helpShowsItsPageOrTellsThatThePhoneIsOffline() throws Exception {
		Library.write("Film.avi", "avi");
		ActivityController<BrowserActivity> library = Library.open();
		library.get().findViewById(R.id.help_btn).performClick();
		ActivityController<HelpActivity> help = Library.show(library, HelpActivity.class);
		WebView page = (WebView) help.get().findViewById(R.id.webview);
		assertEquals(help.get().getString(R.string.help_url), shadowOf(page).getLastLoadedUrl());
		// A Home-and-back cycle must not destroy the help WebView.
		help.pause().stop().restart().start().resume();
		assertFalse("the page is still there after Home and back", shadowOf(page).wasDestroyCalled());
		help.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Library.back(library, help);
		assertFalse(library.get().isFinishing());

		ConnectivityManager network = (ConnectivityManager) library.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		// With no network, this menu item must still open help. Help then shows a warning whose OK
		// button finishes it.
		shadowOf(library.get()).clickMenuItem(4);
		help = Library.show(library, HelpActivity.class);
		assertTrue(Library.dialogText().contains(help.get().getString(R.string.warning_msg)));
		Library.tap(R.id.ok_btn);
		assertTrue(help.get().isFinishing());
		Library.back(library, help);
		assertFalse(library.get().isFinishing());
	}

	@Test
	public void afterTenPlaysTheLibraryAsksOnceForAReview() throws Exception {
		Library.write("Film.avi", "avi");
		// Storing a play count of 10 before the library opens makes the review prompt appear at
		// start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("play_count", 10).commit();
		ActivityController<BrowserActivity> library = Library.open();
		assertTrue(Library.dialogText().contains(library.get().getString(R.string.send_review_msg)));
		Library.tap(R.id.yes_btn);
		Intent review = shadowOf(library.get()).getNextStartedActivityForResult().intent;
		assertEquals(library.get().getString(R.string.review_url), review.getDataString());
		// Answering yes starts the review page for a result and stores the flag that keeps the
		// prompt from showing again.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(library.get()).getBoolean("review_nag_shown", false));

		library.get().findViewById(R.id.settings_btn).performClick();
		Library.pick(R.id.settings_list, 2);
		// The settings row at position 2 opens the same review URL with a plain startActivity.
		assertEquals(review.getDataString(), shadowOf(library.get()).getNextStartedActivity().getDataString());
		library.pause().stop().destroy();
		int dialogs = ShadowDialog.getShownDialogs().size();
		Library.open();
		// Counting the shown dialogs before and after a second open proves that the prompt did not
		// come back.
		assertEquals("no nag the next time", dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aPlayerErrorOffersToReportItByEmail() throws Exception {
		// A file holding only text makes the player fail, and its name must keep the literal $1 in
		// the report text.
		Library.write("Broken $1.avi", "not a video");
		ActivityController<BrowserActivity> library = Library.open();
		((ListView) library.get().findViewById(R.id.movie_list)).performItemClick(null, 0, 0);
		assertTrue(HostDevice.runUntil(() -> shadowOf(library.get()).peekNextStartedActivity() != null, 5000));
		final ActivityController<CinexPlayerActivity> player = Library.show(library, CinexPlayerActivity.class);
		SurfaceView video = (SurfaceView) player.get().findViewById(R.id.lv_video_surface);
		// Calling surfaceCreated on each registered callback hands the player its surface, which
		// is what starts playback and so the error.
		for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(video.getHolder());
		}
		assertTrue(HostDevice.runUntil(() -> Library.dialog() != null
				&& Library.dialogText().contains(player.get().getString(R.string.default_error_msg)), 5000));

		Library.tap(R.id.yes_btn);
		Intent chooser = shadowOf(player.get()).getNextStartedActivity();
		// The started intent is a chooser; the email itself is carried in its EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(Arrays.asList(player.get().getString(R.string.email_to)), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("1.0"));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Broken $1.avi"));
	}

	@Test
	public void musicPlaysWhileBrowsingWhenSwitchedOn() throws Exception {
		// A one-element array lets the lambda below record the created player, since captured
		// locals must be effectively final.
		final MediaPlayer[] music = new MediaPlayer[1];
		// Every source is reported as 8000 long, so the music player can prepare and play without
		// a real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> music[0] = player);
		Library.write("Film.avi", "avi");
		ActivityController<BrowserActivity> library = Library.open();
		assertNull("no music unless switched on", music[0]);
		ActivityController<SettingsActivity> settings = Library.settings(library);
		settings.get().findViewById(R.id.browser_music_pref).performClick();
		settings.get().onBackPressed();
		Library.back(library, settings);

		assertTrue(music[0].isPlaying() && music[0].isLooping());
		library.pause();
		// Pausing the library must stop the looping music.
		assertFalse(music[0].isPlaying());
	}

	@Test
	public void anEmptyLibraryShowsHowToAddMovies() throws Exception {
		// With no movies on storage, the library starts the add-movies page, which loads a bundled
		// HTML asset.
		ActivityController<BrowserActivity> library = Library.open();
		ActivityController<AddMoviesActivity> page = Library.show(library, AddMoviesActivity.class);
		WebView view = (WebView) page.get().findViewById(R.id.webview);
		assertEquals("file:///android_asset/add_movies.html", shadowOf(view).getLastLoadedUrl());
		page.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Library.back(library, page);
		assertFalse(library.get().isFinishing());
	}
}
