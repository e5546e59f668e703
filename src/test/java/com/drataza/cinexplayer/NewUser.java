package com.drataza.cinexplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;

import com.drataza.cinexplayer.activities.BrowserActivity;
import com.drataza.cinexplayer.activities.SplashActivity;
import com.drataza.cinexplayer.core.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A new user's first steps: the app from its launcher, the licence accepted, the library, a file played. */
public final class NewUser {

	private NewUser() {
	}

	/** Opens the library and waits until its scan lists the given number of files. */
	public static BrowserActivity opensTheLibrary(Application app, final int files) throws Exception {
		System.setProperty("opensubtitles.url", "http://127.0.0.1:9/xml-rpc");
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("the splash forwards", HostDevice.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000));
		BrowserActivity library = HostDevice.startNext(splash);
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
		HostDevice.showSurfaces(player);
		final SeekBar position = (SeekBar) player.findViewById(R.id.seek);
		assertTrue("it plays", HostDevice.runUntil(() -> position.getProgress() >= 2000, 10000));
		return player;
	}
}
