/*
 * Uploads the app's log files, together with a caller-supplied text, to a remote log server on a
 * background thread, and sets up file logging. initLogging sets the two log paths that the upload
 * reads and later empties. sendLog starts a LogSender thread. That thread builds a
 * deflate-compressed request body from package and device details, the tail of each log file and
 * the text. On success it truncates both files, and unless the mode is silent it reports the
 * outcome in a dialog. setupFileLogger attaches a file appender in the directory held by
 * HttpClient2.logDirectory.
 */
package com.dortelix.sdk.playback;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.dortelix.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.zip.DeflaterOutputStream;

/**
 * Log Manager.
 * 
 */
public class LogManager {

	/**
	 * Path of the client log file; null until initLogging runs, and truncated after each
	 * successful upload.
	 */
	public static String logPath;
	public static String servicesLogPath;
	private static final Class<?> logClass = LogManager.class;

	static {
		new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
	}

	public enum LogSendMode {ML, ML_SILENT}

	/**
	 * Call this before sendLog so that appendMicroLog and the truncation step have real paths;
	 * both paths sit in the app's private files directory.
	 */
	public static void initLogging(Context context)
	{
		logPath = context.getFilesDir().getAbsolutePath() + "/ZappoTV.log";
		servicesLogPath = context.getFilesDir().getAbsolutePath() + "/ZappoTVServ.log";
		HttpClient2.setLogDirectory(context.getFilesDir().getAbsolutePath() + "/");
	}

	/**
	 * Returns at once; the upload, logging and any result dialog all happen on the new thread.
	 */
	public static void sendLog (String logText, Activity activity, LogSendMode logSendMode) {
		LogSender logSender = new LogSender (logText, activity, logSendMode);
		logSender.start();
	}

	/**
	 * Thread that performs one upload; the activity supplies system services, package info and the
	 * context for the result dialog.
	 */
	static final class LogSender extends Thread {

		private String logText;
		private Activity activity;
		private LogSendMode mode;

		public LogSender (String logText, Activity activity, LogSendMode mode) {
			this.logText = logText;
			this.activity = activity;
			this.mode = mode;
			this.setName("LogSenderThread | Thread");
		}

		/**
		 * The dialog is posted to the UI thread because run executes on a background thread; if
		 * building or showing it throws, the same title and message strings appear as a long toast
		 * instead.
		 */
		private static void showResultDialog(final Activity activity, final boolean success) {
			activity.runOnUiThread(new Runnable() {
				public void run() {

					try {
						AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

						dialog.setTitle(success ? R.string.ztv_AppLogSent : R.string.ztv_SendLogFail);
						dialog.setMessage(success ? R.string.ztv_ThankYouCoop : R.string.ztv_TryAgainLater);
						dialog.setNeutralButton(R.string.ztv_ok,(new ClickThrottle.ThrottledDialogClickListener() {
							@Override
							public void onThrottledDialogClick(DialogInterface dialog) {
								dialog.cancel();
							}
						}));
						AlertDialog alert = dialog.create();
						alert.show();
					} catch (Throwable e) {
						Resources res = activity.getResources();
						Toast.makeText(activity, res.getString(success ? R.string.ztv_AppLogSent : R.string.ztv_SendLogFail) + "\n\n" +
								res.getString(success ? R.string.ztv_ThankYouCoop : R.string.ztv_TryAgainLater), Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		@Override
		public final void run() {

			Logger2.getLogger(logClass).debug("Log sending started");


			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			final PackageManager packageManager = activity.getPackageManager();
			String id;
			// The device id is read only when READ_PHONE_STATE is granted; otherwise the literal
			// "sdk" identifies the sender.
			if (packageManager.checkPermission(Manifest.permission.READ_PHONE_STATE, activity.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				id = tm.getDeviceId();
			}  else {
				id = "sdk";
			}

			URL url;
			String tag = "[FEEDBACK]";
			// Both enum values pass the mode test, so only the text decides the tag: null or "ok"
			// (under 4 chars) gives [EMPTY], while "hello" keeps [FEEDBACK].
			if ((mode == LogSendMode.ML_SILENT || mode == LogSendMode.ML)  &&  (logText == null || logText.length() < 4)) {
				tag = "[EMPTY]";
			}

			// The query carries the text length as pos (0 for null) and the package name followed
			// by an encoded space and the tag as email.
			try {
				// The system property "zappotv.logserver" points the SDK at another log server.
				url = new URL(System.getProperty("zappotv.logserver", "http://203.0.113.10/") + "log2.php?id="+id+"&pos=" + (logText == null ? 0 : logText.length()) + "&email=" + activity.getPackageName() + "%20" + tag);

				final URLConnection connection = url.openConnection();
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-encoding", "deflate");
				connection.setRequestProperty("Content-type", "application/octet-stream");
				// The body is deflate-compressed to match the Content-encoding header; package and
				// device lines come before the log sections.
				DeflaterOutputStream dos = new DeflaterOutputStream(connection.getOutputStream());
				try {
				dos.write("Android log\n\n".getBytes());

				dos.write("SDK release 9\n".getBytes());
				PackageInfo pi = packageManager.getPackageInfo(activity.getPackageName(), 0);
				dos.write((pi.packageName + "; v." + pi.versionName + "\n").getBytes());
				dos.write(("Device: " + Build.MANUFACTURER +  " / " + Build.MODEL + " / " + Build.BRAND + "\n").getBytes());
				dos.write((Build.DISPLAY + " / " + Build.VERSION.RELEASE + "; SDK Level " + Build.VERSION.SDK_INT + "\n").getBytes());

				if (mode == LogSendMode.ML || mode == LogSendMode.ML_SILENT) {
					appendMicroLog(dos, logPath);
					appendMicroLog(dos, servicesLogPath);
				}

				dos.write(("\n" + logText).getBytes());
				dos.flush();
				} finally {
					// Closing finishes the deflate stream, so the whole body is written before the
					// response is requested below.
					dos.close();
				}
				// Only the first response line is read and its content is ignored; an HTTP error
				// status makes getInputStream throw, which lands in the outer catch.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				reader.readLine();
				reader.close();
				Logger2.getLogger(logClass).debug("Log sent");


				// Clear actual log
				try {
					// Opening without append truncates each file; this runs only after a
					// successful upload, so a failed send keeps the logs, and a failure here still
					// counts as success.
					final FileOutputStream micrologFos = new FileOutputStream(logPath);
					micrologFos.write("".getBytes());
					micrologFos.close();
					FileOutputStream servicesMicrologFos = new FileOutputStream(servicesLogPath);
					servicesMicrologFos.write("".getBytes());
					servicesMicrologFos.close();
				} catch (Exception e) {
					Logger2.getLogger(logClass).warn("Could not clear log file.");
				}

				if (mode != LogSendMode.ML_SILENT) {
					showResultDialog(activity, true);
				}

			} catch (Exception e)
			{
				Logger2.getLogger(logClass).error("log sending failed: " + HttpClient2.getStackTrace(e));

				if (mode != LogSendMode.ML_SILENT) {
					showResultDialog(activity, false);
				}
			}
		}


		/**
		 * Errors are only logged, so a missing or unreadable file drops its section without
		 * aborting the upload.
		 */
		private static final void appendMicroLog(DeflaterOutputStream dos, String path) {
			try {
				final File micrologFile = new File(path);
				long micrologLength = micrologFile.length();
				Logger2.getLogger(logClass).debug("MicroLog lenght: " + micrologFile.length() + " bytes");
				final FileInputStream micrologFis = new FileInputStream(micrologFile);
				try {
				final BufferedInputStream micrologBis = new BufferedInputStream(micrologFis);
				final BufferedReader micrologReader = new BufferedReader(new InputStreamReader(micrologBis));
				//if microlog too long truncate it to last 250000 bytes
				if (micrologLength > 250000)
				{
					// Skips the excess so that roughly the last 250000 units are sent, e.g. a
					// 300000-byte file skips 50000; the first line read may be partial.
					micrologReader.skip(micrologLength - 250000);
					Logger2.getLogger(logClass).debug("Log too long. Sending last 250000 bytes.");
				}
				else
				{
					Logger2.getLogger(logClass).debug("Sending full log.");
				}

				// The section header is chosen by comparing the path with servicesLogPath.
				if (path.equals(servicesLogPath))
					dos.write(("\n===== MicroLog SERVICES =====\n").getBytes());
				else
					dos.write(("\n===== MicroLog =====\n").getBytes());
				String str;
				int linesNum = 0;
				while ((str = micrologReader.readLine()) != null) {
					dos.write((str + "\n").getBytes());
					dos.flush();
					linesNum++;
				}
				Logger2.getLogger(logClass).debug("MicroLog lines: " + linesNum);
				micrologBis.close();
				} finally {
					micrologFis.close();
				}
			} catch (Exception e) {
				Logger2.getLogger(logClass).warn("Appending microlog failed.");
			}
		}
	}


	public static void logThrowable(Logger2 logger, Throwable t) {
		LogLevel level = LogLevel.WARN;
		logger.log(level == null ? LogLevel.WARN : level, HttpClient2.getStackTrace(t));
	}

	/**
	 * isClient picks which of the two file names the appender writes; append keeps earlier
	 * content, and the root level INFO filters out debug output.
	 */
	public static void setupFileLogger(boolean isClient) {
		LogLayout layout = new LogLayout();
		layout.setPattern("%d{ISO8601} %P %c - %m %T");
		LogConfig.INSTANCE.getRootLogger().setLevel(LogLevel.INFO);

		LogFileAppender appender = new LogFileAppender(HttpClient2.logDirectory);
		appender.filePath = (isClient) ? "ZappoTV.log" : "ZappoTVServ.log";
		appender.append = true;
		appender.setLayout(layout);

		Logger2.addAppender(appender);
	}
}
