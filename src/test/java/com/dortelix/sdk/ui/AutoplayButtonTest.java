/*
 * Clicks an AutoplayButton and records its RepeatMode after each click. One item allows only OFF
 * and LOOP_1; two add LOOP_PLAYLIST; five add SHUFFLE. Each cycle wraps back to OFF. A second test
 * checks that shortening the playlist moves an unavailable mode to the highest one still allowed.
 */
package com.dortelix.sdk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dortelix.sdk.playback.PlaybackManager.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remote control's loop button steps through the modes that the playlist's length allows. */
@RunWith(RobolectricTestRunner.class)
public class AutoplayButtonTest {

	/**
	 * Sets the start mode, then performs the given number of clicks, recording the state after
	 * each one; for example, OFF with 2 clicks at length 1 gives LOOP_1, OFF.
	 */
	private static RepeatMode[] stepsFrom(AutoplayButton button, RepeatMode start, int clicks) {
		button.setState(start);
		RepeatMode[] seen = new RepeatMode[clicks];
		for (int i = 0; i < clicks; i++) {
			button.performClick();
			seen[i] = button.getState();
		}
		return seen;
	}

	@Test
	public void theModesFollowThePlaylistLength() {
		AutoplayButton button = new AutoplayButton(RuntimeEnvironment.getApplication(), null);

		button.setPlaylistLength(1);
		// A new button starts at LOOP_PLAYLIST, which one item does not allow, so setting the
		// length alone drops it to OFF.
		assertEquals(RepeatMode.OFF, button.getState());
		assertArrayEquals(new RepeatMode[] {RepeatMode.LOOP_1, RepeatMode.OFF},
				stepsFrom(button, RepeatMode.OFF, 2));

		button.setPlaylistLength(2);
		assertArrayEquals(new RepeatMode[] {RepeatMode.LOOP_1, RepeatMode.LOOP_PLAYLIST, RepeatMode.OFF},
				stepsFrom(button, RepeatMode.OFF, 3));

		button.setPlaylistLength(5);
		assertArrayEquals(
				new RepeatMode[] {RepeatMode.LOOP_1, RepeatMode.LOOP_PLAYLIST, RepeatMode.SHUFFLE, RepeatMode.OFF},
				stepsFrom(button, RepeatMode.OFF, 4));
	}

	@Test
	public void aModeThatThePlaylistNoLongerAllowsFallsBackToItsDefault() {
		AutoplayButton button = new AutoplayButton(RuntimeEnvironment.getApplication(), null);
		assertEquals(RepeatMode.LOOP_PLAYLIST, button.getState());
		button.setState(RepeatMode.SHUFFLE);

		// SHUFFLE is not allowed for two items and falls to LOOP_PLAYLIST; with one item that in
		// turn falls to OFF.
		button.setPlaylistLength(2);
		assertEquals(RepeatMode.LOOP_PLAYLIST, button.getState());

		button.setPlaylistLength(1);
		assertEquals(RepeatMode.OFF, button.getState());
	}
}
