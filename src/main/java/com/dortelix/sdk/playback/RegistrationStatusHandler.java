/*
 * Turns each registration state it is given into a progress value and message on the renderer.
 * Every state maps to one renderer.update(progress, message, flag) call. The flag is false only
 * for the five states that describe work still under way (opening, billing setup, billing ready,
 * purchase offered, verifying) and true for all others, including errors, cancellation, already
 * registered and success. Progress rises from 10 at opening through 20 for the session checks, 30
 * to 60 for billing and purchase, and 80 for verifying, to 90 for errors found after verification
 * and 100 for success. Success also shows a toast.
 */
package com.dortelix.sdk.playback;

import android.content.Context;
import android.widget.Toast;

public final class RegistrationStatusHandler extends RendererRegistrar.RegistrationTask {

    /**
     * Hands everything to RegistrationTask, which supplies the renderer field used below.
     */
    public RegistrationStatusHandler(Mod renderer, String sessionId, String firmware) {
        super(renderer, sessionId, firmware);
    }

    @Override
    protected final void onStateChanged(final RendererRegistrar.RegistrationState state) {
        // The application context is used only by the success toast.
        Context ctx = renderer.backend.getApplicationContext();
        switch (state) {
            case OPENING: {
                renderer.update(10, "Starting device registration, please wait", false);
                break;
            }

            // Both session-check outcomes and the opening error share progress 20 and end with the
            // flag set.
            case ALREADY_REGISTERED: {
                renderer.update(20, "The device is already registered", true);
                break;
            }
            case REG_IN_PROGRESS: {
                renderer.update(20, "Registration session for that device is in progress. Wait until it finish.", true);
                break;
            }
            case OPENING_ERROR: {
                renderer.update(20, "There was a problem in checking your registration. Please try again later.", true);
                break;
            }

            case INAPP_BILLING_SETUP: {
                renderer.update(30, "Preparing for purchase", false);
                break;
            }
            case INAPP_BILLING_READY: {
                // The billing-ready state sends an empty message at the same progress as the
                // purchase offer.
                renderer.update(50, "", false);
                break;
            }
            case INAPP_BILLING_IN_PROGRESS: {
                renderer.update(50, "Offering purchase", false);
                break;
            }
            // Billing errors carry 50 or 60 depending on the state, while a failed registration
            // stays at 50.
            case INAPP_PURCHASE_DEVELOPER_ERROR: {
                renderer.update(50, "There was a problem in registering your device. Possible causes include wrong permissions, incorrect application signature, or incorrect application data on Google Play.", true);
                break;
            }
            case INAPP_PURCHASE_NO_SERVICE: {
                renderer.update(50, "There was a problem in registering your device. Please check your network connection.", true);
                break;
            }
            case INAPP_PURCHASE_FAILED: {
                renderer.update(60, "There was an error during purchase. Please try again later.", true);
                break;
            }

            case INAPP_PURCHASE_NO_PRODUCTS: {
                renderer.update(60, "ZappoTVDeviceRegistration product not defined in the publisher's Google Play account.", true);
                break;
            }
            case INAPP_PURCHASE_IMPOSSIBLE: {
                renderer.update(60, "Your Google Play / Market / MyApps application is either missing or not configured", true);
                break;
            }
            case REG_FAILED: {
                renderer.update(50, "There was a problem in registering your device. Please try again later.", true);
                break;
            }
            case INAPP_PURCHASE_VERIFYING: {
                renderer.update(80, "Verifying registration data...", false);
                break;
            }
            // Both cancel states fall through to one shared message.
            case INAPP_PURCHASE_CANCELED:
            case REG_CANCELED: {
                renderer.update(50, "Canceled", true);
                break;
            }
            // Session and receipt problems are reported at 90, after the verifying step at 80.
            case REG_BAD_SESSION_ID: {
                renderer.update(90, "There was an error", true);
                break;
            }
            case BAD_RECEIPT: {
                renderer.update(90, "There was a problem with purchase receipt.", true);
                break;
            }
            case RECEIPT_ALREADY_USED: {
                renderer.update(90, "It seems that receipt was already used for purchase device registration.", true);
                break;
            }

            case SUCCESS: {
                renderer.update(100, "You have successfully registered this player device.", true);
                // Besides the renderer update, the same text is shown as a short toast.
                Toast.makeText(ctx, "You have successfully registered this player device.", Toast.LENGTH_SHORT).show();
                break;
            }

            default: {
                // Any state not listed above is reported at 100 with the flag set.
                renderer.update(100, "WTF!?", true);
                break;
            }
        }
    }

    /**
     * Events are ignored, so only state changes produce output.
     */
    @Override
    protected final void onEvent(Object event) {
    }
}
