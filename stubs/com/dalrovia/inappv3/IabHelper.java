/*
 * Billing stand-in: the store's in-app billing service is not rebuilt here. This plain stand-in
 * keeps, for the whole process, the purchases that the user owns at the store, and answers
 * unpaid: a purchase fails unless a test's own call has made the store pay.
 */
package com.dalrovia.inappv3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	// the store: what the user owns there, by sku
	static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	static boolean storePays = false;

	// the store's answers reach the listeners later on the main thread, as the service's do
	final Handler handler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** Test only: makes the store take payment, or refuse it again. */
	public static void setStorePays(boolean pays) {
		storePays = pays;
	}

	/** Test only: puts an owned purchase of sku in the store. */
	public static void own(String sku) {
		owned.put(sku, new Purchase(sku, sku));
	}

	/** Test only: whether the user owns sku at the store. */
	public static boolean owns(String sku) {
		return owned.containsKey(sku);
	}

	/** Test only: an empty store that does not pay. */
	public static void reset() {
		owned.clear();
		storePays = false;
	}

	// the stand-in writes no log
	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(() -> listener.onIabSetupFinished(
				new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory(new HashMap<String, Purchase>(owned));
		handler.post(() -> listener.onQueryInventoryFinished(
				new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		final IabResult result;
		Purchase purchase = null;
		if (owned.containsKey(sku)) {
			result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
					"Unable to buy item (response: 7:Item Already Owned)");
		} else if (!storePays) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
					"Unable to buy item (response: 1:Payment not made)");
		} else {
			purchase = new Purchase(sku, extraData);
			owned.put(sku, purchase);
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
		}
		final Purchase bought = purchase;
		handler.post(() -> listener.onIabPurchaseFinished(result, bought));
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		owned.remove(purchase.getSku());
		handler.post(() -> listener.onConsumeFinished(purchase,
				new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())));
	}

	// the stand-in starts no activity, so no result is its own
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	// the stand-in holds no connection to the store
	public void dispose() {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
