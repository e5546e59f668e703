package com.drataza.cinexplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drataza.cinexplayer.activities.AddMoviesActivity;
import com.drataza.cinexplayer.activities.BrowserActivity;
import com.drataza.cinexplayer.activities.SplashActivity;
import com.drataza.cinexplayer.core.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What a new user does and sees: starts the app from its launcher, accepts the licence, reads lists. */
public final class NewUser {

	private NewUser() {
	}

	/** Starts the app from its launcher, accepts the licence and waits for the library. */
	public static BrowserActivity opensTheLibrary(Application app) throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("the splash forwards", HostDevice.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000));
		BrowserActivity library = HostDevice.startNext(splash);
		leavesTheAddMoviesPage(library);
		return library;
	}

	/** Opens the library and waits until its scan lists the given number of files. */
	public static BrowserActivity opensTheLibrary(Application app, final int files) throws Exception {
		System.setProperty("opensubtitles.url", "http://127.0.0.1:9/xml-rpc");
		BrowserActivity library = opensTheLibrary(app);
		HostDevice.startServices(app);
		final ListView list = (ListView) library.findViewById(R.id.movie_list);
		assertTrue("the scan lists the files", HostDevice.runUntil(() -> list.getAdapter().getCount() == files, 10000));
		return library;
	}

	/** Taps the library's row and watches the player that opens until it has played two seconds. */
	public static <T extends Activity> T plays(final BrowserActivity library, int row) throws Exception {
		shadowOf((ListView) library.findViewById(R.id.movie_list)).performItemClick(row);
		assertTrue("a player opens", HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 10000));
		final T player = HostDevice.startNext(library);
		HostDevice.showVideo(player.getWindow().getDecorView());
		final SeekBar position = (SeekBar) player.findViewById(R.id.seek);
		assertTrue("it plays", HostDevice.runUntil(() -> position.getProgress() >= 2000, 10000));
		return player;
	}

	/** A library with no movies opens the Add Movies page after its scan; the user goes back. */
	public static void leavesTheAddMoviesPage(final Activity library) throws Exception {
		final View scanning = library.findViewById(R.id.scanning);
		assertTrue("the scan ends", HostDevice.runUntil(() -> scanning.getVisibility() != View.VISIBLE, 10000));
		Intent next = shadowOf(library).peekNextStartedActivity();
		if (next != null && AddMoviesActivity.class.getName().equals(next.getComponent().getClassName())) {
			shadowOf(library).getNextStartedActivity();
		}
	}

	/** The dialog on top, once it is showing. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("a dialog shows", dialog != null && dialog.isShowing());
		return dialog;
	}

	/** A finger held on the view past the long-press time, then lifted. */
	public static void longPress(View view) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		HostDevice.runUntil(() -> false, 1000);
	}

	/** The names in the rows of a network list, as the user reads them. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name);
			rows.add(name.getText().toString());
		}
		return rows;
	}
}
