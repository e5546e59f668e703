package com.drataza.cinexplayer.facebook;

import java.util.LinkedList;

/**
 * Tells the registered listeners of Facebook sign-in and sign-out. Listeners are told in the
 * order they were added, on the thread that reports the event.
 */
public class SessionEvents {

	private static final LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static final LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	private SessionEvents() {
	}

	public static void addAuthListener(AuthListener listener) {
		synchronized (mAuthListeners) {
			mAuthListeners.add(listener);
		}
	}

	public static void addLogoutListener(LogoutListener listener) {
		synchronized (mLogoutListeners) {
			mLogoutListeners.add(listener);
		}
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : authListeners())
			listener.onAuthSucceed();
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : authListeners())
			listener.onAuthFail(error);
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : logoutListeners())
			listener.onLogoutBegin();
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : logoutListeners())
			listener.onLogoutFinish();
	}

	/** A copy, so that a listener may add listeners while it is told. */
	private static LinkedList<AuthListener> authListeners() {
		synchronized (mAuthListeners) {
			return new LinkedList<AuthListener>(mAuthListeners);
		}
	}

	private static LinkedList<LogoutListener> logoutListeners() {
		synchronized (mLogoutListeners) {
			return new LinkedList<LogoutListener>(mLogoutListeners);
		}
	}

	/** Sign-in results. */
	public static interface AuthListener {

		/** Signed in: the session is valid. */
		public void onAuthSucceed();

		/** Signing in failed or was cancelled. */
		public void onAuthFail(String error);
	}

	/** Sign-out progress. */
	public static interface LogoutListener {

		/** Signing out has begun. */
		public void onLogoutBegin();

		/** Signed out: the session is no longer valid. */
		public void onLogoutFinish();
	}
}
