/*
 * Checks what happens when a movie reaches its end under the playlist and loop settings. It also
 * checks that the screenshot saved at the resume point becomes the library row's thumbnail. The
 * library helper writes 10-second MP4s into the temporary folder, mounts it as storage and opens
 * the library once its scan lists every file. Viewer.settings switches on the given preferences
 * before a player is opened, and the result a player finishes with decides what the library plays
 * next.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.core.R;
import com.drataza.lvmediaplayer.Mp4Files;

import java.io.File;

import org.junit.Test;

/** What the player does at the end of a movie, and the thumbnail it leaves in the library. */
public class EndOfMovieTest extends Phone {

	private BrowserActivity library(String... names) throws Exception {
		for (String name : names) {
			Mp4Files.write(folder.newFile(name), 10000, 320, 240, "mp4a");
		}
		HostDevice.mountExternalStorage(folder.getRoot());
		return Viewer.library(app, names.length);
	}

	@Test
	public void inPlaylistModeTheFolderPlaysOnAndLoopsBackToItsFirstFile() throws Exception {
		BrowserActivity library = library("Part 1.mp4", "Part 2.mp4");
		// Folder Series is inserted at position 1 of the folders, and both files are then found by
		// name and storage path and moved into it.
		library.getDataAdapter().insert(new Folder("Series", 1));
		Folder series = library.getDataAdapter().getFolders().get(1);
		for (String name : new String[] {"Part 1.mp4", "Part 2.mp4"}) {
			library.getDataAdapter().moveToFolder(library.getDataAdapter().get(name, HostDevice.mountExternalStorage(null).getPath() + "/"), series);
		}
		Viewer.settings(library, R.id.playlist_mode_pref, R.id.loop_movies_pref);

		NativePlayerActivity first = Viewer.open(library, "Part 1.mp4");
		assertTrue(HostDevice.runUntil(first::isFinishing, 10000));
		// In playlist mode the first player finishes with result code 300 rather than RESULT_OK.
		// Going back to the library then starts the next file of the folder.
		assertEquals(300, shadowOf(first).getResultCode());
		HostDevice.back(first, library);
		NativePlayerActivity second = Viewer.player(library);
		assertEquals("Part 2.mp4", second.getMediaFile().getFileName());
		assertTrue(HostDevice.runUntil(second::isFinishing, 10000));
		// Because looping is on, the last file's result names Part 1.mp4 as the file to play next.
		assertEquals("Part 1.mp4", shadowOf(second).getResultIntent().getStringExtra("file_name"));
	}

	@Test
	public void aLoopedMovieStartsAgain() throws Exception {
		BrowserActivity library = library("Clip.mp4");
		Viewer.settings(library, R.id.loop_movies_pref);
		final NativePlayerActivity player = Viewer.open(library, "Clip.mp4");
		// In a 10000 ms clip, seeing a position above 4000 ms and then one below 2000 ms means
		// playback jumped back to the start.
		assertTrue(HostDevice.runUntil(() -> player.mMediaPlayerWrapper.getCurrentPosition() > 4000, 10000));
		assertTrue("back at the start", HostDevice.runUntil(() -> player.mMediaPlayerWrapper.getCurrentPosition() < 2000, 10000));
		assertTrue(!player.isFinishing() && player.mMediaPlayerWrapper.isPlaying());
	}

	@Test
	public void otherwiseThePlayerClosesAtTheEnd() throws Exception {
		final NativePlayerActivity player = Viewer.open(library("Clip.mp4"), "Clip.mp4");
		assertTrue(HostDevice.runUntil(player::isFinishing, 10000));
		// With neither playlist nor loop on, the player ends with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
	}

	@Test
	public void inPlaylistModeAFileFromAnotherAppClosesAtItsEnd() throws Exception {
		Viewer.settings(library("Clip.mp4"), R.id.playlist_mode_pref);
		File trailer = Mp4Files.write(new File(folder.newFolder("elsewhere"), "Trailer.mp4"), 10000, 320, 240, "mp4a");
		HostDevice.knowVideo("file://" + trailer.getPath(), trailer);
		final PlayerActivityBase player = Viewer.player(Viewer.launch(app, new Intent(Intent.ACTION_VIEW, Uri.fromFile(trailer))));
		assertTrue(HostDevice.runUntil(player::isFinishing, 10000));
		// Even with playlist mode on, a file outside the library ends like a single movie.
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
	}

	@Test
	public void theResumePointsThumbnailShowsInTheLibrary() throws Exception {
		// A 600000 ms (ten-minute) AVI, stopped once a second has played.
		Mp4Files.writeAvi(folder.newFile("Concert.avi"), 600000, 640, 480);
		HostDevice.mountExternalStorage(folder.getRoot());
		BrowserActivity library = Viewer.library(app, 1);
		Viewer.settings(library, R.id.show_thumbnails_pref);
		final CinexPlayerActivity player = Viewer.open(library, "Concert.avi");
		assertTrue(HostDevice.runUntil(() -> player.mMediaPlayerWrapper.getCurrentPosition() > 1000, 10000));
		// done_btn closes the player at its current position; settle then lets the saving of the
		// screenshot finish.
		player.findViewById(R.id.done_btn).performClick();
		HostDevice.back(player, library);
		HostDevice.settle();

		MediaFile concert = player.getMediaFile();
		assertTrue("saved", new File(concert.getScreenshotPath(library)).isFile());
		final ListView list = (ListView) library.findViewById(R.id.movie_list);
		// The row's screenshot view is tagged with the path it shows, so the wait ends once row
		// 0's tag equals the saved path.
		assertTrue(HostDevice.runUntil(() -> concert.getScreenshotPath(library).equals(
				list.getAdapter().getView(0, null, list).findViewById(R.id.screenshot).getTag()), 10000));
	}
}
