/*
 * Fills the shared folder with a film, a song and 25 short clips, joins the loopback network and
 * browses the server from the library's network dialog. The network and list fields are set in the
 * test and read by the helpers. shows compares rows, open clicks one, back leaves a folder, and
 * play returns the intent the library sends to the player. The film's URI is then fetched with an
 * HTTP range request to check the bytes served.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.NewUser;
import com.drataza.cinexplayer.core.R;
import com.drataza.lvmediaplayer.Mp4Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A UPnP/DLNA media server on the network: MiniDLNA, which .ci/hosts starts on the loopback
 * interface, serving a folder that the test fills. The phone's Wi-Fi is 127.0.0.1, so UPnP stays
 * on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpMediaServerTest {

	/**
	 * The folder the server shares; fillMedia recreates its Films, Songs and Many subfolders on
	 * each run.
	 */
	private static final File MEDIA = new File("/tmp/cinexplayer-hosts/dlna");
	/**
	 * The server's name as it appears as a row and as the prefix of each played item's alias.
	 */
	private static final String SERVER = "CineX Test Media";

	private Dialog network;
	private ListView list;

	private void shows(String... rows) throws Exception {
		final List<String> expected = Arrays.asList(rows);
		// Polls for up to 15 s and ignores the result, so the assertion that follows reports the
		// mismatched rows.
		HostDevice.runUntil(() -> NewUser.rows(list).equals(expected), 15000);
		assertEquals(expected, NewUser.rows(list));
	}

	private void open(String row) {
		// Clicks the row at its current position; only the position argument is given.
		list.performItemClick(null, NewUser.rows(list).indexOf(row), 0);
	}

	/** Opens the row and gives what the library asks the player to play. */
	private Intent play(final BrowserActivity library, String row) throws Exception {
		open(row);
		// peek leaves the intent in place and the get below removes it, so a later play sees only
		// a new start.
		assertTrue("the player opens", HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 10000));
		return shadowOf(library).getNextStartedActivity();
	}

	private void back() {
		// Only a key-down is sent, and that is enough for the dialog to go up one folder.
		network.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void fillMedia(List<String> clips) throws Exception {
		for (String folder : new String[] {"Films", "Songs", "Many"}) {
			File dir = new File(MEDIA, folder);
			// Deletes files left in each folder by an earlier run; a missing folder gives nothing
			// to delete.
			for (File f : dir.exists() ? dir.listFiles() : new File[0]) {
				f.delete();
			}
			dir.mkdirs();
		}
		Mp4Files.write(new File(MEDIA, "Films/Trip.mp4"), 60000, 320, 240, "mp4a");
		// The song is ten copies of a 417-byte block whose first four bytes are set and the rest
		// zero, 4170 bytes in all.
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0x64;
		try (FileOutputStream song = new FileOutputStream(new File(MEDIA, "Songs/Song.mp3"))) {
			for (int i = 0; i < 10; i++) {
				song.write(frame);
			}
		}
		for (String clip : clips) {
			// Each clip has length 1000, since only the listing of these clips is checked.
			Mp4Files.write(new File(MEDIA, "Many/" + clip + ".mp4"), 1000, 320, 240, "mp4a");
		}
	}

	@Test
	public void theMediaServerIsBrowsedInPagesAndItsVideoAndMusicPlay() throws Exception {
		List<String> clips = new ArrayList<String>();
		for (int i = 1; i <= 25; i++) {
			// Zero-padded, so the names sort as Clip 01 to Clip 25 in the same order the test
			// expects.
			clips.add(String.format("Clip %02d", i));
		}
		fillMedia(clips);
		Application app = RuntimeEnvironment.getApplication();
		HostDevice.mountExternalStorage(null);
		HostDevice.connectWifi(app, "127.0.0.1");
		HostDevice.bindServices(app);
		BrowserActivity library = NewUser.opensTheLibrary(app);
		library.findViewById(R.id.upnp_btn).performClick();
		network = NewUser.dialog();
		list = (ListView) network.findViewById(R.id.upnp_list);

		assertTrue("the server is found", HostDevice.runUntil(() -> NewUser.rows(list).contains(SERVER), 20000));
		open(SERVER);
		shows("Browse Folders", "Music", "Pictures", "Video");
		open("Browse Folders");
		shows("Films", "Many", "Songs");
		// The second pass checks that reopening Many after going back starts again with one page.
		for (int twice = 0; twice < 2; twice++) {
			open("Many");
			// The first page holds 20 rows; selecting the last one loads the remaining 5.
			shows(clips.subList(0, 20).toArray(new String[0]));
			list.setSelection(19);
			shows(clips.toArray(new String[0]));
			back();
			shows("Films", "Many", "Songs");
		}

		open("Films");
		shows("Trip");
		Intent player = play(library, "Trip");
		assertEquals(SERVER + ": Trip", player.getStringExtra(BaseActivity.EXTRA_ALIAS));
		HttpURLConnection http = (HttpURLConnection) new URL(player.getStringExtra(BaseActivity.EXTRA_URI)).openConnection();
		// Requests bytes 4 to 11 inclusive, eight bytes in all; 206 is Partial Content, and
		// copyOfRange's end of 12 is exclusive.
		http.setRequestProperty("Range", "bytes=4-11");
		assertEquals(206, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(new File(MEDIA, "Films/Trip.mp4").toPath()), 4, 12), in.readAllBytes());
		}

		back();
		shows("Films", "Many", "Songs");
		open("Songs");
		shows("Song");
		assertEquals(SERVER + ": Song", play(library, "Song").getStringExtra(BaseActivity.EXTRA_ALIAS));
	}
}
