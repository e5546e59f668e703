/*
 * Plays one clip with two external subtitle files beside it and drives the player as a user would.
 * setUp writes the clip and both .srt files into the inherited folder, mounts it and opens the
 * clip; pickBothSubtitles then selects both files and gives the French one its encoding. The first
 * test waits for each cue to appear, toggles the layer, double-taps, holds the offset button,
 * drags, and checks what is stored after leaving. The second test pinches, relaunches and compares
 * the text size. pinch and send build two-finger events by hand, since Viewer.send dispatches one
 * pointer only.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.core.R;
import com.drataza.lvmediaplayer.Mp4Files;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** External subtitles in the player: picked, shown in time, switched, moved, sized and shifted. */
public class SubtitlesTest extends Phone {

	/**
	 * Set in setUp; the dense-screen test replaces it with the player reached after relaunching.
	 */
	private NativePlayerActivity player;

	@Before
	public void setUp() throws Exception {
		Mp4Files.write(folder.newFile("Holiday.mp4"), 60000, 320, 240, "mp4a");
		// English track with CRLF line ends and two cues, 2–4 s and 20–22 s; the offset check
		// later pulls the second cue forward.
		write("Holiday.en.srt", "1\r\n00:00:02,000 --> 00:00:04,000\r\nHello\r\n\r\n2\r\n00:00:20,000 --> 00:00:22,000\r\nWelcome\r\n", "UTF-8");
		// The French cue runs 3–5 s and is stored in windows-1252, so it reads back as Cœur only
		// if the picker is told that encoding.
		write("Holiday.fr.srt", "1\n00:00:03,000 --> 00:00:05,000\nC\u0153ur\n", "windows-1252");
		HostDevice.mountExternalStorage(folder.getRoot());
		// Opens the clip only once the library lists one entry.
		player = Viewer.open(Viewer.library(app, 1), "Holiday.mp4");
	}

	private void write(String name, String text, String encoding) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name));
		out.write(text.getBytes(encoding));
		out.close();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Picks both subtitle files in the picker, the French one read as Windows CP1252. */
	private void pickBothSubtitles() {
		player.findViewById(R.id.cc_menu_button).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// The picker reuses the movie_list id for its own list of files.
		ListView list = (ListView) picker.findViewById(R.id.movie_list);
		for (String name : new String[] {"Holiday.en.srt", "Holiday.fr.srt"}) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (name.equals(((MediaFile) list.getAdapter().getItem(i)).getFileName())) {
					// A fresh row is inflated, with no view to recycle, just to reach its buttons;
					// clicking list_row selects that file.
					View row = list.getAdapter().getView(i, null, list);
					row.findViewById(R.id.list_row).performClick();
					if (name.contains(".fr.")) {
						row.findViewById(R.id.encoding_button).performClick();
						ListView encodings = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.encoding_list);
						for (int e = 0; e < encodings.getAdapter().getCount(); e++) {
							// Matched by prefix, so every entry with this prefix gets clicked.
							if (encodings.getAdapter().getItem(e).toString().startsWith("Windows CP1252")) {
								shadowOf(encodings).performItemClick(e);
							}
						}
					}
				}
			}
		}
		picker.findViewById(R.id.ok_btn).performClick();
	}

	@Test
	public void twoPickedTracksShowInTimeAndCanBeSwitchedMovedSizedAndShifted() throws Exception {
		// Subtitles are picked only after playback has started and settled.
		assertTrue(HostDevice.runUntil(() -> player.mMediaPlayerWrapper.isPlaying(), 5000));
		HostDevice.settle();
		pickBothSubtitles();
		final View sub1 = player.findViewById(R.id.subtitle1);
		final View sub2 = player.findViewById(R.id.subtitle2);
		assertTrue(HostDevice.runUntil(() -> text(sub1).equals("Hello"), 20000));
		int at = player.mMediaPlayerWrapper.getCurrentPosition();
		// The cue starts at 2000 ms; the window accepts the text up to a second early and until
		// the cue ends at 4000.
		assertTrue("Hello at " + at, at >= 1000 && at <= 4000);
		assertTrue(HostDevice.runUntil(() -> text(sub2).equals("C\u0153ur"), 10000));
		at = player.mMediaPlayerWrapper.getCurrentPosition();
		// Same check for the French cue at 3000–5000 ms, with the lower bound a second early.
		assertTrue("C\u0153ur at " + at, at >= 2000 && at <= 5000);

		// The cc button toggles the first layer between INVISIBLE and VISIBLE.
		player.findViewById(R.id.cc_button).performClick();
		assertEquals(View.INVISIBLE, player.findViewById(R.id.subtitle1_layer).getVisibility());
		player.findViewById(R.id.cc_button).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.subtitle1_layer).getVisibility());

		View layer1 = player.findViewById(R.id.subtitle1_layer);
		// Two quick taps at (10, 10), each a down followed by an up 10 ms later.
		Viewer.touch(layer1, 10, true, 10);
		Viewer.touch(layer1, 10, true, 10);
		assertEquals("a double tap opens the offsets", View.VISIBLE, player.findViewById(R.id.subtitle1_offset_layer).getVisibility());
		View later = player.findViewById(R.id.sub1_offset_up);
		// Finger down on the later button without lifting; idling 650 ms lets the button repeat
		// before the lift.
		Viewer.touch(later, 5, false, 5);
		ShadowLooper.idleMainLooper(650, TimeUnit.MILLISECONDS);
		Viewer.lift(later, SystemClock.uptimeMillis(), 5, 5);
		// The label reads like "3 s"; stripping the suffix leaves whole seconds.
		int offset = Integer.parseInt(text(player.findViewById(R.id.sub1_offset)).replace(" s", ""));
		assertTrue("held, the button repeats: " + offset, offset >= 3);
		assertTrue("Welcome comes early", HostDevice.runUntil(() -> text(sub1).equals("Welcome"), 10000));
		// With at least 3 s of offset, Welcome, cued at 20000 ms, must show before 18000 ms.
		assertTrue(player.mMediaPlayerWrapper.getCurrentPosition() < 20000 - 2000);

		View layer2 = player.findViewById(R.id.subtitle2_layer);
		// A down, a move to the same x and an up at height 40 on the second layer; the later check
		// requires sub2_percent_height to be stored, because its default there, -1, fails.
		Viewer.touch(layer2, 40, true, 10, 10);
		float size = pinch(layer1);
		HostDevice.leave(player);
		// Reads the first picked subtitle back from the data adapter to check that its offset
		// outlived leaving the player.
		MediaFile en = player.getDataAdapter().get(player.getMediaFile().getSubtitles()[0]);
		assertEquals(offset, en.getOffset());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getFloat("sub2_percent_height", -1) >= 0);
		// The stored int is the pixel size truncated, for example 41.7 becomes 41.
		assertEquals("the pinched size is kept", (int) size, PreferenceManager.getDefaultSharedPreferences(app).getInt("subtitle_size", 0));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void aPinchedSizeStaysTheSameOnADenseScreen() throws Exception {
		// The pinched size is read in pixels before leaving; after a relaunch from the launcher,
		// the new player's size must match within 2 px.
		float size = pinch(player.findViewById(R.id.subtitle1_layer));
		HostDevice.leave(player);
		HostDevice.comeBack(player);
		// The splash forwards straight to the player, which Viewer.player starts and shows.
		player = Viewer.player(Viewer.launch(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
		assertEquals("the size in sp, as Settings keeps it", size, ((TextView) player.findViewById(R.id.subtitle1)).getTextSize(), 2f);
	}

	/** Two fingers on the layer move apart; returns the subtitles' new text size. */
	private float pinch(View layer) {
		// Every event of the gesture shares this down time.
		long down = SystemClock.uptimeMillis();
		send(layer, down, MotionEvent.ACTION_DOWN, 100);
		// The second finger, at index 1, goes down 100 px to the right of the first.
		send(layer, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
		// Twenty moves widen the gap in 10 px steps, from 110 to 300.
		for (int i = 1; i <= 20; i++) {
			send(layer, down, MotionEvent.ACTION_MOVE, 100 + 10 * i);
		}
		// The second finger lifts first and the first finger last, ending the gesture.
		send(layer, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300);
		send(layer, down, MotionEvent.ACTION_UP, 300);
		return ((TextView) player.findViewById(R.id.subtitle1)).getTextSize();
	}

	private static void send(View view, long down, int action, float spread) {
		// Pointer 0 keeps the default id 0, so only pointer 1 needs its id set; both stay at y =
		// 0.
		MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		fingers[1].id = 1;
		at[0].x = 10;
		at[1].x = 10 + spread;
		// DOWN and UP carry only the first pointer; every other action carries both.
		int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
		// Event time equals down time; the meta, button, device, edge, source and flag arguments
		// are zero, and both precisions are 1.
		MotionEvent event = MotionEvent.obtain(down, down, action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		// Returns the event to the pool once it has been dispatched.
		event.recycle();
	}
}
