package com.amazon.inapp.purchasing;

/** Test side only: the Appstore's answer when it takes the payment, which the stand-in never does. */
public final class PaidStore {

	private PaidStore() {
	}

	public static PurchaseResponse paid(String requestId, String userId) {
		return new PurchaseResponse(requestId, userId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL);
	}
}
