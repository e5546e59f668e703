/*
 * Stand-in for com.amazon.inapp.purchasing.BasePurchasingObserver of the Amazon In-App
 * Purchasing SDK v1: an observer with empty callbacks for the app to extend.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver implements PurchasingObserver {

	public BasePurchasingObserver(Context context) {
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
	}
}
