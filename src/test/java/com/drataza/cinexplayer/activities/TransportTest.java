/*
 * Opens one of three equal library files in the player and checks each control's effect through
 * the media wrapper, the views, the audio service and the values EngineStandIn was told. The first
 * test stays within one file: pause, 30 s skips, a seek-bar drag, a swipe, volume, picture fit and
 * the overlay. The second test moves between files. The player finishes with a result, the next
 * helper returns to the library, and the library starts the neighbouring file.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.core.R;
import com.drataza.lvmediaplayer.EngineStandIn;
import com.drataza.lvmediaplayer.Mp4Files;

import org.junit.Before;
import org.junit.Test;

/** The player's controls, within a file and between the files of the library. */
public class TransportTest extends Phone {

	/**
	 * Lists A, B and C; players are opened from it, and it starts the neighbour after next or
	 * previous.
	 */
	private BrowserActivity library;

	@Before
	public void setUp() throws Exception {
		for (String name : new String[] {"A.avi", "B.avi", "C.avi"}) {
			// Each AVI is 600000 ms long, so the half-way drag lands near 300000.
			Mp4Files.writeAvi(folder.newFile(name), 600000, 640, 480);
		}
		HostDevice.mountExternalStorage(folder.getRoot());
		library = Viewer.library(app, 3);
	}

	private static int position(PlayerActivityBase player) {
		return player.mMediaPlayerWrapper.getCurrentPosition();
	}

	/**
	 * Playback keeps running, so actual may be up to 3 s past expected but never before it:
	 * near(30000, 31200) passes and near(30000, 29900) fails.
	 */
	private static void near(int expected, int actual) {
		assertTrue(actual + " is not near " + expected, actual >= expected && actual < expected + 3000);
	}

	@Test
	public void theControlsPlayPauseSkipSeekSwipeSetTheVolumeTheOverlayAndTheFit() throws Exception {
		final CinexPlayerActivity player = Viewer.open(library, "B.avi");
		assertTrue(HostDevice.runUntil(() -> player.mMediaPlayerWrapper.isPlaying() && position(player) > 1500, 10000));

		player.findViewById(R.id.play_pause_button).performClick();
		assertFalse(player.mMediaPlayerWrapper.isPlaying());
		player.findViewById(R.id.play_pause_button).performClick();
		assertTrue(player.mMediaPlayerWrapper.isPlaying());

		int at = position(player);
		player.findViewById(R.id.fwd_button).performClick();
		// Forward jumps 30 s ahead, and rewind comes back by the same amount.
		near(at + 30000, position(player));
		player.findViewById(R.id.rwd_button).performClick();
		near(at, position(player));

		SeekBar seek = player.mProgressSeek;
		// The finger goes down at 10% of the track and moves to 50% without lifting; Viewer.at
		// leaves out the bar's padding.
		Viewer.touch(seek, seek.getHeight() / 2f, false, Viewer.at(seek, 0.1), Viewer.at(seek, 0.5));
		int target = seek.getProgress();
		// Half of the 600000 ms file, with 50000 of slack on either side for the touch mapping.
		assertTrue("dragged to " + target, target > 250000 && target < 350000);
		assertFalse("playback waits while the finger is down", player.mMediaPlayerWrapper.isPlaying());
		assertEquals("the engine shows the frame under the thumb", target, EngineStandIn.told()[3]);
		assertEquals(Utils.convertTimeToText(target), player.mMediaElapsedTxt.getText().toString());
		// Lifting the finger seeks to the target and resumes playback.
		Viewer.lift(seek, android.os.SystemClock.uptimeMillis(), Viewer.at(seek, 0.5), seek.getHeight() / 2f);
		near(target, position(player));
		assertTrue(player.mMediaPlayerWrapper.isPlaying());

		View video = player.findViewById(R.id.lv_video_surface);
		at = position(player);
		// A rightward swipe at height 100, from x 100 to 400 in 10 ms steps, then lifted; it skips
		// 10 s and shows its label.
		Viewer.touch(video, 100, true, 100, 200, 300, 400);
		near(at + 10000, position(player));
		assertEquals(View.VISIBLE, player.findViewById(R.id.fling_right).getVisibility());
		assertEquals("+10 sec", ((TextView) player.findViewById(R.id.fling_right)).getText().toString());

		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = (SeekBar) player.findViewById(R.id.volume);
		// A tap in the middle of the volume bar; the music stream volume must follow the bar's
		// progress.
		Viewer.touch(volume, volume.getHeight() / 2f, true, Viewer.at(volume, 0.5));
		int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertEquals("the bar sets the volume", volume.getProgress(), level);
		// Each volume key steps the stream by one and moves the bar with it.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(level + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(level + 1, volume.getProgress());
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The expand button alternates between crop and fit, seen as the first value the engine
		// was told.
		player.findViewById(R.id.expand_button).performClick();
		assertEquals("crop", 2, EngineStandIn.told()[0]);
		player.findViewById(R.id.expand_button).performClick();
		assertEquals("fit", 0, EngineStandIn.told()[0]);

		View top = player.findViewById(R.id.top);
		// The condition never holds, so this only lets 300 ms of the main loop pass; the result is
		// ignored.
		HostDevice.runUntil(() -> false, 300);
		Viewer.touch(video, 100, true, 100);
		HostDevice.runUntil(() -> false, 500);
		assertEquals("a tap hides the overlay", View.INVISIBLE, top.getVisibility());
		Viewer.touch(video, 100, true, 100);
		HostDevice.runUntil(() -> false, 500);
		assertEquals("a tap shows it", View.VISIBLE, top.getVisibility());
		// The overlay must hide on its own within 8 s.
		assertTrue("it hides again after its delay", HostDevice.runUntil(() -> top.getVisibility() == View.INVISIBLE, 8000));
	}

	@Test
	public void nextAndPreviousOpenTheNeighboursInTheLibraryDoneAndBackClose() throws Exception {
		CinexPlayerActivity b = Viewer.open(library, "B.avi");
		// B sits in the middle of the list, so previous is enabled.
		assertTrue(b.findViewById(R.id.frwd_button).isEnabled());
		b.findViewById(R.id.ffwd_button).performClick();
		// Next finishes the player with result code 300, and the library answers by opening the
		// following file.
		assertEquals(300, shadowOf(b).getResultCode());
		CinexPlayerActivity c = next(b);
		assertEquals("C.avi", c.getMediaFile().getFileName());
		assertFalse("C is the last file", c.findViewById(R.id.ffwd_button).isEnabled());

		c.findViewById(R.id.frwd_button).performClick();
		CinexPlayerActivity back = next(c);
		assertEquals("B.avi", back.getMediaFile().getFileName());
		// Done, like the back key later, finishes the player with RESULT_OK.
		back.findViewById(R.id.done_btn).performClick();
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());

		// Back in the library, A is opened afresh; a full back key press, down then up, closes it.
		HostDevice.back(back, library);
		CinexPlayerActivity a = Viewer.open(library, "A.avi");
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	/**
	 * Expects the player to be finishing already, then returns to the library and takes the player
	 * it starts next.
	 */
	private CinexPlayerActivity next(CinexPlayerActivity player) throws Exception {
		assertTrue(player.isFinishing());
		HostDevice.back(player, library);
		return Viewer.player(library);
	}
}
