/*
 * Walks the user through testing playback on a networked TV as a chain of dialogs: a discovery
 * prompt leads to a device list, and choosing a device shows a waiting spinner while the shared
 * controller's dispatcher selects that renderer. A RetryDialogWatcher then opens a did-it-play
 * question that branches to registration or to a failure dialog offering a retest or a log upload.
 * Every dialog is passed to backend.setDialog before it is shown and shares the caller's
 * cancelListener. Buttons that end the flow call cancel(), which fires that listener, while
 * buttons that advance call dismiss(), which does not.
 */
package com.dortelix.sdk.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortelix.R;
import com.dortelix.sdk.playback.ClickThrottle.ThrottledDialogClickListener;
import com.dortelix.sdk.playback.ClickThrottle.ThrottledItemClickListener;
import com.dortelix.sdk.ui.UIBackend;

import java.util.List;

public class DeviceTestDialogs {
	private static final Class<?> logTag = DeviceTestDialogs.class;

	public static void showDiscoveryDialog(final UIBackend backend, final OnCancelListener cancelListener, final List<Map> devices) {
		// Fallback shown in the message when the package lookup throws; the exception is only
		// logged.
		CharSequence newName = "<unset>";
		try {
			PackageManager packageManager = backend.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getPackageInfo(backend.getPackageName(), 0).applicationInfo;
			newName = packageManager.getApplicationLabel(applicationInfo);
		} catch (Exception e) {
			Logger2.getLogger(logTag).log("", e);
		}
		final Builder dialog = new Builder(backend);
		dialog.setOnCancelListener(cancelListener);
		dialog.setNegativeButton("Cancel", new ThrottledDialogClickListener() {
			@Override
			public final void onThrottledDialogClick(DialogInterface dialoginterface) {
				dialoginterface.cancel();
			}
		});
		dialog.setPositiveButton("Test", new ThrottledDialogClickListener() {
			@Override
			public final void onThrottledDialogClick(DialogInterface dialogInterface) {
				DeviceTestDialogs.showDeviceChooser(backend, cancelListener, devices);
				dialogInterface.dismiss();
			}
		});
		dialog.setTitle("Your life just got better!");
		dialog.setMessage(
				"We found one or more Internet connected TV(s) on your home network. You can play videos from " + newName
						+ " on your Internet connected TV.");
		AlertDialog dialogBox = dialog.create();
		backend.setDialog(dialogBox);
		dialogBox.show();
	}

	public static void showDeviceChooser(UIBackend backend, OnCancelListener cancelListener,
			final List<Map> devices) {
		Builder builder = new AlertDialog.Builder(backend);
		builder.setOnCancelListener(cancelListener);
		builder.setNegativeButton("Cancel", new ThrottledDialogClickListener() {
			@Override
			public final void onThrottledDialogClick(DialogInterface dialogInterface) {
				dialogInterface.cancel();
			}
		});
		builder.setTitle("Choose Device to Test:");
		LayoutInflater inflater = LayoutInflater.from(backend);
		// With a null parent, the layout_ attributes on the layout's root view are ignored.
		View view = inflater.inflate(com.dortelix.R.layout.ztv_devicetest, null, false);
		ListView listView = (ListView) view.findViewById(com.dortelix.R.id.ztv_mainList);
		listView.setAdapter(new DeviceListAdapter(backend, devices));
		builder.setView(view);
		android.app.AlertDialog alertDialog = builder.create();
		// Attached after create() because the listener needs the built dialog to dismiss it when a
		// row is tapped.
		listView.setOnItemClickListener(new DeviceClickListener(backend, cancelListener, alertDialog, devices));
		backend.setDialog(alertDialog);
		alertDialog.show();
	}

	public static void showPlaybackCheck(final UIBackend backend, final OnCancelListener cancelListener, final Map device) {
		Builder builder = new AlertDialog.Builder(backend);
		builder.setOnCancelListener(cancelListener);
		builder.setNegativeButton("Cancel", new ThrottledDialogClickListener() {
			@Override
			public final void onThrottledDialogClick(DialogInterface dialogInterface) {
				dialogInterface.cancel();
			}
		});
		builder.setPositiveButton("YES", new ThrottledDialogClickListener() {
			@Override
			public final void onThrottledDialogClick(DialogInterface dialog) {
				dialog.dismiss();
				DeviceTestDialogs.showRegistrationDialog(backend, cancelListener, device);
			}
		});
		builder.setNeutralButton("NO", new ThrottledDialogClickListener() {
			@Override
			public final void onThrottledDialogClick(DialogInterface dialog) {
				dialog.dismiss();
				// NO dismisses this question without firing cancelListener and opens the failure
				// dialog for the same device.
				DeviceTestDialogs.showTestFailedDialog(backend, cancelListener, device);
			}
		});
		builder.setMessage("Did this video play correctly on your " + device.displayName + "?");
		AlertDialog dialog = builder.create();
		backend.setDialog(dialog);
		dialog.show();
	}

	public static void showRegistrationDialog(final UIBackend backend, final OnCancelListener cancelListener,
			final Map device) {
		// Read once so the button label, the presence of Register and the message all agree; for
		// example a playing device gets only a Done button and the configured message.
		boolean isPlaying = device.isPlaying();
		Builder builder = new AlertDialog.Builder(backend);
		builder.setOnCancelListener(cancelListener);
		String cancel = "Cancel";
		if (isPlaying) {
			cancel = "Done";
		}
		builder.setNegativeButton(cancel, new ThrottledDialogClickListener() {
			@Override
			public final void onThrottledDialogClick(DialogInterface dialogInterface) {
				dialogInterface.cancel();
			}
		});
		if (!isPlaying) {
			builder.setPositiveButton("Register", new ThrottledDialogClickListener() {
				@Override
				public final void onThrottledDialogClick(DialogInterface dialogInterface) {
					// Cancelling here fires cancelListener before registration is launched with
					// the device's path and name.
					dialogInterface.cancel();
					UIBackend.launchDeviceRegistration(backend.getApplication(), device.path, device.name);
				}
			});
		}
		StringBuilder messageBuilder = new StringBuilder();
		String str;
		if (isPlaying) {
			str = "Your " + device.displayName + " is properly configured. Enjoy!";
		} else {
			messageBuilder.append("To be able to use the ").append(device.displayName)
					.append(" from now on to play videos from ")
					.append(HttpClient2.getString(backend.getApplicationInfo().labelRes))
					.append(", you need to register the ").append(device.displayName)
					.append(" once. Click here to register your ").append(device.displayName).append(".");
			str = messageBuilder.toString();
		}
		builder.setMessage(str);
		AlertDialog dialog = builder.create();
		backend.setDialog(dialog);
		dialog.show();
	}

	public static void showTestFailedDialog(final UIBackend backend, final OnCancelListener cancelListener,
			final Map device) {
		Builder builder = new AlertDialog.Builder(backend);
		builder.setOnCancelListener(cancelListener);
		builder.setNegativeButton("Cancel", new ThrottledDialogClickListener() {
			@Override
			public final void onThrottledDialogClick(DialogInterface dialogInterface) {
				dialogInterface.cancel();
			}
		});
		builder.setNeutralButton("Test again", new ThrottledDialogClickListener() {
			@Override
			public final void onThrottledDialogClick(DialogInterface dialogInterface) {
				dialogInterface.dismiss();
				// Repeats the sequence from DeviceClickListener for the same device: a new watcher
				// and spinner, then a fresh selectRenderer.
				final RetryDialogWatcher watcher = new RetryDialogWatcher(backend, cancelListener, device);
				ProgressDialog progressDialog = new ProgressDialog(backend);
				progressDialog.setOnCancelListener(cancelListener);
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new ThrottledDialogClickListener() {
					@Override
					public final void onThrottledDialogClick(DialogInterface cancelledDialog) {
						cancelledDialog.cancel();
					}
				});
				progressDialog.setMessage("Waiting for device...");
				progressDialog.setIndeterminate(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Runs on every dismissal, including cancel() and the dismiss() in retryTest, so
				// the watcher is unregistered and dispatcher.stop() is called whenever the spinner
				// closes.
				progressDialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public final void onDismiss(DialogInterface dismissedDialog) {
						ZappoTVController2.getInstance().removeListener(watcher);
						ZappoTVController2.getInstance().dispatcher.stop();
					}
				});
				// Registered and given its dialog before selectRenderer, so updates that follow
				// the request reach a watcher that can close the spinner.
				ZappoTVController2.getInstance().addListener(watcher);
				watcher.dialog = progressDialog;
				backend.setDialog(progressDialog);
				progressDialog.show();
				// Starts the attempt last, once the spinner is visible and the watcher is
				// listening.
				ZappoTVController2.getInstance().dispatcher
						.selectRenderer(device.path);
			}
		});
		builder.setPositiveButton("Send log", new ThrottledDialogClickListener() {
			@Override
			public final void onThrottledDialogClick(DialogInterface dialogInterface) {
				dialogInterface.cancel();
				// The dialog is cancelled first, so cancelListener fires and the flow ends as the
				// log is handed to LogManager.
				LogManager.sendLog("SDK: Failed to play test file on: " + device.displayName, backend,
						LogManager.LogSendMode.ML);
			}
		});
		builder.setMessage("Based on our information, your " + device.displayName
				+ " should be able to play the test video. Please send us the diagnostics information so that we can check what might have caused the error.");
		AlertDialog alertDialog = builder.create();
		backend.setDialog(alertDialog);
		alertDialog.show();
	}

	/**
	 * Handles a tap in the device list: closes the chooser, then runs the same spinner-and-watcher
	 * sequence as Test again for the tapped device.
	 */
	static final class DeviceClickListener extends ThrottledItemClickListener {
		private List<Map> devices;
		private UIBackend backend;
		private final OnCancelListener cancelListener;
		private Dialog dialog;

		public DeviceClickListener(UIBackend backend, final OnCancelListener cancelListener, Dialog dialog,
				List<Map> devices) {
			this.devices = devices;
			this.cancelListener = cancelListener;
			this.backend = backend;
			this.dialog = dialog;
		}

		@Override
		public final void onThrottledItemClick(final int position) {
			this.dialog.dismiss();
			// position indexes the same list the adapter shows, so row n maps to devices.get(n).
			final Map device = this.devices.get(position);
			final RetryDialogWatcher watcher = new RetryDialogWatcher(backend, cancelListener, device);
			ProgressDialog progressDialog = new ProgressDialog(backend);
			progressDialog.setOnCancelListener(cancelListener);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new ThrottledDialogClickListener() {
				@Override
				public final void onThrottledDialogClick(DialogInterface dialogInterface) {
					dialogInterface.cancel();
				}
			});
			progressDialog.setMessage("Waiting for device...");
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public final void onDismiss(DialogInterface dialogInterface) {
					ZappoTVController2.getInstance().removeListener(watcher);
					ZappoTVController2.getInstance().dispatcher.stop();
				}
			});
			ZappoTVController2.getInstance().addListener(watcher);
			watcher.dialog = progressDialog;
			backend.setDialog(progressDialog);
			progressDialog.show();
			ZappoTVController2.getInstance().dispatcher
					.selectRenderer(device.path);
		}
	}

	/**
	 * Adapter over the same devices list; each row shows the display name with a play icon when
	 * isPlaying() is true and a lock icon otherwise.
	 */
	static final class DeviceListAdapter extends BaseAdapter {
		private List<Map> devices;
		private Activity activity;

		public DeviceListAdapter(Activity activity, List<Map> devices) {
			this.activity = activity;
			this.devices = devices;
		}

		@Override
		public final int getCount() {
			return this.devices.size();
		}

		private Map getDevice(int pos) {
			return this.devices.get(pos);
		}

		@Override
		public final long getItemId(int position) {
			// Row ids are just positions, so an id follows the row slot rather than the device if
			// the list changes.
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row when the ListView supplies one and inflates a new one only
			// otherwise; both paths then overwrite the name and icon.
			if (view == null) {
				view = View.inflate(this.activity, R.layout.ztv_devicechooser_listrow, null);
			}
			Map device = getDevice(position);
			((TextView) view.findViewById(R.id.ztv_name)).setText(device.displayName);
			((ImageView) view.findViewById(R.id.ztv_image))
					.setImageResource(device.isPlaying()
							? android.R.drawable.ic_media_play
							: android.R.drawable.ic_secure);
			return view;
		}

		@Override
		public final Object getItem(int position) {
			return getDevice(position);
		}
	}

	/**
	 * Controller listener that waits for the dispatcher to reach PLAYING or report ERROR_OCCURED;
	 * either outcome closes the spinner and asks the user whether the video played, so an error
	 * also leads to the question, whose NO answer reaches the failure dialog.
	 */
	static final class RetryDialogWatcher extends ZappoTVController2.Listener {
		private Map device;
		private UIBackend backend;
		private OnCancelListener cancelListener;
		/**
		 * Package-visible and assigned by the code that creates the spinner after construction;
		 * the callbacks below dereference it.
		 */
		Dialog dialog;

		public RetryDialogWatcher(UIBackend backend, final OnCancelListener cancelListener, Map device) {
			this.backend = backend;
			this.cancelListener = cancelListener;
			this.device = device;
			this.dialog = null;
		}

		@Override
		public final void onTransportStateUpdate() {
			Player player = ZappoTVController2.getInstance().dispatcher;
			// Only the PLAYING state counts; other transport states are ignored and the spinner
			// stays up.
			if (PlaybackState.PLAYING == player.getTransportState()) {
				retryTest();
			}
		}

		@Override
		public final void onTransportStatusUpdate() {
			TransportStatus status = ZappoTVController2.getInstance().dispatcher.getStatus();
			// Only ERROR_OCCURED triggers; other statuses leave the spinner showing.
			if (TransportStatus.ERROR_OCCURED == status) {
				retryTest();
			}
		}

		@Override
		public final void onAirplayInputRequested() {
			// cancel() rather than dismiss() so cancelListener ends the flow; the spinner's
			// dismiss listener then unregisters this watcher.
			dialog.cancel();
		}

		private void retryTest() {
			// Removes itself before dismissing so no further update triggers a second playback
			// question; the dismiss listener then removes it again and calls dispatcher.stop().
			ZappoTVController2.getInstance().removeListener(this);
			dialog.dismiss();
			DeviceTestDialogs.showPlaybackCheck(backend, cancelListener, device);
		}
	}
}
