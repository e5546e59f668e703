/*
 * Tests the hash-based lookups against a local OpenSubtitlesServer that serves files from a
 * temporary folder. serve builds that folder, copies the movie into the device's Movies folder,
 * points the app at the server through the opensubtitles.url system property and clears the
 * manager's token; MeVuTest reuses it. The tests wait for the background scan to give the movie a
 * hash, an IMDb id and a cover. They then drive the file dialog or the player's subtitle button
 * into the language and subtitle dialogs through pickSubtitle. Finally they check the saved file,
 * the stored subtitle path, the shown line and the server's download count.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.subtitles.OpenSubtitlesManager;
import com.drataza.cinexplayer.subtitles.OpenSubtitlesSub;
import com.drataza.cinexplayer.subtitles.SubtitleLanguage;
import com.drataza.lvmediaplayer.Mp4Files;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.OpenSubtitlesServer;

/** Subtitles, IMDb ids and covers from the OpenSubtitles replacement, found by the file's hash. */
@RunWith(RobolectricTestRunner.class)
public class OpenSubtitlesTest {

	/**
	 * One cue from 5 s to 60 s, so the line stays on screen while the player test waits for "Hello
	 * there".
	 */
	static final String SRT = "1\n00:00:05,000 --> 00:01:00,000\nHello there\n";

	private Application app;
	private File movies;
	private OpenSubtitlesServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		movies = HostDevice.withMoviesFolder(app);
		server = serve(movies);
	}

	/**
	 * Serves Holiday.mp4 (AC-3 audio) with its IMDb id, cover and subtitles (two English, one French),
	 * points the app at the server, and puts a copy of the movie in the device's Movies folder.
	 */
	static OpenSubtitlesServer serve(File movies) throws Exception {
		// Every served file shares the base name Holiday: the movie, its .imdb id, a .png cover
		// and three subtitles.
		File served = Files.createTempDirectory("opensubtitles").toFile();
		String name = "Holiday";
		Mp4Files.write(new File(served, name + ".mp4"), 60000, 320, 240, "ac-3");
		// The copy in Movies is byte-identical to the served movie, so both have the same hash.
		Files.copy(new File(served, name + ".mp4").toPath(), new File(movies, name + ".mp4").toPath());
		Files.write(new File(served, name + ".imdb").toPath(), "tt0111161".getBytes("UTF-8"));
		ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", new File(served, name + ".png"));
		for (String sub : new String[] {".en.srt", ".forced.en.srt", ".fr.srt"}) {
			Files.write(new File(served, name + sub).toPath(), SRT.getBytes("UTF-8"));
		}
		OpenSubtitlesServer server = new OpenSubtitlesServer(served);
		// server.start(0) returns the base URL, which goes into the system property the app uses
		// to reach this server.
		System.setProperty("opensubtitles.url", server.start(0));
		// Clears the singleton's token so none left from an earlier test's server is reused.
		OpenSubtitlesManager.getInstance().setToken(null);
		return server;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Picks the language, then the subtitle of that name, in the dialogs that "get subs" opens. */
	static void pickSubtitle(final BaseActivity activity, String language, String name) throws Exception {
		assertTrue("the languages are offered", HostDevice.runUntil(
				() -> activity.getSubtitleLanguageDialog != null && activity.getSubtitleLanguageDialog.isShowing(), 10000));
		ListView languages = (ListView) activity.getSubtitleLanguageDialog.findViewById(R.id.subtitle_list);
		int at = -1;
		// Scans every language row; the per-row check expects 2 subtitles for English and 1
		// otherwise, matching the two English files and one French file served.
		for (int i = 0; i < languages.getAdapter().getCount(); i++) {
			SubtitleLanguage l = (SubtitleLanguage) languages.getAdapter().getItem(i);
			if (l.getLanguage().equals(language)) {
				assertEquals("English has two subtitles", "English".equals(language) ? 2 : 1, l.getCount());
				at = i;
			}
		}
		// Exactly two languages, English and French, are offered.
		assertEquals(2, languages.getAdapter().getCount());
		shadowOf(languages).performItemClick(at);
		// The subtitle dialog exists right after the language click, so it is read without
		// waiting, and each row whose name matches is clicked.
		ListView subs = (ListView) activity.getSubtitleDialog.findViewById(R.id.subtitle_list);
		for (int i = 0; i < subs.getAdapter().getCount(); i++) {
			if (((OpenSubtitlesSub) subs.getAdapter().getItem(i)).getName().equals(name)) {
				shadowOf(subs).performItemClick(i);
			}
		}
	}

	@Test
	public void afterTheScanTheHashLookupGivesTheImdbIdAndTheCover() throws Exception {
		BrowserActivity library = Library.open(app);
		final MediaFile movie = Library.movie(library, 0);

		assertTrue("the cover is saved", HostDevice.runUntil(
				() -> new File(movie.getScreenshotPath(library)).isFile() && Library.movie(library, 0).hasImdbId(), 15000));
		assertEquals("0111161", Library.movie(library, 0).getImdbId());
		assertEquals(movie.getFilehash(), library.getDataAdapter().get(movie.getFullPath()).getFilehash());
		// The cover lies directly in the library's screenshot directory.
		assertTrue(new File(library.getScreenShotDir()).equals(new File(movie.getScreenshotPath(library)).getParentFile()));
		Dialog details = Library.fileDialog(library, 0);
		assertEquals(View.VISIBLE, details.findViewById(R.id.view_imdb).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.screenshot).getVisibility());
	}

	@Test
	public void theFileDialogGetsSubtitlesByHashIntoTheMoviesFolder() throws Exception {
		final BrowserActivity library = Library.open(app);
		assertTrue(HostDevice.runUntil(() -> Library.movie(library, 0).hasImdbId(), 15000));
		Dialog details = Library.fileDialog(library, 0);
		details.findViewById(R.id.choose_btn).performClick();
		library.subtitlePickDialog.findViewById(R.id.get_subs_btn).performClick();

		pickSubtitle(library, "English", "Holiday.forced.en.srt");

		final File saved = new File(movies, "Holiday.forced.en.srt");
		// The download counts as done once the file exists and the subtitle dialog has closed.
		assertTrue("downloaded", HostDevice.runUntil(() -> saved.isFile() && !library.getSubtitleDialog.isShowing(), 10000));
		assertEquals(SRT, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// The new subtitle becomes the first stored subtitle path and the file dialog's first
		// subtitle label.
		assertEquals(saved.getPath(), library.getDataAdapter().get(new File(movies, "Holiday.mp4").getPath()).getSubtitles()[0]);
		assertEquals("Holiday.forced.en.srt", ((TextView) details.findViewById(R.id.subtitle_file1)).getText().toString());
		// The server counted one download of this name, so the file was fetched once.
		assertEquals(Integer.valueOf(1), server.downloads().get("Holiday.forced.en.srt"));
	}

	/** Plays the first movie of the library, as a tap on it does, once the lookup has given it an IMDb id. */
	static PlayerActivityBase play(final BrowserActivity library) throws Exception {
		assertTrue(HostDevice.runUntil(() -> Library.movie(library, 0).hasImdbId(), 15000));
		ListView list = (ListView) library.findViewById(R.id.movie_list);
		shadowOf(list).performItemClick(0);
		return Library.player(library);
	}

	@Test
	public void thePlayerGetsMoreSubtitlesAndShowsThem() throws Exception {
		final PlayerActivityBase player = play(Library.open(app));
		player.findViewById(R.id.cc_menu_button).performClick();
		player.subtitlePickDialog.findViewById(R.id.get_subs_btn).performClick();

		pickSubtitle(player, "French", "Holiday.fr.srt");

		final TextView line = (TextView) player.findViewById(R.id.subtitle1);
		assertTrue("the new subtitle is shown as the movie plays", HostDevice.runUntil(
				() -> "Hello there".equals(line.getText().toString()) && line.isShown(), 10000));
		assertTrue(new File(movies, "Holiday.fr.srt").isFile());
		assertEquals(new File(movies, "Holiday.fr.srt").getPath(), player.mMediaFile.getSubtitles()[0]);
	}

	@Test
	public void aFileTheServiceDoesNotKnowGetsNoImdbIdNoCoverAndNoSubtitles() throws Exception {
		// Overwrites the copied movie with a different length, so its hash no longer matches the
		// served file.
		Mp4Files.write(new File(movies, "Holiday.mp4"), 90000, 320, 240, "ac-3");
		final BrowserActivity library = Library.open(app);
		// Waits only for the hash, since no IMDb id will come.
		assertTrue(HostDevice.runUntil(() -> Library.movie(library, 0).hasFilehash(), 15000));
		Dialog details = Library.fileDialog(library, 0);
		details.findViewById(R.id.choose_btn).performClick();
		library.subtitlePickDialog.findViewById(R.id.get_subs_btn).performClick();

		assertTrue(HostDevice.runUntil(() -> Library.shown() != null && Library.shown().findViewById(R.id.msg) != null, 10000));
		// The error dialog shows error_getting_subs, and no IMDb id, no cover file and no IMDb
		// link follow.
		assertEquals(app.getString(R.string.error_getting_subs), ((TextView) Library.shown().findViewById(R.id.msg)).getText().toString());
		assertFalse(Library.movie(library, 0).hasImdbId());
		assertFalse(new File(Library.movie(library, 0).getScreenshotPath(library)).exists());
		assertEquals(View.GONE, details.findViewById(R.id.view_imdb).getVisibility());
	}
}
