// Stand-in for the Google Play in-app billing helper (IabHelper). It answers unpaid: nothing is owned and no
// product is known until a test's own call (addProduct, addPurchase) sets them. A product the store doesn't
// list fails at once (4, item unavailable); for a listed one the purchase screen is an Intent with
// ACTION_PURCHASE started for result, whose answer comes back through handleActivityResult.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class IabHelper {
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	// the store: what this device owns and which products it lists
	static List<Purchase> sOwned = new ArrayList<Purchase>();
	static HashMap<String, SkuDetails> sProducts = new HashMap<String, SkuDetails>();

	private boolean mSetupDone;
	private boolean mDisposed;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Both arguments are ignored, so no purchase signature is ever checked against the key, unlike
	 * the real helper, which verifies each purchase's signature.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests: the store lists this product. */
	public static void addProduct(String sku, String title, String price, String description) {
		sProducts.put(sku, new SkuDetails(sku, title, price, description));
	}

	/** For tests: the device owns this purchase. */
	public static void addPurchase(String json, String signature) throws JSONException {
		sOwned.add(new Purchase(json, signature));
	}

	/** For tests: back to nothing owned and no product known. */
	public static void clearStore() {
		sOwned.clear();
		sProducts.clear();
	}

	/**
	 * Setup succeeds at once and calls the listener before returning; the real helper first binds
	 * to the Play billing service and answers once bound.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		if (mDisposed)
			throw new IllegalStateException("IabHelper was disposed of.");
		mSetupDone = true;
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (!mSetupDone || mDisposed) {
			listener.onIabPurchaseFinished(new IabResult(-1008, "IAB helper is not set up."), null);
			return;
		}
		if (!sProducts.containsKey(sku)) {
			listener.onIabPurchaseFinished(new IabResult(4, "Item unavailable."), null);
			return;
		}
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		Intent intent = new Intent(ACTION_PURCHASE);
		intent.putExtra("ITEM_ID", sku);
		intent.putExtra("DEVELOPER_PAYLOAD", extraData);
		// A plain Intent is started for result, where the real helper gets a buy PendingIntent
		// from the billing service and starts its IntentSender.
		act.startActivityForResult(intent, requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
			return true;
		}
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(-1006, "Unknown purchase response."), null);
			return true;
		}
		int response = data.getIntExtra(RESPONSE_CODE, 0);
		if (response != 0) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
			return true;
		}
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		Purchase purchase = null;
		try {
			if (purchaseData != null && signature != null)
				purchase = new Purchase(purchaseData, signature);
		} catch (JSONException e) {
		}
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(-1002, "Bad purchase data."), null);
			return true;
		}
		sOwned.add(purchase);
		listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		return true;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		if (!mSetupDone || mDisposed)
			throw new IabException(-1008, "IAB helper is not set up.");
		Inventory inv = new Inventory();
		inv.mPurchases.addAll(sOwned);
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				if (sProducts.containsKey(sku))
					inv.mSkuDetails.put(sku, sProducts.get(sku));
			}
		}
		return inv;
	}

	/**
	 * The listener runs on the caller's thread before this returns, while the real helper queries
	 * on a background thread and posts the answer back.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		try {
			listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."),
					queryInventory(querySkuDetails, moreSkus));
		} catch (IabException e) {
			listener.onQueryInventoryFinished(new IabResult(-1003, e.getMessage()), null);
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	public void consume(Purchase purchase) throws IabException {
		if (!mSetupDone || mDisposed)
			throw new IabException(-1008, "IAB helper is not set up.");
		if (!sOwned.remove(purchase))
			throw new IabException(8, "Item not owned: " + purchase.getSku());
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		try {
			consume(purchase);
			listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
		} catch (IabException e) {
			listener.onConsumeFinished(purchase, new IabResult(6, e.getMessage()));
		}
	}

	public void dispose() {
		mSetupDone = false;
		mDisposed = true;
		mPurchaseListener = null;
	}
}
