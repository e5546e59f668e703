/*
 * Stand-in for com.google.android.gms.common.api.ResultCallback of Google Play services: gets the
 * result of a PendingResult on the main thread.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

	void onResult(R result);
}
