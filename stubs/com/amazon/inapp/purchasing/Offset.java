/*
 * Stand-in for com.amazon.inapp.purchasing.Offset of the Amazon In-App Purchasing SDK v1: where
 * a purchase-updates request starts.
 */
package com.amazon.inapp.purchasing;

public final class Offset {

	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String mValue;

	private Offset(String value) {
		mValue = value;
	}

	public static Offset fromString(String value) {
		if (value == null || value.equals(BEGINNING.mValue)) {
			return BEGINNING;
		}
		return new Offset(value);
	}

	@Override
	public String toString() {
		return mValue;
	}
}
