/*
 * Button that logs the user into or out of Facebook for the activity that hosts it. init stores
 * the activity, the Facebook object and the permissions, sizes and styles the button by screen
 * size and device model, labels it from the session state, and registers a listener with
 * SessionEvents. A click from an online PlayerActivityBase starts either an async logout or the
 * authorize dialog, and their listeners report through SessionEvents, whose callbacks relabel the
 * button and save or clear the stored session. init must run before any click, since only init
 * sets the click listener and the fields the click uses.
 */
package com.drataza.cinexplayer.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.drataza.cinexplayer.activities.PlayerActivityBase;
import com.drataza.cinexplayer.core.R;

public class LoginButton extends Button {

	private static final String TAG = "LoginButton"; 
	private Facebook mFb;
	/**
	 * Created in init on the calling thread; logout results are posted through it so SessionEvents
	 * fires on that thread.
	 */
	private Handler mHandler;
	private Activity mActivity;
	private String[] mPermissions;
	/**
	 * One instance serves both auth and logout events, and each call to init passes it to
	 * SessionEvents again.
	 */
	private SessionListener mSessionListener = new SessionListener();

	public LoginButton(Context context) {
		super(context);
	}
	
	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Initialize the login button without extra permissions.
	 * 
	 * @param activity
	 * @param fb
	 */
	public void init(Activity activity, Facebook fb) {
		// Passes an empty array rather than null on to authorize.
		init(activity, fb, new String[] {});
	}

	/**
	 * Initialize the login button. Requires the Activity that owns this 
	 * Button, the Facebook object used for making calls, and the permissions
	 * array.
	 * 
	 * @param activity
	 * @param fb
	 * @param permissions
	 */
	public void init(Activity activity, Facebook fb, String[] permissions) {
		mActivity = activity;
		mFb = fb;
		mPermissions = permissions;
		mHandler = new Handler();
		
        Configuration config = getResources().getConfiguration();
        // Masks out the size bucket from screenLayout; because the size constants increase from
        // small to xlarge, a value below XLARGE means a smaller or undefined size.
        int screenSize = config.screenLayout &
                                 Configuration.SCREENLAYOUT_SIZE_MASK;
        // Density converts dp to pixels, and adding 0.5 before the int cast rounds; for example,
        // at density 1.5, 90 dp gives 135.5, which becomes 135.
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Only a non-xlarge screen on a device whose model string equals "Kindle Fire" gets 110 by
        // 40 dp; other xlarge screens take the next branch and get 120 by 50.
        if(screenSize < Configuration.SCREENLAYOUT_SIZE_XLARGE
                && Build.MODEL.equals("Kindle Fire")) {
        	setLayoutParams(new LinearLayout.LayoutParams((int) (110 * scale + 0.5f), (int) (40 * scale + 0.5f)));
        	setTextSize(14);
        } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
        	setLayoutParams(new LinearLayout.LayoutParams((int) (120 * scale + 0.5f), (int) (50 * scale + 0.5f)));
        	setTextSize(14);
        } else {
        	setLayoutParams(new LinearLayout.LayoutParams((int) (90 * scale + 0.5f), (int) (40 * scale + 0.5f)));
        }
		setGravity(Gravity.CENTER);
		// Padding is given in raw pixels, not scaled by density as the size is.
		setPadding(10, 0, 10, 0);
		setTextColor(Color.WHITE);
		setCompoundDrawablePadding(10);
		setBackgroundResource(R.drawable.button);
		this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.facebook_logo, 0, 0, 0);
		// The label reflects the session only at init time; later changes arrive through
		// SessionListener.
		setText(fb.isSessionValid() ? 
				R.string.logout : R.string.login);
		drawableStateChanged();
        
        SessionEvents.addAuthListener(mSessionListener);
        SessionEvents.addLogoutListener(mSessionListener);
        setOnClickListener(new ButtonOnClickListener());
	}
	
	/**
     * Listener for successful
     * login and logout events, responds
     * by changing the button label.
     */
    private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

    	@Override
        public void onAuthSucceed() {
            LoginButton.this.setText(R.string.logout);
            SessionStore.save(mFb, LoginButton.this.getContext());
            Log.i(TAG, "Saving FB session");
        }

    	@Override
        public void onAuthFail(String error) {
        }

    	@Override
        public void onLogoutBegin() {
        }

    	@Override
        public void onLogoutFinish() {
            SessionStore.clear(LoginButton.this.getContext());
            LoginButton.this.setText(R.string.login);
        }
    }
    
	/**
	 * Turns every dialog outcome into a SessionEvents call, with a cancel reported as a login
	 * error with fixed text.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
		}

		@Override
		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}
	
	private class LogoutRequestListener extends BaseRequestListener {

		@Override
		public void onComplete(String response, Object state) {
			
			// callback should be run in the original thread, not the background
			// thread
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}
	
	private final class ButtonOnClickListener implements
			android.view.View.OnClickListener {
		
		@Override
		public void onClick(View arg0) {
			// Offline taps in a PlayerActivityBase show a dialog, while taps in any other activity
			// type do nothing at all.
			if (mActivity instanceof PlayerActivityBase && ((PlayerActivityBase)mActivity).isOnline ()) {
				if (mFb.isSessionValid()) {
					// Logout begin is announced before the request is sent, so listeners hear it
					// ahead of the finish event.
					SessionEvents.onLogoutBegin();
					AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFb);
					asyncRunner.logout(getContext(), new LogoutRequestListener());
				} else {
					mFb.authorize(mActivity, mPermissions, new LoginDialogListener());
				}
			}
			else if (mActivity instanceof PlayerActivityBase) {
				((PlayerActivityBase)mActivity).showNotOnlineDialog();
			}
		}
	}
}
