package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.core.R;

import org.robolectric.shadows.ShadowDialog;

/** The user's part in the player tests: starts the app, accepts the licence, opens files. */
final class Viewer {

	private Viewer() {
	}

	/** Starts the app from its launcher (accepting the licence) and waits for it to forward. */
	static SplashActivity launch(Application app, Intent intent) throws Exception {
		final SplashActivity splash = HostDevice.start(SplashActivity.class, intent);
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		assertTrue("the splash forwards", HostDevice.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000));
		return splash;
	}

	/** The library, once it lists the given number of files. */
	static BrowserActivity library(Application app, final int files) throws Exception {
		BrowserActivity library = HostDevice.startNext(launch(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
		final ListView list = (ListView) library.findViewById(R.id.movie_list);
		assertTrue("the library lists the files", HostDevice.runUntil(() -> list.getAdapter().getCount() == files, 10000));
		return library;
	}

	/** Opens Settings from the library's menu, taps the given preferences and goes back. */
	static void settings(BrowserActivity library, int... preferences) throws Exception {
		shadowOf(library).clickMenuItem(1);
		SettingsActivity settings = HostDevice.startNext(library);
		for (int preference : preferences) {
			settings.findViewById(preference).performClick();
		}
		settings.onBackPressed();
		HostDevice.back(settings, library);
	}

	/** Taps the file in the library and shows the player that opens. */
	static <T extends PlayerActivityBase> T open(BrowserActivity library, String name) throws Exception {
		ListView list = (ListView) library.findViewById(R.id.movie_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MediaFile) list.getAdapter().getItem(i)).getFileName().equals(name)) {
				shadowOf(list).performItemClick(i);
			}
		}
		return player(library);
	}

	/** A finger touches the view at height y and moves through the given x positions, 10 ms apart. */
	static void touch(View view, float y, boolean lift, float... xs) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			send(view, down, down + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xs[i], y);
		}
		if (lift) {
			lift(view, down + 10 * xs.length, xs[xs.length - 1], y);
		}
	}

	/** The finger on the view leaves it at (x, y). */
	static void lift(View view, long time, float x, float y) {
		send(view, time, time, MotionEvent.ACTION_UP, x, y);
	}

	private static void send(View view, long down, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Where a fraction of a seek bar's range lies on it. */
	static float at(SeekBar bar, double fraction) {
		return (float) (bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
	}

	/** Shows the player that the given activity started. */
	static <T extends PlayerActivityBase> T player(final android.app.Activity from) throws Exception {
		assertTrue("a player opens", HostDevice.runUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
		T player = HostDevice.startNext(from);
		HostDevice.showVideo(player.getWindow().getDecorView());
		return player;
	}
}
