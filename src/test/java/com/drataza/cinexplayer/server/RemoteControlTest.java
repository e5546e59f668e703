/*
 * Plays Holiday.mp4, with Zoo.mp4 also in the library, and drives the player through its HTTP
 * server on port 8080. The tests check volume, seeking, switching to another file and stop.
 * command sends one GET on /? with a single query parameter. It then idles the main looper for 600
 * ms, so the player has handled the request before the views are read.
 */
package com.drataza.cinexplayer.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.SeekBar;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.LanBrowser;
import com.drataza.cinexplayer.NewUser;
import com.drataza.cinexplayer.activities.BrowserActivity;
import com.drataza.cinexplayer.activities.NativePlayerActivity;
import com.drataza.cinexplayer.core.R;
import com.drataza.lvmediaplayer.Mp4Files;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player's own HTTPServer lets a browser on the Wi-Fi network drive it (R.bool.http_server_enabled). */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	private static final int PORT = 8080;

	private NativePlayerActivity player;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File movies = HostDevice.withMoviesFolder(app);
		HostDevice.playable(Mp4Files.write(new File(movies, "Holiday.mp4"), 60000, 320, 240, "mp4a"), 60000, 320, 240);
		Mp4Files.write(new File(movies, "Zoo.mp4"), 60000, 320, 240, "mp4a");
		HostDevice.connectWifi(app, "127.0.0.2");
		BrowserActivity library = NewUser.opensTheLibrary(app, 2);
		player = NewUser.plays(library, 0);
	}

	@After
	public void tearDown() {
		HostDevice.shutDown();
	}

	private String command(String query) throws Exception {
		String page = LanBrowser.get(PORT, "/?" + query).text();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return page;
	}

	@Test
	public void theRemotePageDrivesThePlayer() throws Exception {
		SeekBar position = (SeekBar) player.findViewById(R.id.seek);
		SeekBar volume = (SeekBar) player.findViewById(R.id.volume);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the controls hide
		int level = volume.getProgress();

		// The page names the file now playing, and each volume command moves the slider by exactly
		// one step.
		assertTrue(command("vol_up=1").contains("Now playing: Holiday.mp4"));
		assertEquals(level + 1, volume.getProgress());
		command("vol_down=1");
		assertEquals(level, volume.getProgress());
		int at = position.getProgress();
		command("forward=1");
		// forward must jump at least 10 s, and rewind must bring the position back to within 2 s
		// of where it started.
		assertTrue(position.getProgress() >= at + 10000);
		command("rewind=1");
		assertTrue(position.getProgress() < at + 2000);

		String page = LanBrowser.get(PORT, "/").text();
		// (?s) lets .* span newlines, so the whole page is replaced by the captured digits,
		// leaving only Zoo.mp4's play id.
		String zoo = page.replaceAll("(?s).*<td>Zoo.mp4</td><td><a href=\"/\\?play=(\\d+)\".*", "$1");
		command("play=" + zoo);
		// Switching files finishes the player with result code 300 and the new file's name in the
		// result intent, for the library to act on.
		assertEquals(300, shadowOf(player).getResultCode());
		assertEquals("Zoo.mp4", shadowOf(player).getResultIntent().getStringExtra("file_name"));
		assertTrue(player.isFinishing());
	}

	@Test
	public void stopClosesThePlayerAndThePageNoLongerShowsIt() throws Exception {
		// stop closes the player with RESULT_OK, and the page it returns no longer shows a Now
		// playing line.
		assertFalse(command("stop=1").contains("Now playing"));
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		assertTrue(player.isFinishing());
	}
}
