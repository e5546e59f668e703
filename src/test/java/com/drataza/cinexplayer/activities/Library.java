package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.core.R;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The user's way into the library and through it: the launcher, the licence (accepted on the first start), the lists. */
final class Library {

	private Library() {
	}

	/** The device: the app's services bound, the storage mounted; returns the storage's (new) Movies folder. */
	static File device(Application app) throws Exception {
		HostDevice.bindServices(app);
		File movies = new File(HostDevice.mountExternalStorage(null), "Movies");
		movies.mkdirs();
		return movies;
	}

	static BrowserActivity open(Application app) throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		Dialog licence = ShadowDialog.getLatestDialog();
		if (licence instanceof AlertDialog && licence.isShowing()) {
			((AlertDialog) licence).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		assertTrue("the splash forwards", HostDevice.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000));
		return HostDevice.startNext(splash);
	}

	/** The movie at the position in the library's list, once the list has that many. */
	static MediaFile movie(BrowserActivity library, int position) throws Exception {
		final ListView list = (ListView) library.findViewById(R.id.movie_list);
		assertTrue("the scan lists the movies", HostDevice.runUntil(() -> list.getAdapter().getCount() > position, 10000));
		return (MediaFile) list.getAdapter().getItem(position);
	}

	/** A long press on the movie at the position opens its file dialog. */
	static Dialog fileDialog(BrowserActivity library, int position) throws Exception {
		ListView list = (ListView) library.findViewById(R.id.movie_list);
		movie(library, position);
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		return library.fileDialog;
	}

	/** Starts the player the library asked for, and the device, held sideways, gives it its video surface; it plays. */
	static PlayerActivityBase player(BrowserActivity library) throws Exception {
		assertTrue("a player starts", HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 10000));
		RuntimeEnvironment.setQualifiers("+land");
		PlayerActivityBase player = HostDevice.startNext(library);
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.lv_video_surface);
		if (surface != null) {
			SurfaceHolder holder = surface.getHolder();
			for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
			}
		}
		final PlayerActivityBase started = player;
		assertTrue("it plays", HostDevice.runUntil(() -> started.mMediaPlayerWrapper.isPlaying(), 10000));
		return player;
	}

	/** The latest dialog on screen. */
	static Dialog shown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}
}
