/*
 * Tests that the player keeps its place when the user leaves the app and reopens the same file
 * there on return. The path starts at the launcher intent through the splash screen to the library
 * and into the native player. `HostDevice.leave` and `comeBack` stand for leaving and returning.
 * The player hands back to the library and the library to the splash, which then starts a new
 * player. The order of the `back` calls follows that chain of activities.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.core.R;
import com.drataza.lvmediaplayer.Mp4Files;

import org.junit.Before;
import org.junit.Test;

/** The player keeps the place in the file when the user leaves, and goes back to it. */
public class ResumeTest extends Phone {

	@Before
	public void setUp() throws Exception {
		// 90000 ms of video, long enough to pass the 3 s wait below.
		Mp4Files.write(folder.newFile("Holiday.mp4"), 90000, 320, 240, "mp4a");
		HostDevice.mountExternalStorage(folder.getRoot());
	}

	@Test
	public void leavingTheAppAndComingBackReopensTheFileWhereItWas() throws Exception {
		SplashActivity splash = Viewer.launch(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		final BrowserActivity library = HostDevice.startNext(splash);
		// The library fills its list in the background, so the test waits up to ten seconds for
		// the one file to appear.
		assertTrue(HostDevice.runUntil(() -> ((ListView) library.findViewById(R.id.movie_list)).getAdapter().getCount() == 1, 10000));
		final NativePlayerActivity player = Viewer.open(library, "Holiday.mp4");
		assertTrue(HostDevice.runUntil(() -> player.mMediaPlayerWrapper.getCurrentPosition() > 3000, 10000));

		HostDevice.leave(player);
		int place = player.getMediaFile().getResumePoint();
		assertTrue("resume point " + place, place > 3000);
		// Leaving also saves the file's length, 90000 ms.
		assertEquals(90000, player.getMediaFile().getLength());

		HostDevice.comeBack(player);
		assertTrue("the player hands back to the splash", player.isFinishing());
		HostDevice.back(player, library);
		assertTrue(library.isFinishing());
		HostDevice.back(library, splash);
		// The splash must reopen a native player on the same file, without a tap in the library.
		final NativePlayerActivity again = Viewer.player(splash);
		assertEquals("Holiday.mp4", again.getMediaFile().getFileName());
		assertTrue(HostDevice.runUntil(() -> again.mMediaPlayerWrapper.isPlaying(), 5000));
		assertTrue(again.mMediaPlayerWrapper.getCurrentPosition() >= place);
		// The resuming text is shown while the player goes back to the saved place.
		assertEquals(View.VISIBLE, again.mResumingTxt.getVisibility());
	}
}
