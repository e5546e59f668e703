/*
 * Stand-in for com.google.android.gms.common.api.PendingResult of Google Play services: a result
 * that is handed to its callback later, on the main thread.
 */
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {

	void setResultCallback(ResultCallback<? super R> callback);
}
