package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The library as a new user reaches it: files on the external storage, the app started from its
 * launcher, the licence accepted, the splash's forward followed and the first scan finished.
 */
final class Library {

	private Library() {
	}

	/** Writes a file (with its folders) on the external storage. */
	static File write(String path, String text) throws IOException {
		File file = new File(HostDevice.mountExternalStorage(null), path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	static ActivityController<BrowserActivity> open() throws Exception {
		System.setProperty("opensubtitles.url", "http://127.0.0.1:9/xml-rpc");
		Application app = RuntimeEnvironment.getApplication();
		HostDevice.mountExternalStorage(null);
		HostDevice.bindServices(app);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		Dialog licence = ShadowDialog.getLatestDialog();
		if (licence instanceof AlertDialog && licence.isShowing()) {
			((AlertDialog) licence).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		assertTrue("the splash forwards", HostDevice.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000));
		ActivityController<BrowserActivity> library = Robolectric.buildActivity(BrowserActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup();
		scanned(library.get());
		return library;
	}

	/** Waits for the scan that is running to end, and for the lookups it starts after it. */
	static void scanned(Activity library) throws Exception {
		final View scanning = library.findViewById(R.id.scanning);
		assertTrue("the scan ends", HostDevice.runUntil(() -> scanning.getVisibility() != View.VISIBLE, 10000));
		final CountDownLatch queued = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		assertTrue("the lookups end", HostDevice.runUntil(() -> queued.getCount() == 0, 10000));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen that the library asked for last comes to the front, as Android starts it. */
	static <T extends Activity> ActivityController<T> show(ActivityController<BrowserActivity> library, Class<T> type) {
		Intent intent = shadowOf(library.get()).getNextStartedActivity();
		assertTrue("opens " + type.getSimpleName() + ": " + intent, intent != null && type.getName().equals(intent.getComponent().getClassName()));
		library.pause();
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		library.stop();
		return screen;
	}

	/** Settings, from the library's settings menu. */
	static ActivityController<SettingsActivity> settings(ActivityController<BrowserActivity> library) {
		library.get().findViewById(R.id.settings_btn).performClick();
		pick(R.id.settings_list, 1);
		return show(library, SettingsActivity.class);
	}

	/** The screen has finished: the library gets its result (before its restart, as for SDK 22) and comes back. */
	static void back(ActivityController<BrowserActivity> library, ActivityController<? extends Activity> screen) {
		Activity child = screen.get();
		screen.pause();
		shadowOf(library.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		library.restart().resume();
		screen.stop().destroy();
	}

	/** The dialog on top: the one shown last of those still showing. */
	static Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** Taps a view of the dialog on top. */
	static void tap(int id) {
		dialog().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types a text into a field of the dialog on top. */
	static void type(int id, String text) {
		((TextView) dialog().findViewById(id)).setText(text);
	}

	/** Picks a row of a list in the dialog on top. */
	static void pick(int listId, int position) {
		((ListView) dialog().findViewById(listId)).performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * In Edit folders, picks a folder and locks it; the first lock asks for a new password, entered
	 * twice.
	 */
	static void lockFolder(BrowserActivity library, int position, String password) {
		library.findViewById(R.id.edit_folders_btn).performClick();
		pick(R.id.folder_list, position);
		tap(R.id.lock_btn);
		type(R.id.password, password);
		tap(R.id.ok_btn);
		type(R.id.password, password);
		tap(R.id.ok_btn);
		tap(R.id.ok_btn);
	}

	/** The texts of the visible views of the dialog on top. */
	static String dialogText() {
		return text(dialog().getWindow().getDecorView());
	}

	/** The texts of a view and its visible children, one a line. */
	static String text(View view) {
		StringBuilder text = new StringBuilder();
		texts(view, text);
		return text.toString();
	}

	private static void texts(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), text);
			}
		}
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
