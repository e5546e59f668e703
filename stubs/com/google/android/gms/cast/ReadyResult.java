/*
 * Part of the Google Cast API stand-in (not a class of the real API): a PendingResult whose
 * result is known at once and is handed to the callback later, on the main thread.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

final class ReadyResult<R extends Result> implements PendingResult<R> {

	/** Status code of a failed call (no connected device or no running receiver application). */
	static final int FAILED = 2100;

	private final R mResult;
	private boolean mCallbackSet = false;

	ReadyResult(R result) {
		mResult = result;
	}

	@Override
	public void setResultCallback(final ResultCallback<? super R> callback) {
		if (callback == null || mCallbackSet) {
			return;
		}
		mCallbackSet = true;
		post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(mResult);
			}
		});
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Runs the task on the main thread after the result callbacks that the caller sets right after
	 * the call (as a device reports its new status after answering the request).
	 */
	static void postAfterResults(final Runnable runnable) {
		post(new Runnable() {
			@Override
			public void run() {
				post(runnable);
			}
		});
	}
}
