/*
 * Tests that a click on a library row starts the right player for that file. It also checks how
 * the library handles the result codes the player returns. `play` clicks a row, waits for a launch
 * and returns the launch that asked for a result. The first test compares the intent extras for
 * three files in list order. The second test feeds results back through `receiveResult` and checks
 * what the library starts or shows next.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.core.R;
import com.drataza.lvmediaplayer.Mp4Files;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** A click plays a file in the player that suits it; the library handles what the player hands back. */
@RunWith(RobolectricTestRunner.class)
public class PlayItemTest {

	/**
	 * Clicks the row at `position` and returns the launch made for a result, after waiting up to
	 * five seconds for any activity to start.
	 */
	private static IntentForResult play(final BrowserActivity library, int position) throws Exception {
		((ListView) library.findViewById(R.id.movie_list)).performItemClick(null, position, 0);
		assertTrue("a player opens", HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 5000));
		// The same launch is also queued as a plain start; popping it here keeps the next test
		// step's peek from seeing this player again.
		shadowOf(library).getNextStartedActivity();
		return shadowOf(library).getNextStartedActivityForResult();
	}

	@Test
	public void aClickPlaysEachVideoInThePlayerItsTypeAndSoundNeed() throws Exception {
		File storage = HostDevice.mountExternalStorage(null);
		Mp4Files.write(new File(storage, "Concert.mp4"), 60000, 320, 240, "ac-3");
		Library.write("Holiday.avi", "avi");
		Mp4Files.write(new File(storage, "Trip.mp4"), 60000, 320, 240, "mp4a");
		BrowserActivity library = Library.open().get();

		// Rows are listed by name, so index 0 is Concert.mp4, index 1 Holiday.avi and index 2
		// Trip.mp4, matching `names`.
		String[] players = {"CinexPlayerActivity", "CinexPlayerActivity", "NativePlayerActivity"};
		String[] names = {"Concert.mp4", "Holiday.avi", "Trip.mp4"};
		// Each pass plays one row; only the MP4 with "mp4a" sound goes to the native player.
		for (int i = 0; i < 3; i++) {
			IntentForResult player = play(library, i);
			Intent intent = player.intent;
			assertEquals(1, player.requestCode);
			assertEquals("com.drataza.cinexplayer.activities." + players[i], intent.getComponent().getClassName());
			assertEquals(names[i], intent.getStringExtra("file_name"));
			assertEquals(storage.getPath() + "/", intent.getStringExtra("file_path"));
			// Trip.mp4 (i == 2) must carry player type 1 and the two Cinex launches type 2.
			assertEquals(i == 2 ? 1 : 2, intent.getIntExtra("player_type", 0));
			// Only Concert.mp4, written with "ac-3" sound, is flagged as AC-3.
			assertEquals(i == 0, intent.getBooleanExtra("ac3_detected", false));
			assertTrue(intent.getBooleanExtra("resume", false) && intent.getBooleanExtra("locked", false));
		}
	}

	@Test
	public void thePlayersResultsRetryWithCinexPlayTheNextFileOrTellWhatWentWrong() throws Exception {
		Library.write("Holiday.avi", "avi");
		ActivityController<BrowserActivity> controller = Library.open();
		BrowserActivity library = controller.get();
		File storage = HostDevice.mountExternalStorage(null);

		// A result of 200 carrying a stream URI makes the library start the Cinex player on that
		// same URI and name.
		Intent failed = new Intent().putExtra("file_path", "127.0.0.1").putExtra("file_name", "stream")
				.putExtra("uri", "http://127.0.0.1:8081/stream");
		shadowOf(library).receiveResult(play(library, 0).intent, 200, failed);
		Intent retry = shadowOf(library).getNextStartedActivity();
		assertEquals(CinexPlayerActivity.class.getName(), retry.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8081/stream", retry.getStringExtra("uri"));
		assertEquals("stream", retry.getStringExtra("file_name"));

		Intent next = new Intent().putExtra("file_path", storage.getPath()).putExtra("file_name", "Holiday.avi");
		// A result of 300 names a file, and the library plays it from its beginning, with `resume`
		// false.
		shadowOf(library).receiveResult(retry, 300, next);
		assertTrue(HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 5000));
		Intent played = shadowOf(library).getNextStartedActivity();
		assertEquals("Holiday.avi", played.getStringExtra("file_name"));
		assertEquals(false, played.getBooleanExtra("resume", true));

		Intent other = new Intent().putExtra("file_path", storage.getPath()).putExtra("file_name", "notes.txt");
		shadowOf(library).receiveResult(played, 300, other);
		// The condition is never true, so this only lets 500 ms of background work and UI run
		// before the dialog is read.
		HostDevice.runUntil(() -> false, 500);
		// A 300 result naming a file that is not media shows the unsupported-media dialog instead
		// of starting a player.
		assertTrue(Library.dialogText().contains(library.getString(R.string.unsupported_media)));

		// A 400 result needs no data intent and shows the no-root message.
		shadowOf(library).receiveResult(played, 400, null);
		assertTrue(Library.dialogText().contains(library.getString(R.string.no_root_msg)));
	}
}
