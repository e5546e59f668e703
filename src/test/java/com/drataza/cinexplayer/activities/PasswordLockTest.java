/*
 * Tests the password lock on library folders: a locked folder's files are hidden from the list,
 * the search and the long-press details until the password is given. Each test writes files, opens
 * the library and locks a folder through the `Library` helper. It then drives menus and dialogs
 * and checks the list, the search count, saved preferences and started activities. The steps must
 * follow the order the dialogs appear in, because each `Library.tap` acts on the dialog shown at
 * that moment.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.core.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A password locks folders: their files can't be played, shown or found until the user unlocks. */
@RunWith(RobolectricTestRunner.class)
public class PasswordLockTest {

	/**
	 * Counts the search results for a query by typing it into the search box and reading the size
	 * of the results list's adapter.
	 */
	private static int count(BrowserActivity library, String query) {
		EditText search = (EditText) library.findViewById(R.id.search);
		search.requestFocus();
		search.setText(query);
		return ((ListView) library.findViewById(R.id.search_results_list)).getAdapter().getCount();
	}

	@Test
	public void aLockedFolderKeepsItsFilesUntilThePasswordUnlocksIt() throws Exception {
		Library.write("Movies/Holiday.avi", "avi");
		final BrowserActivity library = Library.open().get();
		final ListView list = (ListView) library.findViewById(R.id.movie_list);

		Library.lockFolder(library, 0, "secret");
		// The row's view is built straight from the adapter so its text can be read without laying
		// out the list.
		String row = Library.text(list.getAdapter().getView(0, null, list));
		// The row text is passed as the message so a failure shows what the locked row displayed.
		assertFalse(row, row.contains("Holiday"));
		list.performItemClick(null, 0, 0);
		assertTrue("asks for the password", Library.dialogText().contains(library.getString(R.string.enter_password)));
		Library.tap(R.id.cancel_btn);
		// A long press on the locked row must also ask for the password rather than showing the
		// file's details.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertTrue("no details", Library.dialogText().contains(library.getString(R.string.enter_password)));
		Library.tap(R.id.cancel_btn);
		// A locked folder's files must not appear in the search either: "holi" would match
		// "Holiday.avi".
		assertEquals(0, count(library, "holi"));

		// Menu item 6 is the one this test clicks both to unlock and, later, to lock again.
		shadowOf(library).clickMenuItem(6);
		Library.type(R.id.password, "wrong");
		Library.tap(R.id.ok_btn);
		assertTrue(Library.dialogText().contains(library.getString(R.string.incorrect_password)));
		Library.tap(R.id.ok_btn);
		// A wrong password leaves the library locked once the error dialog is dismissed.
		assertTrue(library.isLocked());

		shadowOf(library).clickMenuItem(6);
		Library.type(R.id.password, "secret");
		Library.tap(R.id.ok_btn);
		assertFalse(library.isLocked());
		assertEquals(1, count(library, "holi"));
		list.performItemClick(null, 0, 0);
		// After unlocking, a click on the row must start a player within five seconds.
		assertTrue("plays", HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 5000));

		// The player launch is taken off the queue before relocking, so it stays apart from later
		// checks.
		shadowOf(library).getNextStartedActivity();
		shadowOf(library).clickMenuItem(6);
		// Relocking through the same menu item needs no password, and the file leaves the search
		// again.
		assertTrue(library.isLocked());
		assertEquals(0, count(library, "holi"));
	}

	@Test
	public void aPasswordResetFileOnTheStorageUnlocksEverythingAtTheNextScan() throws Exception {
		Library.write("Movies/Holiday.avi", "avi");
		BrowserActivity library = Library.open().get();
		Library.lockFolder(library, 0, "secret");
		// The reset file is empty; only its name on the storage is tested.
		File reset = Library.write("cxp_password_reset", "");

		shadowOf(library).clickMenuItem(3);
		Library.scanned(library);

		// After the scan the reset file is gone, the saved password is cleared, and the first
		// folder is no longer locked.
		assertFalse(reset.exists());
		assertNull(PreferenceManager.getDefaultSharedPreferences(library).getString("password", null));
		assertFalse(library.getDataAdapter().getFolders().get(0).isLocked());
	}

	@Test
	public void aPasswordIsSetOnlyWhenBothEntriesMatch() throws Exception {
		Library.write("Movies/Holiday.avi", "avi");
		BrowserActivity library = Library.open().get();
		library.findViewById(R.id.edit_folders_btn).performClick();
		Library.pick(R.id.folder_list, 0);
		Library.tap(R.id.lock_btn);
		Library.type(R.id.password, "secret");
		Library.tap(R.id.ok_btn);
		// The second entry differs from the first by one letter, so the two do not match.
		Library.type(R.id.password, "secrets");
		Library.tap(R.id.ok_btn);

		assertTrue(Library.dialogText().contains(library.getString(R.string.password_match_fail)));
		Library.tap(R.id.ok_btn);
		// After the mismatch is dismissed, the dialog goes back to asking for the first entry.
		assertEquals(library.getString(R.string.enter_password), Library.text(Library.dialog().findViewById(R.id.password_msg)).trim());
		assertNull(PreferenceManager.getDefaultSharedPreferences(library).getString("password", null));
	}

	@Test
	public void hiddenLockedFoldersLeaveTheListWhileLocked() throws Exception {
		Library.write("Holiday.avi", "avi");
		Library.write("Work.avi", "avi");
		ActivityController<BrowserActivity> controller = Library.open();
		BrowserActivity library = controller.get();
		Library.lockFolder(library, 0, "secret");
		shadowOf(library).clickMenuItem(6);
		Library.type(R.id.password, "secret");
		Library.tap(R.id.ok_btn);
		// The hide-locked-folders row is switched on while the library is unlocked, and the
		// library is returned to through back.
		ActivityController<SettingsActivity> settings = Library.settings(controller);
		settings.get().findViewById(R.id.hide_locked_folders_pref).performClick();
		settings.get().onBackPressed();
		Library.back(controller, settings);
		ListView list = (ListView) library.findViewById(R.id.movie_list);
		// While unlocked, both files still show as two rows.
		assertEquals(2, list.getAdapter().getCount());

		shadowOf(library).clickMenuItem(6);
		// Relocking with the hide setting on empties the list.
		assertEquals(0, list.getAdapter().getCount());
	}
}
