/*
 * Checks that the library reports movies to a local MeVuServer on port 8091, using IMDb ids looked
 * up from the OpenSubtitlesServer that OpenSubtitlesTest.serve sets up. setUp starts both servers
 * and puts Holiday.mp4 in the Movies folder before any library is opened. Each test first waits
 * until the movie has both its lookup result and a MeVu id. The server's command log and its
 * per-user movie map are then compared against the device id kept in the default shared
 * preferences under PREF_MEVU_SERVER_ID.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.core.R;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.MeVuServer;
import servers.OpenSubtitlesServer;

/** MeVu reports to the replacement at mevu_server_url (127.0.0.1:8091), IMDb ids from the OpenSubtitles one. */
@RunWith(RobolectricTestRunner.class)
public class MeVuTest {

	/**
	 * Each test gets its own instance, started in setUp and stopped in tearDown, so its log starts
	 * empty.
	 */
	private final MeVuServer mevu = new MeVuServer();
	private OpenSubtitlesServer openSubtitles;
	private Application app;
	private File movie;

	@Before
	public void setUp() throws Exception {
		mevu.start(8091);
		app = RuntimeEnvironment.getApplication();
		File movies = HostDevice.withMoviesFolder(app);
		movie = new File(movies, "Holiday.mp4");
		openSubtitles = OpenSubtitlesTest.serve(movies);
	}

	@After
	public void tearDown() {
		mevu.stop();
		openSubtitles.stop();
	}

	/** Opens the library and waits until the movie, with its IMDb id, is reported and has a MeVu id. */
	private BrowserActivity libraryWithReportedMovie() throws Exception {
		final BrowserActivity library = Library.open(app);
		// Waits up to 15000 ms because hashing, the lookup and the report all run in the
		// background; get returns null until the scan has stored the file.
		assertTrue("the movie is reported", HostDevice.runUntil(
				() -> library.getDataAdapter().get(movie.getPath()) != null
						&& library.getDataAdapter().get(movie.getPath()).hasMeVuId(), 15000));
		return library;
	}

	/**
	 * Counts log lines whose first word is exactly command; for example "movie-deleted-from-device
	 * user=..." counts once, and the space stops a longer command that shares the prefix from
	 * matching.
	 */
	private int count(String command) {
		int n = 0;
		for (String line : mevu.log()) {
			n += line.startsWith(command + " ") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void theDeviceIdIsFetchedOnceAndMoviesWithAnImdbIdAreReported() throws Exception {
		BrowserActivity library = libraryWithReportedMovie();
		String user = user();
		MediaFile reported = library.getDataAdapter().get(movie.getPath());

		Map<String, String> known = mevu.movies(user);
		assertEquals(1, known.size());
		// The server maps each MeVu id to the file hash and the IMDb digits, here 0111161 from the
		// served tt0111161.
		assertEquals(reported.getFilehash() + " 0111161", known.get(reported.getMeVuId()));

		// A second library is opened, and the always-false condition turns runUntil into a plain
		// 1000 ms wait, so a duplicate id fetch or report would show up before the checks.
		Library.open(app);
		HostDevice.runUntil(() -> false, 1000);
		assertEquals("the kept id is used", user, user());
		assertEquals("and the movie is kept once", known, mevu.movies(user));
		assertEquals(reported.getMeVuId(), library.getDataAdapter().get(movie.getPath()).getMeVuId());
	}

	@Test
	public void aReportedMoviePlaysAsALocalFileAndItsStartIsReported() throws Exception {
		BrowserActivity library = libraryWithReportedMovie();
		String id = library.getDataAdapter().get(movie.getPath()).getMeVuId();
		// Tapping row 0 plays the movie, and Library.player returns the player activity that was
		// started.
		shadowOf((ListView) library.findViewById(R.id.movie_list)).performItemClick(0);

		PlayerActivityBase player = Library.player(library);

		assertEquals(movie.getPath(), player.mMediaFile.getFullPath());
		// The expected log line is built from the command name, the device id and the movie's MeVu
		// id.
		String started = "movie-started-on-device user=" + user() + "&movie=" + id;
		assertTrue(mevu.log().toString(), HostDevice.runUntil(() -> mevu.log().contains(started), 5000));
	}

	@Test
	public void deletingAReportedMovieRemovesItFromMeVu() throws Exception {
		BrowserActivity library = libraryWithReportedMovie();
		String user = user();
		Dialog details = Library.fileDialog(library, 0);
		details.findViewById(R.id.delete_btn).performClick();
		// Confirming deletion must empty the user's movies on the server and send exactly one
		// movie-deleted-from-device command.
		Library.shown().findViewById(R.id.yes_btn).performClick();

		assertTrue(HostDevice.runUntil(() -> mevu.movies(user).isEmpty(), 5000));
		assertEquals(1, count("movie-deleted-from-device"));
	}

	private String user() {
		// Returns null until the device id has been fetched and stored.
		return PreferenceManager.getDefaultSharedPreferences(app).getString(BaseActivity.PREF_MEVU_SERVER_ID, null);
	}
}
