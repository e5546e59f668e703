/*
 * Checks the file dialog that a long press on a library row opens. The tests check its fields,
 * cover toggle, renaming, deleting, resume percentage, IMDb link and subtitle choice. Each test
 * writes files on external storage, opens the library through Library.open, and reads results both
 * from the dialog on top and from the library's data adapter. Long presses are sent by calling the
 * list's listener directly, so no real row view is needed.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Touch and hold a file: its details, cover, IMDb link, alias, subtitles and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class FileDetailsTest {

	/**
	 * Calls the long-click listener for position 0 with a null view and then reads the dialog on
	 * top; the list is returned so tests can later check its adapter.
	 */
	private static ListView details(BrowserActivity library) {
		ListView list = (ListView) library.findViewById(R.id.movie_list);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		return list;
	}

	private static String shown(int id) {
		return ((TextView) Library.dialog().findViewById(id)).getText().toString();
	}

	@Test
	public void theDetailsShowTheFileAndRenameAndDeleteIt() throws Exception {
		File holiday = Library.write("Movies/Holiday.avi", "avi");
		BrowserActivity library = Library.open().get();
		// The cover is looked up by the MD5 of the file's path plus .png in the screenshot folder.
		// The delete check further down expects that same file to be removed.
		File cover = new File(library.getScreenShotDir() + Utils.generateMD5Hash(holiday.getPath()) + ".png");
		cover.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(cover);
		// A small 4x4 PNG is enough for the details to show the screenshot as VISIBLE.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ListView list = details(library);

		assertEquals("Holiday.avi", shown(R.id.name));
		// The file holds only three bytes ("avi"), so the size shows as 0 MB.
		assertEquals("0 MB", shown(R.id.file_size));
		assertEquals(new Date(holiday.lastModified()).toString(), shown(R.id.modified));
		assertEquals("Uncatalogued", shown(R.id.folder));
		assertEquals("0%", shown(R.id.progress_percent));
		assertEquals(library.getString(R.string.no_sub_required), shown(R.id.subtitle_file1));
		View screenshot = Library.dialog().findViewById(R.id.screenshot);
		assertEquals(View.VISIBLE, screenshot.getVisibility());
		((CheckBox) Library.dialog().findViewById(R.id.cb_show_cover)).performClick();
		assertEquals(View.INVISIBLE, screenshot.getVisibility());
		// Unticking the box both hides the screenshot and stores showCover false on the file's
		// row.
		assertFalse(library.getDataAdapter().get(holiday.getPath()).showCover());

		// The same rename button is tapped twice: first to open the name field, then to confirm
		// the typed name.
		Library.tap(R.id.rename_btn);
		Library.type(R.id.file_name, "Summer");
		Library.tap(R.id.rename_btn);
		assertEquals("Summer", library.getDataAdapter().get(holiday.getPath()).getAlias());
		// Once an alias is set, the list row's getName returns the alias instead of the file name.
		assertEquals("Summer", ((MediaFile) list.getAdapter().getItem(0)).getName());

		details(library);
		assertEquals("Summer", shown(R.id.name));
		assertEquals("Holiday.avi", shown(R.id.orig_name));
		Library.tap(R.id.delete_btn);
		Library.tap(R.id.yes_btn);
		// Deleting must remove both the movie file and its cover PNG, then drop the adapter row
		// and the list row.
		assertFalse(holiday.exists() || cover.exists());
		assertNull(library.getDataAdapter().get(holiday.getPath()));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void theDetailsShowTheResumePointAndTheImdbLinkThatPlayersAndLookupsSaved() throws Exception {
		File holiday = Library.write("Holiday.avi", "avi");
		BrowserActivity library = Library.open().get();
		MediaFile row = library.getDataAdapter().get(holiday.getPath());
		// A resume point of 45000 in a length of 180000 gives 45000 / 180000 = 25%, which the
		// details must show.
		row.setResumePoint(45000);
		row.setLength(180000);
		row.setImdbId("0111161");
		library.getDataAdapter().update(row);
		shadowOf(library).clickMenuItem(3);
		// Waits until the scanning view hides and the serial AsyncTask queue has drained, so the
		// details read the updated row.
		Library.scanned(library);

		details(library);
		assertEquals("25%", shown(R.id.progress_percent));
		Library.tap(R.id.view_imdb);
		Intent page = shadowOf(library).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The stored id 0111161 is turned into the title URL with a tt prefix.
		assertEquals("http://www.imdb.com/title/tt0111161/", page.getDataString());
	}

	/**
	 * Builds a fresh row view with getView and a null convertView, then finds the child; clicks go
	 * to that fresh view's listeners.
	 */
	private static View subtitleRow(int position, int id) {
		ListView list = (ListView) Library.dialog().findViewById(R.id.movie_list);
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void subtitlesAreChosenWithTheirEncodingAndCleared() throws Exception {
		File holiday = Library.write("Holiday.avi", "avi");
		File first = Library.write("Holiday.srt", LibraryScanTest.SRT);
		File second = Library.write("Holiday.en.srt", LibraryScanTest.SRT);
		BrowserActivity library = Library.open().get();
		details(library);

		Library.tap(R.id.choose_btn);
		ListAdapter subtitles = ((ListView) Library.dialog().findViewById(R.id.movie_list)).getAdapter();
		// Three rows: the "no subtitle" row plus the two .srt files.
		assertEquals(3, subtitles.getCount());
		subtitleRow(1, R.id.list_row).performClick(); // Holiday.en.srt joins Holiday.srt, attached by the scan
		subtitleRow(1, R.id.encoding_button).performClick();
		// The encoding row picked at position 26 must leave the subtitle's own row with Cp1252.
		// The row is keyed by the subtitle's full path, not by the movie's.
		Library.pick(R.id.encoding_list, 26);
		assertEquals("Cp1252", library.getDataAdapter().get(((MediaFile) subtitles.getItem(1)).getFullPath()).getEncoding());
		Library.tap(R.id.ok_btn);

		String saved = library.getDataAdapter().get(holiday.getPath()).getSubtitleFileString();
		// The movie's saved subtitle string must name both files' paths.
		assertTrue(saved, saved.contains(first.getPath()) && saved.contains(second.getPath()));
		assertEquals(View.VISIBLE, Library.dialog().findViewById(R.id.subtitle2).getVisibility());

		Library.tap(R.id.clear_btn);
		// Clearing sets the stored string back to null, and the first subtitle field then shows
		// the no-subtitle text again.
		assertNull(library.getDataAdapter().get(holiday.getPath()).getSubtitleFileString());
		assertEquals(library.getString(R.string.no_sub_required), shown(R.id.subtitle_file1));
	}

	@Test
	public void holdingASubtitleInThePickerDeletesItsFile() throws Exception {
		Library.write("Holiday.avi", "avi");
		File subtitle = Library.write("Holiday.srt", LibraryScanTest.SRT);
		BrowserActivity library = Library.open().get();
		details(library);
		Library.tap(R.id.choose_btn);

		// A long press on a subtitle row, confirmed with yes, deletes the file and its subtitle
		// row in the adapter.
		subtitleRow(1, R.id.list_row).performLongClick();
		Library.tap(R.id.yes_btn);

		assertFalse(subtitle.exists());
		assertEquals(0, library.getDataAdapter().getMedia(MediaFile.TYPE_SUBTITLE).size());
		details(library);
		Library.tap(R.id.choose_btn);
		// Reopening the picker proves the deleted subtitle is also gone from the list, not only
		// from disk.
		assertEquals("only 'no subtitle' is left", 1,
				((ListView) Library.dialog().findViewById(R.id.movie_list)).getAdapter().getCount());
	}
}
