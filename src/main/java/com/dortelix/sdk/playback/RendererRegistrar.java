/*
 * Runs a renderer's registration as a background task whose progress is a chain of
 * RegistrationState values. openSession opens a server session and asks the shared registration
 * method to choose billing, allow or deny. It then polls the volatile state while keeping the
 * session alive, until billing callbacks or register's verification result move it on; each
 * transition is accepted only from specific earlier states. Every setState posts the state in a
 * message, and onProgressUpdate, given such a state, starts billing, closes the session on
 * purchase failure and reports a final verdict.
 */
package com.dortelix.sdk.playback;

import android.os.SystemClock;

import com.dortelix.sdk.RendererRegistrationMethod;
import com.dortelix.sdk.ui.UIBackend;

public final class RendererRegistrar {
    /**
     * Shared by every task: a later setRegistrationMethod changes both the decide in openSession
     * and the onFinish reports of tasks that read it afterwards.
     */
    private static RendererRegistrationMethod registrationMethod = RendererRegistrationMethod.GOOGLE_PLAY;

    public enum RegistrationState {
        OPENING, ALREADY_REGISTERED, REG_IN_PROGRESS, OPENING_ERROR,

        INAPP_BILLING_SETUP, INAPP_BILLING_READY, INAPP_BILLING_IN_PROGRESS,
        INAPP_PURCHASE_IMPOSSIBLE, INAPP_PURCHASE_NO_PRODUCTS, INAPP_PURCHASE_FAILED,
        INAPP_PURCHASE_NO_SERVICE, INAPP_PURCHASE_DEVELOPER_ERROR, INAPP_PURCHASE_CANCELED,  
        INAPP_PURCHASE_VERIFYING,

        REG_CANCELED, REG_FAILED, RECEIPT_ALREADY_USED, REG_BAD_SESSION_ID, BAD_RECEIPT, 
        SUCCESS;
    }

    public static void log(final String msg) {
        RegistrationHandler.log(msg);
    }

    public static void setRegistrationMethod(final RendererRegistrationMethod registrationMethod) {
        RendererRegistrar.registrationMethod = registrationMethod;
    }

    public static abstract class RegistrationTask extends BackgroundTask {
        private String deviceId;
        private String token;
        /**
         * Volatile so that openSession's polling loop sees writes made on other threads by the
         * billing callbacks, register and onProgressUpdate.
         */
        private volatile RegistrationState state;
        protected Mod renderer;
        protected int sessionId;

        public RegistrationTask(final Mod renderer, final String deviceId, final String token) {
            this.renderer = renderer;
            this.deviceId = deviceId;
            this.token = token;
        }

        @Override
        protected final Object doInBackground(final Object... params) {
            return openSession();
        }

        @Override
        protected final void onProgressUpdate(final Object... params) {
            // params is the one-element array built by setState, so index 0 is the state just
            // posted.
            state = ((RegistrationState[]) params)[0];
            onStateChanged(state);

            // First switch handles side effects. Setup starts the renderer. Ready launches the
            // purchase if billing is supported, and otherwise ends as INAPP_PURCHASE_IMPOSSIBLE.
            switch(state) {
                case INAPP_BILLING_SETUP:
                    renderer.start();
                    break;
                case INAPP_BILLING_READY:
                    final UIBackend backend = renderer.backend;
                    if (Send.isSupported()) {
                        Logger2.a(logTag).a("setBillingInProgress");
                        // Moves to IN_PROGRESS only if no terminal state has arrived meanwhile;
                        // the purchase is started either way.
                        if (isInAppBillingActive())
                        setState(RegistrationState.INAPP_BILLING_IN_PROGRESS);
                        Send.startPurchase(backend, "renderer", deviceId);
                    }
                    else setBillingNotSupported(); 
                    break;

                case INAPP_PURCHASE_IMPOSSIBLE: 
                case INAPP_PURCHASE_NO_PRODUCTS: 
                case INAPP_PURCHASE_FAILED:
                case INAPP_PURCHASE_CANCELED:
                    // Cancels the server session on a new thread rather than in this method.
                    new SessionCloser(this).start(); 
                    break;
            }

            // Second switch maps terminal states to the verdict. OPENING, setup, ready,
            // in-progress and verifying report nothing; already registered and registration in
            // progress count as FAILED.
            switch(state){
                case INAPP_PURCHASE_IMPOSSIBLE:
                case INAPP_PURCHASE_NO_PRODUCTS:
                case INAPP_PURCHASE_DEVELOPER_ERROR: 
                    registrationMethod.onFinish(RendererRegistrationMethod.RegVerification.IMPOSSIBLE); 
                    break;
                case INAPP_PURCHASE_CANCELED:
                case REG_CANCELED: 
                    registrationMethod.onFinish(RendererRegistrationMethod.RegVerification.CANCELED);
                    break;
                case INAPP_PURCHASE_FAILED:
                case INAPP_PURCHASE_NO_SERVICE:
                case OPENING_ERROR:
                case REG_FAILED:
                case REG_BAD_SESSION_ID:
                case RECEIPT_ALREADY_USED:
                case BAD_RECEIPT:
                case ALREADY_REGISTERED:              
                case REG_IN_PROGRESS:              
                    registrationMethod.onFinish(RendererRegistrationMethod.RegVerification.FAILED);
                    break;
                case SUCCESS:
                    registrationMethod.onFinish(RendererRegistrationMethod.RegVerification.SUCCESS);
                    break;
            }
        }

        /**
         * The four billing-phase states. Each setBilling* method below acts only while one of
         * these holds, so a billing callback that arrives after a terminal state is ignored; for
         * example, after INAPP_PURCHASE_CANCELED, setBillingFailed changes nothing.
         */
        private boolean isInAppBillingActive() {
            return state == RegistrationState.INAPP_BILLING_SETUP ||
                   state == RegistrationState.INAPP_BILLING_READY ||
                   state == RegistrationState.INAPP_BILLING_IN_PROGRESS ||
                   state == RegistrationState.INAPP_PURCHASE_VERIFYING;
        }

        public final void setBillingReady() {
            Logger2.a(logTag).a("setBillingReady");
            if (isInAppBillingActive()) setState(RegistrationState.INAPP_BILLING_READY);
        }

        /**
         * Narrower than the others: verification can begin only from IN_PROGRESS, so SETUP or
         * READY is left as it is.
         */
        public final void setBillingVerifying() {
            Logger2.a(logTag).a("setBillingVerifying");
            if (state == RegistrationState.INAPP_BILLING_IN_PROGRESS)
            setState(RegistrationState.INAPP_PURCHASE_VERIFYING);
        }

        public final void setBillingFailed() {
            Logger2.a(logTag).a("setBillingFailed");
            if (isInAppBillingActive()) setState(RegistrationState.INAPP_PURCHASE_FAILED);
        }

        public final void setBillingNoNetwork() {
            Logger2.a(logTag).a("setBillingNoNetwork");
            if (isInAppBillingActive()) setState(RegistrationState.INAPP_PURCHASE_NO_SERVICE);
        }       

        public final void setBillingDeveloperError() {
            Logger2.a(logTag).a("setBillingDeveloperError");
            if (isInAppBillingActive()) setState(RegistrationState.INAPP_PURCHASE_DEVELOPER_ERROR);
        }

        public final void setBillingCanceled() {
            Logger2.a(logTag).a("setBillingCanceled");
            if (isInAppBillingActive()) setState(RegistrationState.INAPP_PURCHASE_CANCELED);
        }

        public final void setBillingNotSupported() {
            Logger2.a(logTag).a("setBillingNotSupported");
            if (isInAppBillingActive()) setState(RegistrationState.INAPP_PURCHASE_IMPOSSIBLE);
        }
        
        public final void setBillingNoProducts() {
            Logger2.a(logTag).a("setBillingNoProducts");
            if (isInAppBillingActive()) setState(RegistrationState.INAPP_PURCHASE_NO_PRODUCTS);
        }

        /**
         * Accepts a result only while a purchase is being verified or while the state is still
         * OPENING, which is the ALLOW path that never enters billing. The first accepted result
         * leaves both states, so later results are refused.
         */
        private void setVerificationResult(final RegistrationState state) {
            Logger2.a(logTag).a("setVerificationResult:" + state);
            if (this.state == RegistrationState.INAPP_PURCHASE_VERIFYING
             || this.state == RegistrationState.OPENING)
            setState(state);
        }

        /**
         * Sends the registration for this task's sessionId and turns the returned code into a
         * verification state. It returns the raw code whichever state was accepted.
         */
        public final int register(final String renderer, final String market, final String signature) {
            int retry = 0; 
            Pair<Integer, Scan.Status2> result;
            
            // up to five attempts with a growing pause in between
            while (true) { 
                result = Scan.registerDeviceAndroid(sessionId, renderer, market, signature);
                if (result.second == Scan.Status2.OK || retry >= 4) break;
                // Waits 500, 1000, 1500 and 2000 ms after attempts one to four. The fifth attempt
                // breaks out whatever its status.
                SystemClock.sleep((retry + 1) * 500);
                retry++;
            }
            
            if (result.second != Scan.Status2.OK)
                setVerificationResult(RegistrationState.REG_FAILED);    

            // Code -1 means a bad session, -2 a receipt already used, -3 a bad receipt and 0 a
            // failure; any other value, such as 7 or -4, counts as success.
            final int code = (Integer) result.first;
            switch (code) {
                case -1:
                    setVerificationResult(RegistrationState.REG_BAD_SESSION_ID);
                    break;
                case -2:
                    setVerificationResult(RegistrationState.RECEIPT_ALREADY_USED);
                    break;
                case -3:
                    setVerificationResult(RegistrationState.BAD_RECEIPT); 
                    break;
                case 0:
                    setVerificationResult(RegistrationState.REG_FAILED);
                    break;
                default:
                    setVerificationResult(RegistrationState.SUCCESS);
                    ZappoTVController2.getInstance().updateRendererRegistration(deviceId);
                    break;
            }          
            return code;
        }

        /**
         * Returns after a non-OK status, a non-session code, DENY, an interruption, or once the
         * state has left OPENING and the billing states.
         */
        private Void openSession() {
            try {
                setState(RegistrationState.OPENING);

                final Pair<Integer, Scan.Status2> result = Scan.registerDeveloper(
                    ZappoTVController2.getInstance().getSessionToken(),
                    this.deviceId,
                    this.token
                );

                if (result.second != Scan.Status2.OK) setState(RegistrationState.OPENING_ERROR);
                else {
                    final int code = (Integer) result.first; 
                    switch (code) {
                        case -1: // reģistrācija procesā
                            setState(RegistrationState.REG_IN_PROGRESS);
                            break;
                        case -2: // renderer is already registered
                            setState(RegistrationState.ALREADY_REGISTERED);
                            break;
                        case 0:  // error
                            setState(RegistrationState.OPENING_ERROR);
                            break;
                        default: //session id
                            // Stored before the decision so that the catch block and SessionCloser
                            // can cancel this session.
                            this.sessionId = code;
                            // USE_GOOGLE_PLAY enters billing and waits for the callbacks. ALLOW
                            // hands the task to RegistrationHandler and waits in OPENING for
                            // register's result. DENY fails at once without waiting.
                            switch (registrationMethod.decide()) {
                                case USE_GOOGLE_PLAY:
                                    setState(RegistrationState.INAPP_BILLING_SETUP);
                                    break;
                                case ALLOW:
                                    RegistrationHandler.handle(this);
                                    break;
                                case DENY:
                                    setState(RegistrationState.REG_FAILED);
                                    return null;
                            }

                            // keep the session alive every 30 seconds while waiting for the outcome
                            long keepAliveTime = System.currentTimeMillis() + 30000;
                            // Each pass sleeps 200 ms, except a pass that sends the keep-alive,
                            // which rechecks immediately. For example, at 30.1 s an update is sent
                            // and the next deadline becomes 60.1 s.
                            while (isInAppBillingActive() || state == RegistrationState.OPENING) {
                                final long current = System.currentTimeMillis();
                                if (current > keepAliveTime) {
                                    Scan.updateRegistration(sessionId);
                                    keepAliveTime = current + 30000;
                                    continue;
                                }
                                Thread.sleep(200);
                            } 
                            switch (state) {
                                default:
                            }
                    }
                }
            } catch(InterruptedException ex) {
                // Thrown by Thread.sleep when the running thread is interrupted. The session is
                // cancelled only if one was opened, that is, when sessionId is above zero.
                setState(RegistrationState.REG_CANCELED);
                Logger2.a(logTag).a("sessionID=" + sessionId);
                if (sessionId > 0) Scan.cancelRegistration(sessionId);
            }
            return null;
        }

        /**
         * Sets the field at once, so the polling loop and the guards see the new state without
         * waiting for the message. It then posts message code 2 with the state wrapped in the
         * array form that onProgressUpdate reads.
         */
        private void setState(final RegistrationState state) {
            this.state = state;
            final RegistrationState[] states = {state};
            messageHandler.obtainMessage(2, new TaskResult(this, states)).sendToTarget();
        }

        protected abstract void onStateChanged(final RegistrationState state);

        /** Called for events other than state changes; none is sent yet. */
        protected void onEvent(final Object event) {
        }

        /** Interrupts the task's wait, which ends it as REG_CANCELED and cancels its server session. */
        public final void stop() {
            cancel();
        }

        /**
         * The task holds nothing beyond its screen, which it keeps until its last state has been
         * shown, so there is nothing to let go of here.
         */
        public final void release() {
        }
    }
}
