package com.drataza.cinexplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.drataza.lvmediaplayer.LVMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part for the app under Robolectric, and no more: it mounts the external
 * storage, binds the app's services as Android binds them, and starts the activities the app asks
 * for.
 */
public final class HostDevice {

	private static final Map<Activity, ActivityController<?>> started = new WeakHashMap<Activity, ActivityController<?>>();
	private static final Set<Activity> shown = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	private HostDevice() {
	}

	/**
	 * Mounts the external storage, holding a copy of the given folder's files (if any). The
	 * platform's players know each video copied there by its path and its file:// URI.
	 */
	public static File mountExternalStorage(File mediaFolder) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		if (mediaFolder != null) {
			copy(mediaFolder, storage);
		}
		return storage;
	}

	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		File[] children = from.listFiles();
		for (File child : children == null ? new File[0] : children) {
			if (child.isDirectory()) {
				copy(child, new File(to, child.getName()));
			} else {
				File copy = new File(to, child.getName());
				Files.copy(child.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				try {
					knowVideo(copy.getPath(), copy);
					knowVideo("file://" + copy.getPath(), copy);
				} catch (IOException notAVideo) {
					// the players do not know it
				}
			}
		}
	}

	/**
	 * Tells the platform's players (MediaPlayer, VideoView) what a device learns when it opens the
	 * given source (a path or URI): the video of that file, whose duration its header names.
	 */
	public static void knowVideo(String source, File file) throws IOException {
		LVMediaMetadataRetriever header = new LVMediaMetadataRetriever();
		try {
			header.open(file.getPath());
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(header.getDuration(), 0));
		} finally {
			header.close();
		}
	}

	/**
	 * Shows the activity's video as a device does: each SurfaceView's surface is created, and a
	 * VideoView opens its URI, prepared when the video is known and failing otherwise.
	 */
	public static void showVideo(View view) {
		if (view instanceof VideoView) {
			ShadowVideoView video = shadowOf((VideoView) view);
			ShadowMediaPlayer.MediaInfo info = video.getVideoURIString() == null ? null
					: ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(video.getVideoURIString()));
			if (info != null) {
				video.setDuration(info.duration);
				video.getOnPreparedListener().onPrepared(new MediaPlayer());
			} else {
				video.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		} else if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				showVideo(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Creates each service the manifest declares, so that bindService reaches it. */
	@SuppressWarnings("unchecked")
	public static void bindServices(Application app) throws Exception {
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
			Intent intent = new Intent(app, type);
			Service service = Robolectric.buildService(type, intent).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
		}
	}

	/**
	 * Starts, as Android would, the activity that the given one asked for last, which leaves the
	 * screen for it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNext(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		boolean covers = shown.remove(from);
		if (covers) {
			started.get(from).pause();
		}
		T next = start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		if (covers) {
			started.get(from).stop();
		}
		return next;
	}

	/** Starts an activity; the phone turns to landscape when the activity asks for it. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		int requested = controller.get().getRequestedOrientation();
		if ((requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
				&& controller.get().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			RuntimeEnvironment.setQualifiers("+land");
			controller.configurationChange();
		}
		started.put(controller.get(), controller);
		shown.add(controller.get());
		return controller.get();
	}

	/** An activity on the screen leaves it: the user went home, or another app covers it. */
	public static void leave(Activity activity) {
		shown.remove(activity);
		started.get(activity).pause().stop();
	}

	/** The user comes back to an activity that left the screen: restarted, started, resumed. */
	public static void comeBack(Activity activity) {
		comeBack(activity, null, Activity.RESULT_CANCELED, null);
	}

	/**
	 * An activity that left the screen for another comes back with the result of its request, as
	 * Android does for an app that targets SDK 22 (before R): given the result, then restarted,
	 * started and resumed.
	 */
	public static void comeBack(Activity activity, Intent request, int resultCode, Intent result) {
		if (request != null) {
			shadowOf(activity).receiveResult(request, resultCode, result);
		}
		if (!shown.contains(activity)) {
			started.get(activity).restart();
			if (!activity.isFinishing()) {
				started.get(activity).resume();
				shown.add(activity);
			}
		}
	}

	/**
	 * An activity finished: it pauses, the activity that started it comes back with its result, and
	 * it is destroyed.
	 */
	public static void back(Activity finished, Activity caller) {
		ActivityController<?> closing = started.get(finished);
		if (shown.remove(finished)) {
			closing.pause();
		}
		comeBack(caller, finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		if (closing != null) {
			closing.stop().destroy();
		}
	}

	/** Lets the app's queued background work (AsyncTask) finish and hand its results to the main thread. */
	public static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		while (!done.await(20, TimeUnit.MILLISECONDS)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, as the device's clock goes on, until the condition holds or time is up. */
	public static boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
