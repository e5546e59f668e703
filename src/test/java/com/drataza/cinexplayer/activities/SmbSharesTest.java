package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.NewUser;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.smb.Share;
import com.drataza.lvmediaplayer.Mp4Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * SMB shares from the library's network button, against the Samba host that .ci/hosts starts on
 * 127.0.0.1 (share "movies" for guests, "private" for user cinexsmb); the tests fill its folders.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbSharesTest {

	/**
	 * The folder on this machine that holds the Samba host's shares, one subfolder per share name.
	 */
	private static final File HOSTS = new File("/tmp/cinexplayer-hosts");

	private Application app;
	private BrowserActivity library;
	private Dialog network;
	private ListView list;

	/**
	 * Every test starts from the library with the network dialog open and `list` bound to its
	 * rows.
	 */
	@Before
	public void setUp() throws Exception {
		app = HostDevice.phone();
		library = NewUser.opensTheLibrary(app);
		library.findViewById(R.id.upnp_btn).performClick();
		network = NewUser.dialog();
		list = (ListView) network.findViewById(R.id.upnp_list);
	}

	/**
	 * Empties a share's folder two levels deep: the files of each subfolder first, then the entry
	 * itself, since `File.delete` removes a directory only when it is empty.
	 */
	private static File emptied(String share) {
		File folder = new File(HOSTS, share);
		for (File f : folder.listFiles()) {
			for (File g : f.isDirectory() ? f.listFiles() : new File[0]) {
				g.delete();
			}
			f.delete();
		}
		return folder;
	}

	/**
	 * Fills the share dialog shown at that moment and presses add; empty strings leave domain,
	 * user and password blank, for a guest.
	 */
	private void fillShareDialog(String path, String domain, String user, String password) {
		Dialog dialog = NewUser.dialog();
		((EditText) dialog.findViewById(R.id.path_edittxt)).setText(path);
		((EditText) dialog.findViewById(R.id.domain_edittxt)).setText(domain);
		((EditText) dialog.findViewById(R.id.username_edittxt)).setText(user);
		((EditText) dialog.findViewById(R.id.password_edittxt)).setText(password);
		dialog.findViewById(R.id.add_btn).performClick();
	}

	/**
	 * Waits up to 15 s for the rows to equal `rows`, then asserts again, so a timeout fails
	 * showing the actual rows.
	 */
	private void shows(String... rows) throws Exception {
		final List<String> expected = Arrays.asList(rows);
		HostDevice.runUntil(() -> NewUser.rows(list).equals(expected), 15000);
		assertEquals(expected, NewUser.rows(list));
		assertEquals("the list shows", View.VISIBLE, list.getVisibility());
	}

	private void back() {
		// Only a key-down event is sent, and the tests expect it to go up one level or close the
		// dialog.
		network.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void aShareIsAddedWalkedAndItsFilePlaysFromTheLocalHttpServer() throws Exception {
		// The share is emptied first, so the listing holds only the three entries written here.
		File movies = emptied("movies");
		File films = new File(movies, "Films");
		films.mkdir();
		File trip = Mp4Files.write(new File(films, "Road Trip.mp4"), 60000, 320, 240, "mp4a");
		new FileOutputStream(new File(movies, "Zoo.mp4")).close();
		new FileOutputStream(new File(movies, "alpha.mp4")).close();

		network.findViewById(R.id.add_smb_btn).performClick();
		fillShareDialog("127.0.0.1/movies", "", "", "");
		shows("127.0.0.1/movies");

		list.performItemClick(null, 0, 0);
		// Folders come first with a trailing slash; "Zoo.mp4" comes before "alpha.mp4", so names
		// are sorted with capitals first.
		shows("Films/", "Zoo.mp4", "alpha.mp4");
		list.performItemClick(null, 0, 0);
		shows("Road Trip.mp4");
		list.performItemClick(null, 0, 0);

		assertTrue("the player opens", HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 10000));
		Intent player = shadowOf(library).getNextStartedActivity();
		assertEquals(CinexPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("Road Trip.mp4", player.getStringExtra(BaseActivity.EXTRA_FILE_NAME));
		// The player gets an HTTP URI on this machine that serves the file read from the share.
		HttpURLConnection http = (HttpURLConnection) new URI(player.getStringExtra(BaseActivity.EXTRA_URI)).toURL().openConnection();
		// The range 4-11 is inclusive: 8 bytes, compared with `copyOfRange(4, 12)`, and the server
		// must answer 206 Partial Content.
		http.setRequestProperty("Range", "bytes=4-11");
		assertEquals(206, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(trip.toPath()), 4, 12), in.readAllBytes());
		}

		// Back from the subfolder returns to the share's top listing.
		back();
		shows("Films/", "Zoo.mp4", "alpha.mp4");
	}

	@Test
	public void aLongPressedShareIsEditedToOpenWithAPasswordThenDeleted() throws Exception {
		// The private share gets one file, which only an open with the credentials can list.
		new FileOutputStream(new File(emptied("private"), "Secret.mp4")).close();
		network.findViewById(R.id.add_smb_btn).performClick();
		fillShareDialog("127.0.0.1/movies", "", "", "");
		shows("127.0.0.1/movies");

		longPressRow(0);
		NewUser.dialog().findViewById(R.id.edit_share).performClick();
		assertEquals("127.0.0.1/movies", ((TextView) NewUser.dialog().findViewById(R.id.path_edittxt)).getText().toString());
		// Editing the share replaces all four fields, and the list shows the new path in place of
		// the old one.
		fillShareDialog("127.0.0.1/private", "HOME", "cinexsmb", "cinexsmb-pw");
		shows("127.0.0.1/private");
		// The edit is saved in the library's database, not only in the list.
		Share saved = library.getDataAdapter().getShares().get(0);
		assertEquals(Arrays.asList("127.0.0.1/private", "HOME", "cinexsmb", "cinexsmb-pw"),
				Arrays.asList(saved.getPath(), saved.getDomain(), saved.getUsername(), saved.getPassword()));
		list.performItemClick(null, 0, 0);
		shows("Secret.mp4");
		back();
		shows("127.0.0.1/private");

		longPressRow(0);
		NewUser.dialog().findViewById(R.id.delete_share).performClick();
		// Deleting the only share empties both the list and the saved shares.
		assertEquals(Collections.emptyList(), NewUser.rows(list));
		assertEquals(0, library.getDataAdapter().getShares().size());
	}

	/** A long press on a row opens the share's operations, and the list stays where it is. */
	private void longPressRow(int position) throws Exception {
		// Long-presses the row's child view, so the row must be laid out, and checks that the
		// share's edit operation is offered.
		NewUser.longPress(list.getChildAt(position));
		assertEquals(View.VISIBLE, NewUser.dialog().findViewById(R.id.edit_share).getVisibility());
	}

	@Test
	public void aShareThatCannotBeReachedShowsTheErrorDialog() throws Exception {
		network.findViewById(R.id.add_smb_btn).performClick();
		fillShareDialog("127.0.0.2/movies", "", "", "");
		list.performItemClick(null, 0, 0);

		// Failing can take a while, so the test waits up to 30 s for a new dialog that is showing
		// and has a message view.
		assertTrue("an error shows", HostDevice.runUntil(() -> ShadowDialog.getLatestDialog() != network
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.msg) != null, 30000));
		TextView msg = (TextView) NewUser.dialog().findViewById(R.id.msg);
		assertTrue(msg.getText().toString().startsWith(app.getString(R.string.error_browsing_share)));
		NewUser.dialog().findViewById(R.id.ok_btn).performClick();
		// After the error the list still shows the added share.
		shows("127.0.0.2/movies");
		back();
		// Back from the top level closes the network dialog instead of going up a level.
		assertTrue("back from the host list closes the dialog", !network.isShowing());
	}

	@Test
	public void theScanOfThePhonesWifiFindsTheSambaHostAndItsShares() throws Exception {
		// The phone's Wi-Fi is set to this machine's address, so the scan reaches the Samba host.
		HostDevice.connectWifi(app, "127.0.0.1");
		network.findViewById(R.id.scan_smb_btn).performClick();
		shows("127.0.0.1");

		list.performItemClick(null, 0, 0);
		// The host's shares are listed as folders with a trailing slash; "movies" and "private"
		// must both be present, in any order.
		HostDevice.runUntil(() -> NewUser.rows(list).contains("movies/"), 15000);
		assertTrue(NewUser.rows(list).containsAll(Arrays.asList("movies/", "private/")));
	}
}
