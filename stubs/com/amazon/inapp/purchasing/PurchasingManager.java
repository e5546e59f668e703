/*
 * Stand-in for com.amazon.inapp.purchasing.PurchasingManager of the Amazon In-App Purchasing
 * SDK v1, which no package registry serves. There is no Appstore behind it and it always answers
 * unpaid: the user id is a fixed local one, purchase updates hold no receipt, and every purchase
 * request answers FAILED. Like the real one, each answer reaches the registered observer later,
 * on the main thread.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PurchasingManager {

	/** The user id that the stand-in reports. */
	private static final String USER_ID = "local_user";

	private static PurchasingObserver sObserver = null;

	private PurchasingManager() {
	}

	/**
	 * Replaces the observer; it is then told (on the main thread) that the SDK is available, in
	 * sandbox mode because no real Appstore is behind it.
	 */
	public static void registerObserver(PurchasingObserver observer) {
		sObserver = observer;
		post(new Delivery() {
			@Override
			void deliver(PurchasingObserver o) {
				o.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = newRequestId();
		post(new Delivery() {
			@Override
			void deliver(PurchasingObserver o) {
				o.onGetUserIdResponse(new GetUserIdResponse(requestId,
						GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
			}
		});
		return requestId;
	}

	/**
	 * Answers SUCCESSFUL with no receipt and no revoked SKU: nothing was ever bought.
	 */
	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final String requestId = newRequestId();
		post(new Delivery() {
			@Override
			void deliver(PurchasingObserver o) {
				o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID,
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL));
			}
		});
		return requestId;
	}

	/**
	 * Answers FAILED without a receipt: nothing can be bought here.
	 */
	public static String initiatePurchaseRequest(String sku) {
		final String requestId = newRequestId();
		post(new Delivery() {
			@Override
			void deliver(PurchasingObserver o) {
				o.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID,
						PurchaseResponse.PurchaseRequestStatus.FAILED));
			}
		});
		return requestId;
	}

	private static String newRequestId() {
		return UUID.randomUUID().toString();
	}

	private abstract static class Delivery implements Runnable {

		abstract void deliver(PurchasingObserver observer);

		@Override
		public void run() {
			// The observer registered at delivery time gets the answer; without one it is dropped.
			PurchasingObserver observer = sObserver;
			if (observer != null) {
				deliver(observer);
			}
		}
	}

	private static void post(Delivery delivery) {
		new Handler(Looper.getMainLooper()).post(delivery);
	}
}
