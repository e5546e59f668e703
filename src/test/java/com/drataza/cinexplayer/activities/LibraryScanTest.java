/*
 * Drives the library screen (BrowserActivity) under Robolectric against files that the Library
 * helper writes to the emulated external storage, then reads back the list views, the data adapter
 * and the dialogs. Each test writes its files before Library.open(), so the first scan sees them.
 * The rescan tests change the storage afterwards and trigger a new scan through menu item 3. The
 * assertions cover the list on normal and large screens, pairing a subtitle with the video of the
 * same base name, search filtering, forgetting deleted files and the exit when storage is removed.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.NewUser;
import com.drataza.cinexplayer.core.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The library scans the external storage, keeps what it finds and shows it; search and rescan. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScanTest {

	/**
	 * Smallest SubRip cue, with an index, one time range and one text line; it only has to exist
	 * as a sidecar next to Holiday.avi.
	 */
	static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\nHello\n";

	@Test
	public void theScanListsTheVideosWithTheirFolderAndAttachesTheirSubtitles() throws Exception {
		File holiday = Library.write("Movies/Holiday.avi", "avi");
		File srt = Library.write("Movies/Holiday.srt", SRT);
		Library.write("Trip.mp4", "mp4");
		// notes.txt is not a video, so the expected count of 2 means only Holiday.avi and Trip.mp4
		// become rows, and the .srt is attached rather than listed.
		Library.write("notes.txt", "text");
		BrowserActivity library = Library.open().get();

		ListView list = (ListView) library.findViewById(R.id.movie_list);
		// The first row carries the Uncatalogued heading with Holiday.avi and its subtitle name,
		// and Trip.mp4 is the second row.
		assertEquals(2, list.getAdapter().getCount());
		String first = Library.text(list.getAdapter().getView(0, null, list));
		assertTrue(first, first.contains("Uncatalogued") && first.contains("Holiday.avi") && first.contains("Holiday.srt"));
		assertTrue(Library.text(list.getAdapter().getView(1, null, list)).contains("Trip.mp4"));
		// The adapter is keyed by full path, and the subtitle is both linked to the video and kept
		// as a TYPE_SUBTITLE entry of its own, which gives the count of 1.
		MediaFile kept = library.getDataAdapter().get(holiday.getPath());
		assertEquals("the same-name subtitle is attached", srt.getPath(), kept.getSubtitleFileString());
		assertEquals(1, library.getDataAdapter().getMedia(MediaFile.TYPE_SUBTITLE).size());

		EditText search = (EditText) library.findViewById(R.id.search);
		// Focus comes first because the results panel is checked right after setText; "TRI" in
		// capitals still matches Trip.mp4, so the search ignores case.
		search.requestFocus();
		search.setText("TRI");
		assertEquals(View.VISIBLE, library.findViewById(R.id.search_results_layout).getVisibility());
		ListAdapter found = ((ListView) library.findViewById(R.id.search_results_list)).getAdapter();
		assertEquals(1, found.getCount());
		assertEquals("Trip.mp4", ((MediaFile) found.getItem(0)).getFileName());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreensShowTheFolderGrid() throws Exception {
		Library.write("Movies/Holiday.avi", "avi");
		Library.write("Trip.mp4", "mp4");
		BrowserActivity library = Library.open().get();

		// With the large qualifier the plain list is hidden and folders are drawn as groups inside
		// gridview_holder_layout, with child 0 being the Uncatalogued group.
		assertEquals(View.GONE, library.findViewById(R.id.movie_list).getVisibility());
		ViewGroup folders = (ViewGroup) library.findViewById(R.id.gridview_holder_layout);
		View uncatalogued = folders.getChildAt(0);
		assertEquals(View.VISIBLE, uncatalogued.getVisibility());
		assertTrue(Library.text(uncatalogued).startsWith("Uncatalogued"));
		// The grid inside the group is found by the literal view id 1, and its count of 2 means
		// both videos fall into this group.
		AdapterView<?> grid = (AdapterView<?>) uncatalogued.findViewById(1);
		assertEquals(2, grid.getAdapter().getCount());

		// A long press must only open the file dialog; runUntil waits up to 3000 ms for a started
		// activity and must time out, returning false.
		NewUser.longPress(grid.getChildAt(0));
		assertTrue("a long press opens the file dialog", library.fileDialog.isShowing());
		assertFalse("and plays nothing", HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 3000));
	}

	@Test
	public void scanForFilesFromTheMenuFindsNewFilesAndForgetsDeletedOnes() throws Exception {
		File old = Library.write("Old.mkv", "mkv");
		BrowserActivity library = Library.open().get();
		// The file set changes after the first scan, so only the menu rescan can pick up New.mkv
		// and drop Old.mkv.
		old.delete();
		File added = Library.write("New.mkv", "mkv");

		// Menu item 3 starts the rescan, and Library.scanned waits for it to finish before the
		// adapter is read.
		shadowOf(library).clickMenuItem(3);
		Library.scanned(library);

		ListAdapter list = ((ListView) library.findViewById(R.id.movie_list)).getAdapter();
		assertEquals(1, list.getCount());
		assertEquals("New.mkv", ((MediaFile) list.getItem(0)).getFileName());
		// The data adapter is checked as well as the list, so the deleted file must be dropped
		// from the kept entries, not just hidden.
		assertFalse(library.getDataAdapter().getMedia(0).contains(new MediaFile(old.getPath(), 1)));

		// The second round deletes the last file: a scan that finds nothing must still clear what
		// was kept, leaving the list and getMedia(0) empty.
		added.delete();
		shadowOf(library).clickMenuItem(3);
		Library.scanned(library);
		assertEquals("the last file is gone too", 0, ((ListView) library.findViewById(R.id.movie_list)).getAdapter().getCount());
		assertTrue(library.getDataAdapter().getMedia(0).isEmpty());
	}

	@Test
	public void withTheStorageRemovedARescanSaysSoAndClosesTheApp() throws Exception {
		Library.write("Old.mkv", "mkv");
		BrowserActivity library = Library.open().get();
		// The storage is unmounted after the first scan, so the failure is hit by the menu rescan
		// and not by opening the library.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		shadowOf(library).clickMenuItem(3);
		assertTrue(Library.dialogText().contains(library.getString(R.string.media_not_mounted)));
		Library.tap(R.id.ok_btn);
		assertTrue(library.isFinishing());
		// Tapping OK finishes the activity with result code 100 for its caller.
		assertEquals(100, shadowOf(library).getResultCode());
	}
}
