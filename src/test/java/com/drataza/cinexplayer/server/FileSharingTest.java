/*
 * Exercises the library's share button against a local HTTP server on port 8080, reached through
 * LanBrowser. The tests cover listing, downloading, uploading, remote play, hiding locked folders,
 * serving nothing off Wi-Fi, and stopping the server while the library screen is paused. setUp
 * writes Holiday $5.mp4, whose dollar sign and dot must survive both the HTML listing and the
 * regular expressions used to read it.
 */
package com.drataza.cinexplayer.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.LanBrowser;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.NewUser;
import com.drataza.cinexplayer.activities.BrowserActivity;
import com.drataza.cinexplayer.activities.NativePlayerActivity;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.db.CineXPlayerDataAdapter;
import com.drataza.lvmediaplayer.Mp4Files;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Local file sharing: the library's share button runs HTTPServer for browsers on the Wi-Fi network. */
@RunWith(RobolectricTestRunner.class)
public class FileSharingTest {

	/**
	 * Every request in this class is sent to this port.
	 */
	private static final int PORT = 8080;

	private Application app;
	private File movies;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		movies = HostDevice.withMoviesFolder(app);
		Mp4Files.write(new File(movies, "Holiday $5.mp4"), 60000, 320, 240, "mp4a");
	}

	@After
	public void tearDown() {
		HostDevice.shutDown();
	}

	/**
	 * Clicks share and returns the text of the dialog it opens. Tests call it before their
	 * requests because this click is what starts sharing.
	 */
	private String shareMessage(BrowserActivity library) {
		library.findViewById(R.id.server_share_btn).performClick();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString();
	}

	private static String idOf(String page, String name) {
		// Finds the row for the name followed by its play link and returns the numeric id.
		// Pattern.quote keeps the $ and the dot literal; a row such as Holiday $5.mp4</td><td><a
		// href="/?play=3" gives 3.
		Matcher row = Pattern.compile(Pattern.quote(name) + "</td><td><a href=\"/\\?play=(\\d+)\"").matcher(page);
		assertTrue(name + " is listed", row.find());
		return row.group(1);
	}

	@Test
	public void onWifiTheShareButtonOpensTheLibraryToBrowsers() throws Exception {
		HostDevice.connectWifi(app, "127.0.0.2");
		final BrowserActivity library = NewUser.opensTheLibrary(app, 1);

		// The trailing space makes the port end there, so a longer number such as 80801 would not
		// match.
		assertTrue(shareMessage(library).contains("http://127.0.0.2:" + PORT + " "));

		String home = LanBrowser.get(PORT, "/").text();
		// Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
		// counts occurrences exactly; the file must be listed exactly once.
		assertEquals("listed once", 1, home.split(Pattern.quote("<td>Holiday $5.mp4</td>"), -1).length - 1);
		String id = idOf(home, "Holiday $5.mp4");
		assertArrayEquals(Files.readAllBytes(new File(movies, "Holiday $5.mp4").toPath()),
				LanBrowser.get(PORT, "/download?id=" + id).body);

		// The upload answers with a redirect location, which is fetched for the result text. The
		// bytes must land in the library's copied-movies folder.
		LanBrowser.Page uploaded = LanBrowser.upload(PORT, "Trip.mp4", "movie".getBytes("UTF-8"));
		assertEquals("Upload succeeded!", LanBrowser.get(PORT, uploaded.location).text());
		assertEquals("movie", new String(Files.readAllBytes(new File(library.getCopiedMoviesDir(), "Trip.mp4").toPath()), "UTF-8"));
		final ListView list = (ListView) library.findViewById(R.id.movie_list);
		// The library list updates asynchronously, so the test waits up to 10 s for the uploaded
		// file to make two entries.
		assertTrue("the upload appears in the library", HostDevice.runUntil(() -> list.getAdapter().getCount() == 2, 10000));
		// An upload with an empty name and no bytes ends on Upload failed.
		assertEquals("no file chosen", "Upload failed", LanBrowser.get(PORT, LanBrowser.upload(PORT, "", new byte[0]).location).text());

		// Requesting a play link makes the library start the native player for that file; the test
		// waits up to 10 s for the intent.
		LanBrowser.get(PORT, "/?play=" + id);
		assertTrue(HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 10000));
		Intent player = shadowOf(library).getNextStartedActivity();
		assertEquals(NativePlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("Holiday $5.mp4", player.getStringExtra("file_name"));
	}

	@Test
	public void offWifiTheShareButtonShowsTheErrorAndServesNothing() throws Exception {
		BrowserActivity library = NewUser.opensTheLibrary(app, 1);

		assertEquals(app.getString(R.string.sharing_error), shareMessage(library));
		// Nothing answers here, so the request comes back with status -1 instead of a page.
		assertEquals(-1, LanBrowser.get(PORT, "/").status);
	}

	@Test
	public void lockedFoldersStayHidden() throws Exception {
		Mp4Files.write(new File(movies, "Secret.mp4"), 60000, 320, 240, "mp4a");
		HostDevice.connectWifi(app, "127.0.0.2");
		BrowserActivity library = NewUser.opensTheLibrary(app, 2);
		CineXPlayerDataAdapter db = library.getDataAdapter();
		// The loop replaces this object with the copy read back from getFolders, and it is that
		// copy the secret file is moved into.
		Folder locked = new Folder("Private", 1);
		locked.setLocked(true);
		db.insert(locked);
		for (Folder folder : db.getFolders()) {
			if (folder.getName().equals("Private")) {
				locked = folder;
			}
		}
		// The file is looked up by name together with its directory path, which ends in a slash.
		MediaFile secret = db.get("Secret.mp4", movies.getPath() + "/");
		db.moveToFolder(secret, locked);
		shareMessage(library);

		String home = LanBrowser.get(PORT, "/").text();
		assertTrue(home.contains("Holiday $5.mp4"));
		assertFalse("hidden", home.contains("Secret"));
	}

	@Test
	public void theServerStopsWhileTheLibraryIsAwayAndStartsWhenItReturns() throws Exception {
		HostDevice.connectWifi(app, "127.0.0.2");
		BrowserActivity library = NewUser.opensTheLibrary(app, 1);
		shareMessage(library);
		// Pausing the screen must stop the server (status -1), and resuming must start it again
		// (200) without a second share click.
		ActivityController<BrowserActivity> screen = HostDevice.lifecycleOf(library);

		screen.pause();
		assertEquals(-1, LanBrowser.get(PORT, "/").status);
		screen.resume();
		assertEquals(200, LanBrowser.get(PORT, "/").status);
	}
}
