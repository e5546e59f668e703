/*
 * Stand-in for com.amazon.inapp.purchasing.PurchaseUpdatesResponse of the Amazon In-App
 * Purchasing SDK v1: the answer to PurchasingManager.initiatePurchaseUpdatesRequest (restoring
 * earlier purchases). The stand-in's answer holds no receipt and no revoked SKU.
 */
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

public final class PurchaseUpdatesResponse {

	public static enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String mRequestId;
	private final String mUserId;
	private final PurchaseUpdatesRequestStatus mStatus;

	PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status) {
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

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return mStatus;
	}

	public Set<Receipt> getReceipts() {
		return Collections.emptySet();
	}

	public Set<String> getRevokedSkus() {
		return Collections.emptySet();
	}

	public Offset getOffset() {
		return Offset.BEGINNING;
	}

	public boolean isMore() {
		return false;
	}
}
