/*
 * Shows a one-line text prompt on the UI thread, passes the entered text to
 * ZappoTVController2.sendPassword, then shows a short "Please try again now" notice. A static flag
 * lets the prompt appear only once: it is set before anything is built, and nothing in this class
 * clears it. The caller's cancel listener is attached to both the prompt and the notice, so
 * cancelling either one reaches it. Errors while building the prompt are logged rather than
 * thrown.
 */
package com.dortelix.sdk.playback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.dortelix.R;
import com.dortelix.sdk.ui.UIBackend;

/**
 * Prompt the user for the Apple device password.
 */
public class PasswordDialog {
    /**
     * Read and set without locking, on whatever thread calls showPasswordDialog.
     */
    public static boolean passwordDialogShown = false;
    public static void showPasswordDialog(final UIBackend backend, final DialogInterface.OnCancelListener listener) {
        if (!passwordDialogShown) {
            passwordDialogShown = true;

            try {
                // If the calling thread is interrupted during this pause, the method returns with
                // the flag already set and no dialog shown.
                Thread.sleep(5);
                backend.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            // The backend doubles as the Context for the builder and the text
                            // field.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(backend);
                            builder.setTitle(
                                    HttpClient2.getString(R.string.ztv_TypeApplePass));

                            final EditText text = new EditText(backend);
                            text.setLines(1);
                            builder.setView(text);
                            builder.setPositiveButton(HttpClient2.getString(R.string.ztv_ok),
                                    new ClickThrottle.ThrottledDialogClickListener() {
                                        @Override
                                        public final void onThrottledDialogClick(
                                                DialogInterface dialog) {
                                            // The text is sent from inside the click handler, on
                                            // the UI thread, before the prompt is dismissed.
                                            ZappoTVController2.getInstance().sendPassword(text.getText().toString());
                                            dialog.dismiss();
                                            AlertDialog.Builder warningBuilder = new AlertDialog.Builder(backend);
                                            // The notice's OK button cancels it, so pressing OK
                                            // also reaches the caller's listener.
                                            warningBuilder.setOnCancelListener(listener);
                                            warningBuilder.setNegativeButton("OK", new ClickThrottle.ThrottledDialogClickListener() {
                                            @Override
                                            public final void onThrottledDialogClick(
                                                    DialogInterface dialog) {
                                                    dialog.cancel();
                                                }
                                            });

                                            warningBuilder.setMessage("Please try again now");

                                            warningBuilder.create().show();
                                        }
                                    });
                            builder.setNegativeButton(HttpClient2.getString(R.string.ztv_cancel),
                                    new ClickThrottle.ThrottledDialogClickListener() {
                                        @Override
                                        public final void onThrottledDialogClick(
                                                DialogInterface dialog) {
                                            dialog.cancel();
                                        }
                                    });
                            // The Cancel button calls dialog.cancel, so it reaches this listener
                            // as well.
                            builder.setOnCancelListener(listener);
                            // Creation and display are posted as a second UI task; the dialog is
                            // handed to backend.setDialog before it is shown.
                            backend.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    AlertDialog dialog = builder.create();
                                    backend.setDialog(dialog);
                                    dialog.show();
                                }
                            });
                        } catch (Exception ex) {
                            Logger2.getLogger(PasswordDialog.class).warn("Error: " + ex.getMessage(),
                                    ex);
                        }
                    }
                });
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
}
