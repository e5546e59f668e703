package com.drataza.cinexplayer.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.drataza.cinexplayer.activities.BaseActivity;
import com.drataza.cinexplayer.activities.SettingsActivity;
import com.drataza.cinexplayer.core.R;

/**
 * Takes the Amazon Appstore's answers for the settings screen. The store's user becomes the
 * screen's current user; what that user is entitled to is kept in the user's own preferences
 * (named after the user id), under the key the purchase was asked for ("dts_audio_user" for the
 * DTS audio item), together with the offset of the purchase updates already read. The screen
 * then shows the purchased or unpurchased state. Only the store's answer unlocks the item.
 */
public class AmazonPurchasingObserver extends BasePurchasingObserver {

	private static final String TAG = "AmazonPurchasingObserver";
	private static final String OFFSET = "offset";

	private final SettingsActivity activity;

	public AmazonPurchasingObserver(SettingsActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		Log.i(TAG, "Amazon In-App Purchasing available, sandbox: " + isSandboxMode);
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		if (response.getUserIdRequestStatus() != GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			Log.w(TAG, "Getting the user id failed");
			return;
		}
		String userId = response.getUserId();
		activity.setCurrentUser(userId);
		Offset offset = Offset.fromString(getUserPreferences(userId).getString(OFFSET, Offset.BEGINNING.toString()));
		PurchasingManager.initiatePurchaseUpdatesRequest(offset);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if (response.getPurchaseUpdatesRequestStatus()
				!= PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
			Log.w(TAG, "Purchase updates failed");
			return;
		}
		String userId = response.getUserId();
		if (userId == null || !userId.equals(activity.getCurrentUser())) {
			// An answer for another user than the one now shown
			return;
		}
		String sku = activity.getResources().getString(R.string.dts_audio_sku);
		SharedPreferences.Editor editor = getUserPreferences(userId).edit();
		for (String revoked : response.getRevokedSkus()) {
			if (sku.equals(revoked))
				editor.putBoolean(BaseActivity.PREF_DTS_AUDIO_USER, false);
		}
		for (Receipt receipt : response.getReceipts()) {
			if (sku.equals(receipt.getSku()))
				editor.putBoolean(BaseActivity.PREF_DTS_AUDIO_USER, true);
		}
		editor.putString(OFFSET, response.getOffset().toString());
		editor.commit();

		if (response.isMore()) {
			PurchasingManager.initiatePurchaseUpdatesRequest(response.getOffset());
			return;
		}
		final boolean entitled = getUserPreferences(userId).getBoolean(BaseActivity.PREF_DTS_AUDIO_USER, false);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.setPurchasedState(entitled, false);
			}
		});
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		String key = activity.requestIds.remove(response.getRequestId());
		if (key == null)
			key = BaseActivity.PREF_DTS_AUDIO_USER;
		final boolean purchased;
		switch (response.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
		case ALREADY_ENTITLED:
			String userId = response.getUserId() != null ? response.getUserId() : activity.getCurrentUser();
			getUserPreferences(userId).edit().putBoolean(key, true).commit();
			purchased = true;
			break;
		default:
			Log.w(TAG, "Purchase not made: " + response.getPurchaseRequestStatus());
			purchased = false;
			break;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.setPurchasedState(purchased, !purchased);
			}
		});
	}

	/** The preferences of one store user, as SettingsActivity reads them. */
	private SharedPreferences getUserPreferences(String userId) {
		return activity.getSharedPreferences(userId, Context.MODE_PRIVATE);
	}
}
