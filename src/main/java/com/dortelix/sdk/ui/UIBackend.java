/*
 * Hosts one SDK UI element per activity instance, chosen by the integer extra UIElementType that
 * createIntent writes from an ElementType ordinal. onCreate picks the theme and builds the
 * element, and the later lifecycle callbacks branch on the same elementType. The controls overlay
 * registers its status listener on resume and its player callback on start, and undoes them on
 * pause or destroy and on stop. Device registration starts its task on resume and is stopped on
 * destroy. Cancel listeners and closeButtonAction go through finish, which first dismisses any
 * dialog registered with setDialog.
 */
package com.dortelix.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortelix.R;
import com.dortelix.sdk.playback.Mod;
import com.dortelix.sdk.playback.PasswordDialog;
import com.dortelix.sdk.playback.PlayerOverlay;
import com.dortelix.sdk.playback.RegistrationStatusHandler;
import com.dortelix.sdk.playback.Server;
import com.dortelix.sdk.playback.ZappoTVController2;

/**
 * Activity serving as a UI element host.
 */
public class UIBackend extends Activity {
    // SDK element type selector
    public enum ElementType {
        CONTROLS_OVERLAY(false),
        DEVICE_CHOOSER(false),
        AIRPLAY_PASSWORD(true),
        DEVICE_REG(false);

        /**
         * Only AIRPLAY_PASSWORD sets this, so onConfigurationChanged closes that element instead
         * of rebuilding it.
         */
        boolean finishOnConfigChange;

        ElementType(boolean finishOnConfigChange) {
            this.finishOnConfigChange = finishOnConfigChange;
        }

        /**
         * Linear search over values(); an ordinal matching no constant, such as 7, yields
         * AIRPLAY_PASSWORD rather than an exception.
         */
        static ElementType fromOrdinal(int ordinal) {
            for (ElementType type : values()) {
                if (ordinal == type.ordinal())
                    return type;
            }
            return ElementType.AIRPLAY_PASSWORD;
        }
    }

    /**
     * Stays null when onCreate finishes a restored instance, which is why onDestroy checks it
     * before switching.
     */
    private ElementType elementType;

    //UI delegation
    private Mod purchaseScreen = null;
    private PlayerOverlay overlayController = null;
    private Dialog dialog = null;

    @Override
    public void onCreate(Bundle icicle) {
        // a restored instance is closed instead of being rebuilt
        if (icicle != null) {
            // super.onCreate must still be called even though the instance is discarded. After
            // finish() inside onCreate, Android skips onStart and onResume and goes to onDestroy,
            // where elementType is still null.
            super.onCreate(null);
            finish();
            return;
        }

        // choose theme before UI creation
        elementType = ElementType.fromOrdinal(getIntent().getIntExtra("UIElementType", 0));
        // CONTROLS_OVERLAY and DEVICE_REG share a progress dialog style; every other type gets the
        // transparent theme.
        switch(elementType) {
            case CONTROLS_OVERLAY:
            case DEVICE_REG:
                setTheme(R.style.ztv_ProgressDialog1);
                break;
            default:
                setTheme(R.style.Theme_Transparent);
        }

        // create activity window
        super.onCreate(icicle);

        // do custom init where needed
        switch(elementType) {
            case CONTROLS_OVERLAY:
                // populate overlay tree
                overlayController = new PlayerOverlay();
                ZappoTVController2.getInstance();
                // The activity reference is assigned before initViews, and onPause and onDestroy
                // later read it to test isFinishing.
                overlayController.activity = this;
                overlayController.initViews();
                overlayController.updateControls(true);
                break;
            case DEVICE_CHOOSER:
                Server.buildDeviceChooser(this, new FinishOnCancelListener());
                break;
            case AIRPLAY_PASSWORD:
                ZappoTVController2.getInstance().notifyStatusListener();
                PasswordDialog.showPasswordDialog(this,
                        new FinishOnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                PasswordDialog.passwordDialogShown = false;
                                super.onCancel(d);
                            }
                        });
                break;
            case DEVICE_REG:
                purchaseScreen = new Mod();
                purchaseScreen.backend = this;
                Intent intent = purchaseScreen.backend.getIntent();
                // Reads the extras written by launchDeviceRegistration. Launched through
                // launchElement instead, the Intent carries only UIElementType, so both strings
                // come back null.
                purchaseScreen.udn = intent.getExtras().getString("udn");
                purchaseScreen.modelName = intent.getExtras().getString("modelName");
                purchaseScreen.backend.setContentView(R.layout.ztv_sdk_purchaseprogress);
                purchaseScreen.progressBar = (ProgressBar) purchaseScreen.backend.findViewById(R.id.ztv_progress);
                purchaseScreen.titleView = (TextView) purchaseScreen.backend.findViewById(R.id.ztv_text);
                purchaseScreen.stopButton = (Button) purchaseScreen.backend.findViewById(R.id.ztv_closebutton);
                purchaseScreen.progressBar.setMax(100);
                purchaseScreen.progressBar.setProgress(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        switch(elementType) {
            case CONTROLS_OVERLAY:
                // Registered on every resume. onPause and onDestroy clear it only when the
                // activity is finishing, so a plain pause keeps the overlay as the status
                // listener.
                ZappoTVController2.getInstance().setStatusListener(overlayController);
                break;
            case DEVICE_REG:
                // the registration task is started only once
                if (purchaseScreen.startOnResume) {
                    // Cleared before the task is built, so a resume after a pause does not start a
                    // second RegistrationStatusHandler.
                    purchaseScreen.startOnResume = false;
                    purchaseScreen.session = new RegistrationStatusHandler(purchaseScreen,
                            purchaseScreen.udn, purchaseScreen.modelName);
                    purchaseScreen.session.execute(new Void[0]);
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        switch(elementType) {
            case CONTROLS_OVERLAY:
                if (overlayController.activity.isFinishing())
                    ZappoTVController2.getInstance().setStatusListener(null);
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (elementType != null)
            switch(elementType) {
                case CONTROLS_OVERLAY:
                    if (overlayController.activity.isFinishing())
                        ZappoTVController2.getInstance().setStatusListener(null);
                    break;
                case DEVICE_REG:
                    // Calls the registration screen's stop whenever the activity is destroyed,
                    // whether by finish or otherwise.
                    purchaseScreen.stop();
                    break;
            }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        switch(elementType) {
            case CONTROLS_OVERLAY:
                ZappoTVController2.getInstance();
                // A fresh PlayerCallback is created on every start and removed in onStop, so
                // listener additions and removals come in matching pairs.
                overlayController.callback = overlayController.new PlayerCallback();
                ZappoTVController2.getInstance().addListener(overlayController.callback);
                String deviceName = ZappoTVController2.getInstance().getSelectedDeviceName();
                // Without a selected device the overlay shows the literal text NO DEVICE.
                overlayController.nowPlayingText.setText(deviceName == null ? "NO DEVICE" : deviceName);
                overlayController.refresh(true);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        switch(elementType) {
            case CONTROLS_OVERLAY:
                ZappoTVController2.getInstance().removeListener(overlayController.callback);
                // Along with removing this overlay's callback, also halts the shared controller's
                // dispatcher updates.
                ZappoTVController2.getInstance().dispatcher.stopUpdates();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // AIRPLAY_PASSWORD closes on any configuration change. The overlay instead rebuilds its
        // views and refreshes with false, while the chooser and registration screens are left as
        // they are.
        if(elementType.finishOnConfigChange)
            finish();
        else
            switch(elementType) {
                case CONTROLS_OVERLAY:
                    overlayController.initViews();
                    overlayController.refresh(false);
                    break;
            }
    }

    @Override
    public void finish() {
        // Dismissing the registered dialog first keeps it from outliving the activity window it is
        // attached to.
        if(dialog != null)
            dialog.dismiss();

        super.finish();
    }

    public void closeButtonAction(View v) {
        finish();
    }

    private static Intent createIntent(Context context, ElementType element) {
        Intent i = new Intent(context, UIBackend.class);
        // NEW_TASK is required because the context may be an Application or Service rather than an
        // Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("UIElementType", element.ordinal());
        return i;
    }

    public static void launchElement(Context context, ElementType element) {
        context.startActivity(createIntent(context, element));
    }

    public static void launchDeviceRegistration(Context context,
                                                String udn,
                                                String deviceName) {
        // deviceName is stored under the key modelName, which onCreate reads into the registration
        // screen's modelName field.
        Intent i = createIntent(context, ElementType.DEVICE_REG);
        i.putExtra("udn", udn);
        i.putExtra("modelName", deviceName);
        context.startActivity(i);
    }

    public final void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Finishes the Activity when the dialog it is attached to is cancelled.
     */
    class FinishOnCancelListener implements DialogInterface.OnCancelListener {
        /**
         * Captures the enclosing activity at construction, so onCancel finishes that instance
         * whichever dialog invokes it.
         */
        private UIBackend activity;

        FinishOnCancelListener() {
            activity = UIBackend.this;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            activity.finish();
        }
    }
}
