/*
 * Stand-in for com.amazon.inapp.purchasing.PurchaseResponse of the Amazon In-App Purchasing
 * SDK v1: the answer to PurchasingManager.initiatePurchaseRequest. The stand-in only ever answers
 * FAILED, without a receipt.
 */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {

	public static enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String mRequestId;
	private final String mUserId;
	private final PurchaseRequestStatus mStatus;

	PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status) {
		mRequestId = requestId;
		mUserId = userId;
		mStatus = status;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public String getUserId() {
		return mUserId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return mStatus;
	}

	/** Null: no purchase is ever made. */
	public Receipt getReceipt() {
		return null;
	}
}
