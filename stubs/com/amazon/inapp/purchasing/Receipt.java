/*
 * Stand-in for com.amazon.inapp.purchasing.Receipt of the Amazon In-App Purchasing SDK v1: the
 * proof of one purchase. The stand-in never sells anything, so it never hands one out.
 */
package com.amazon.inapp.purchasing;

public final class Receipt {

	private final String mSku;
	private final String mPurchaseToken;

	Receipt(String sku, String purchaseToken) {
		mSku = sku;
		mPurchaseToken = purchaseToken;
	}

	public String getSku() {
		return mSku;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}
}
