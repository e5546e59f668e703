/*
 * Exercises a library folder linked to Dropbox, with the app folder kept in a temporary directory
 * named by the dropbox.root property. Files written there with Mp4Files or Files appear to the app
 * as Dropbox content. Each test first goes through linkNewFolder, which opens the library, creates
 * a folder through the edit-folders dialog, links it and waits until both seeded files are listed.
 * The helpers read the library's list adapter directly. shows polls for up to a minute before
 * asserting, because changes in the app folder reach the list only after the app's next poll.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.NewUser;
import com.drataza.cinexplayer.core.R;
import com.drataza.lvmediaplayer.Mp4Files;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One folder of the library linked to Dropbox, whose app folder the Dropbox replacement keeps in
 * the local directory named by the system property dropbox.root.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxFolderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File appFolder;
	private BrowserActivity library;

	@Before
	public void setUp() throws Exception {
		// A fresh temporary folder for each test, so files added or deleted in one test never show
		// up in another.
		appFolder = tmp.newFolder("dropbox");
		System.setProperty("dropbox.root", appFolder.getPath());
		// Trip.mp4 is a 60000 ms, 320x240 MP4 with mp4a audio. Notes is 300000 zero bytes, which
		// the library still lists, as linkNewFolder's check shows.
		Mp4Files.write(new File(appFolder, "Trip.mp4"), 60000, 320, 240, "mp4a");
		Files.write(new File(appFolder, "Notes").toPath(), new byte[300000]);
		app = HostDevice.phone();
	}

	/**
	 * Clicks every row whose folder name equals select. A null select matches no row, since
	 * equals(null) is false, so the dialog just opens.
	 */
	private Dialog editFolders(String select) {
		library.findViewById(R.id.edit_folders_btn).performClick();
		Dialog edit = NewUser.dialog();
		ListView folders = (ListView) edit.findViewById(R.id.folder_list);
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			if (((Folder) folders.getAdapter().getItem(i)).getName().equals(select)) {
				folders.performItemClick(null, i, 0);
			}
		}
		return edit;
	}

	private void newFolder(String name) {
		Dialog edit = editFolders(null);
		edit.findViewById(R.id.new_btn).performClick();
		Dialog dialog = NewUser.dialog();
		((EditText) dialog.findViewById(R.id.new_folder)).setText(name);
		dialog.findViewById(R.id.create_btn).performClick();
		// Cancelling the edit dialog returns to the library, so the next editFolders call opens a
		// fresh dialog.
		edit.cancel();
	}

	/** Creates the folder and links it to Dropbox, signing in through Dropbox's screen. */
	private void linkNewFolder(String name) throws Exception {
		library = NewUser.opensTheLibrary(app);
		newFolder(name);
		Dialog edit = editFolders(name);
		edit.findViewById(R.id.dropbox_btn).performClick();
		NewUser.dialog().findViewById(R.id.no_btn).performClick();
		// startNext brings up the sign-in screen, which must finish on its own; comeBack then
		// returns control to the library.
		assertTrue("Dropbox's sign-in closes", HostDevice.startNext(library).isFinishing());
		HostDevice.comeBack(library);
		edit.cancel();
		// shows compares whole lists, so the order Notes, Trip.mp4 is checked along with the
		// names.
		shows("Notes", "Trip.mp4");
	}

	private List<MediaFile> files() {
		ListView list = (ListView) library.findViewById(R.id.movie_list);
		List<MediaFile> files = new ArrayList<MediaFile>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			files.add((MediaFile) list.getAdapter().getItem(i));
		}
		return files;
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (MediaFile file : files()) {
			names.add(file.getName());
		}
		return names;
	}

	private void shows(String... names) throws Exception {
		final List<String> expected = Arrays.asList(names);
		// The wait's result is ignored on purpose: if the minute runs out, the assertEquals below
		// reports both the expected and the actual names.
		HostDevice.runUntil(() -> names().equals(expected), 60000);
		assertEquals(expected, names());
	}

	/**
	 * Clicks the row at the first index holding the name; a name that is not listed gives index
	 * -1.
	 */
	private void tap(String name) {
		((ListView) library.findViewById(R.id.movie_list)).performItemClick(null, names().indexOf(name), 0);
	}

	@Test
	public void theLinkedFolderListsItsFilesPollsForNewOnesStreamsAndUnlinks() throws Exception {
		// The last test switches dropbox_wifi_only off to allow polling on mobile data, so this
		// one connects Wi-Fi before expecting Later.mp4 to be picked up.
		HostDevice.connectWifi(app, "127.0.0.1");
		linkNewFolder("Cloud");
		assertEquals("Cloud", library.getDataAdapter().getDropBoxFolder().getName());
		// Index 1 is Trip.mp4, since the list at this point is Notes, Trip.mp4.
		assertEquals("Cloud", files().get(1).getFolder().getName());

		Mp4Files.write(new File(appFolder, "Later.mp4"), 1000, 320, 240, "mp4a");
		shows("Later.mp4", "Notes", "Trip.mp4");

		tap("Trip.mp4");
		assertTrue("the player opens", HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 10000));
		Intent player = shadowOf(library).getNextStartedActivity();
		// The player intent carries the file's URI in EXTRA_URI. Turning it back into a File shows
		// the player reads straight from the app folder.
		assertEquals(new File(appFolder, "Trip.mp4"), new File(URI.create(player.getStringExtra(BaseActivity.EXTRA_URI))));

		editFolders("Cloud").findViewById(R.id.dropbox_btn).performClick();
		NewUser.dialog().findViewById(R.id.no_btn).performClick();
		assertEquals(app.getString(R.string.unlink_dropbox_success_title), ((TextView) NewUser.dialog().findViewById(R.id.title)).getText().toString());
		// shows() with no names waits for the list to empty once the folder is unlinked.
		shows();
		assertEquals(null, library.getDataAdapter().getDropBoxFolder());
	}

	@Test
	public void aDropboxFileIsCopiedWithProgressRenamedAndDeleted() throws Exception {
		linkNewFolder("Cloud");
		newFolder("Local");

		NewUser.longPress(((ListView) library.findViewById(R.id.movie_list)).getChildAt(names().indexOf("Trip.mp4")));
		// The long press must not start the player.
		assertEquals("a long press only opens the file's details", null, shadowOf(library).peekNextStartedActivity());
		NewUser.dialog().findViewById(R.id.move_btn).performClick();
		ListView folders = (ListView) NewUser.dialog().findViewById(R.id.folder_list);
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			if (((Folder) folders.getAdapter().getItem(i)).getName().equals("Local")) {
				folders.performItemClick(null, i, 0);
			}
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// The first notification is taken as the copy's progress. Its title is notification_title
		// with XXX replaced by the file name.
		Notification progress = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.notification_title).replace("XXX", "Trip.mp4"), shadowOf(progress).getContentTitle().toString());
		// Copying keeps the Dropbox original, so Trip.mp4 is listed twice, and index 2 is the copy
		// in Local.
		shows("Notes", "Trip.mp4", "Trip.mp4");
		assertEquals("Local", files().get(2).getFolder().getName());
		// Byte-for-byte equality between the Dropbox file and the copy's full path shows the copy
		// is complete.
		assertArrayEquals(Files.readAllBytes(new File(appFolder, "Trip.mp4").toPath()), Files.readAllBytes(new File(files().get(2).getFullPath()).toPath()));
		assertEquals("the progress notification is gone", 0, shadowOf(notifications).getAllNotifications().size());

		tap("Notes");
		// The first rename_btn opens the rename dialog; the second, inside that dialog, confirms
		// the new name.
		NewUser.dialog().findViewById(R.id.rename_btn).performClick();
		((EditText) NewUser.dialog().findViewById(R.id.file_name)).setText("Lecture");
		NewUser.dialog().findViewById(R.id.rename_btn).performClick();
		shows("Lecture", "Trip.mp4", "Trip.mp4");
		// The rename reaches the app folder itself, not just the list.
		assertTrue(new File(appFolder, "Lecture").isFile());

		tap("Lecture");
		NewUser.dialog().findViewById(R.id.delete_btn).performClick();
		NewUser.dialog().findViewById(R.id.yes_btn).performClick();
		shows("Trip.mp4", "Trip.mp4");
		assertTrue(!new File(appFolder, "Lecture").exists());
	}

	@Test
	public void onlyOneFolderCanBeTheDropboxFolder() throws Exception {
		linkNewFolder("Cloud");
		newFolder("Other");
		editFolders("Other").findViewById(R.id.dropbox_btn).performClick();

		assertEquals(app.getString(R.string.only_one_dropbox_msg).replace("XXX", "Cloud"), ((TextView) NewUser.dialog().findViewById(R.id.msg)).getText().toString());
		assertEquals("Cloud", library.getDataAdapter().getDropBoxFolder().getName());
	}

	@Test
	public void withSyncOverWifiOnlyOffTheFolderIsPolledOnMobileData() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dropbox_wifi_only", false).commit();
		linkNewFolder("Cloud");

		// The list drops Notes only if polling runs without Wi-Fi, which the false preference set
		// above allows.
		new File(appFolder, "Notes").delete();
		shows("Trip.mp4");
	}
}
