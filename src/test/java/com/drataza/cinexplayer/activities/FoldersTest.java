/*
 * Runs Edit folders through creating, reordering, renaming, moving files into folders and deleting
 * folders, and reads the order back from the adapter. Folder positions in the dialog's list match
 * the adapter order, and Uncatalogued sits at position 0. The moveFirstFileTo helper long-presses
 * the first library row and picks a target folder by position.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.core.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Edit folders: new, rename, reorder, lock, delete; files move between folders. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

	private static String names(BrowserActivity library) {
		StringBuilder names = new StringBuilder();
		for (Folder folder : library.getDataAdapter().getFolders()) {
			names.append(folder.getName()).append(" ");
		}
		// Trimming drops the space after the last name, so three folders read as "A B C".
		return names.toString().trim();
	}

	private static void newFolder(String name) {
		Library.tap(R.id.new_btn);
		Library.type(R.id.new_folder, name);
		Library.tap(R.id.create_btn);
	}

	private static void moveFirstFileTo(BrowserActivity library, int folder) {
		ListView list = (ListView) library.findViewById(R.id.movie_list);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Library.tap(R.id.move_btn);
		Library.pick(R.id.folder_list, folder);
	}

	@Test
	public void foldersAreMadeRenamedOrderedFilledAndDeleted() throws Exception {
		File kept = Library.write("A.avi", "avi");
		File gone = Library.write("B.avi", "avi");
		final BrowserActivity library = Library.open().get();
		library.findViewById(R.id.edit_folders_btn).performClick();
		newFolder("Kids");
		newFolder("Films");
		// After the two new folders the order is Uncatalogued, Kids, Films. Moving position 2
		// (Films) up gives Uncatalogued Films Kids.
		Library.pick(R.id.folder_list, 2);
		Library.tap(R.id.up_btn);
		assertEquals("Uncatalogued Films Kids", names(library));
		Library.pick(R.id.folder_list, 2);
		Library.tap(R.id.rename_btn);
		Library.type(R.id.folder_name, "Children");
		Library.tap(R.id.rename_btn);
		assertEquals("Uncatalogued Films Children", names(library));
		Library.dialog().cancel();

		// A.avi goes to Children at position 2. The assertions then expect B.avi as the first row,
		// and it goes to Films at position 1.
		moveFirstFileTo(library, 2);
		moveFirstFileTo(library, 1);
		assertEquals("Children", library.getDataAdapter().get(kept.getPath()).getFolder().getName());
		assertEquals("Films", library.getDataAdapter().get(gone.getPath()).getFolder().getName());
		ListView list = (ListView) library.findViewById(R.id.movie_list);
		String first = Library.text(list.getAdapter().getView(0, null, list));
		assertTrue(first, first.startsWith("Films"));

		library.findViewById(R.id.edit_folders_btn).performClick();
		Library.pick(R.id.folder_list, 2);
		Library.tap(R.id.delete_btn);
		// Deleting only the folder sends its file back to Uncatalogued and keeps it on disk.
		Library.tap(R.id.delete_folder_only_btn);
		assertEquals("Uncatalogued", library.getDataAdapter().get(kept.getPath()).getFolder().getName());
		Library.pick(R.id.folder_list, 1);
		Library.tap(R.id.delete_btn);
		// Deleting with files removes B.avi from disk. The folder removal is awaited by polling
		// until only Uncatalogued is left.
		Library.tap(R.id.delete_folder_files_btn);
		assertTrue(HostDevice.runUntil(() -> library.getDataAdapter().getFolders().size() == 1, 5000));
		assertFalse(gone.exists());
		assertTrue(kept.exists());
		assertEquals(1, list.getAdapter().getCount());

		Library.pick(R.id.folder_list, 0);
		// Uncatalogued at position 0 cannot be renamed or deleted, but it can still be locked.
		assertFalse(Library.dialog().findViewById(R.id.rename_btn).isEnabled());
		assertFalse(Library.dialog().findViewById(R.id.delete_btn).isEnabled());
		assertTrue(Library.dialog().findViewById(R.id.lock_btn).isEnabled());
	}

	@Test
	public void aFolderMovesUpAfterAnotherWasDeletedInTheSameDialog() throws Exception {
		Library.write("A.avi", "avi");
		BrowserActivity library = Library.open().get();
		library.findViewById(R.id.edit_folders_btn).performClick();
		newFolder("One");
		newFolder("Two");
		newFolder("Three");
		Library.pick(R.id.folder_list, 1);
		Library.tap(R.id.delete_btn);
		Library.tap(R.id.delete_folder_only_btn);

		// After One at position 1 is deleted, the order is Uncatalogued Two Three. Position 2 is
		// now Three, and moving it up must use the new positions, giving Uncatalogued Three Two.
		Library.pick(R.id.folder_list, 2);
		Library.tap(R.id.up_btn);
		assertEquals("Uncatalogued Three Two", names(library));
	}
}
