/*
 * Stand-in for com.amazon.inapp.purchasing.PurchasingObserver of the Amazon In-App Purchasing
 * SDK v1: the callbacks through which PurchasingManager answers.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {

	void onSdkAvailable(boolean isSandboxMode);

	void onGetUserIdResponse(GetUserIdResponse response);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);

	void onPurchaseResponse(PurchaseResponse response);
}
