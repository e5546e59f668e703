/*
 * Stand-in for com.google.android.gms.common.api.Result of Google Play services: the outcome of
 * an API call, carrying a Status.
 */
package com.google.android.gms.common.api;

public interface Result {

	Status getStatus();
}
