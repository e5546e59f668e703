/*
 * Stand-in for com.amazon.inapp.purchasing.GetUserIdResponse of the Amazon In-App Purchasing
 * SDK v1: the answer to PurchasingManager.initiateGetUserIdRequest.
 */
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse {

	public static enum GetUserIdRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String mRequestId;
	private final GetUserIdRequestStatus mStatus;
	private final String mUserId;

	GetUserIdResponse(String requestId, GetUserIdRequestStatus status, String userId) {
		mRequestId = requestId;
		mStatus = status;
		mUserId = userId;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return mStatus;
	}

	public String getUserId() {
		return mUserId;
	}
}
