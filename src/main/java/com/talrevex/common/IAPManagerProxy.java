/*
 * Wraps an IabHelper to drive in-app billing for native code and reports every outcome through JNI
 * callbacks keyed by SKU. init starts setup asynchronously, and mIsSetupDone becomes true only
 * after a successful setup callback. Until then updateProductData, purchase and queryInventory
 * return without doing anything. Consumable purchases are consumed after completion. deinit
 * releases the helper, and a later init does nothing because mHelper is null.
 */
package com.talrevex.common;

import android.app.Activity;

import com.android.vending.billing.Base64;
import com.android.vending.billing.IabException;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class IAPManagerProxy {
	public IabHelper mHelper;
	private Activity mActivity;
	private boolean mIsSetupDone;

	static final int PURCHASE_REQUEST_CODE = 10001;

	/**
	 * Receives the result of one purchase flow. mIsFinished lets purchase() see whether this
	 * callback already ran inside launchPurchaseFlow.
	 */
	class OnPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		String mSku;
		boolean mIsFinished;
		boolean mIsConsumable;

		OnPurchaseFinishedListener(String sku, boolean bConsumable) {
			mSku = sku;
			mIsConsumable = bConsumable;
			mIsFinished = false;
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			mIsFinished = true;
			// 1: user canceled
			if (result.getResponse() == 1) {
				JNIonTransactionCancel(mSku);
			// 7: item already owned
			} else if (result.getResponse() == 7) {
				JNIonTransactionFail(mSku);

				// The failure has already been reported. Consuming the owned copy only makes a
				// later purchase of the same SKU possible. The inventory query here is
				// synchronous, and only the first matching purchase is consumed.
				if (mIsConsumable) {
					// consume before
					try {
						// 물품을 먼저 구매하고 다시 또 구매하게 되면 에러가 나기 때문에 list를 가져와서 이전에 구매한 comsumable
						// item을 consume처리
						// 함
						System.out.println("Getting owned items to find previous consumable purchase: " + mSku);
						Inventory inventory = mHelper.queryInventory(false, null);
						List<Purchase> purchases = inventory.getAllPurchases();
						for (int i = 0; i < purchases.size(); ++i) {
							Purchase op = purchases.get(i);
							if (op != null && op.getSku().equals(mSku)) {
								// consume again
								System.out.println("found, consume again...");
								mHelper.consume(op);
								break;
							}
						}
					} catch (IabException e) {
					}
				}
			} else if (result.isFailure()) {
				JNIonTransactionFail(mSku);
			} else if (!verifyDeveloperPayload(purchase)) {
				JNIonTransactionFail(mSku);
			} else {
				String receipt = getPurchaseReceipt(purchase);
				JNIonTransactionComplete(mSku, receipt);

				// The receipt is sent before consumption starts, and the consume result is not
				// reported to native code.
				if (mIsConsumable) {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
		}
	}

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				// 아무일 없음
			}
		}
	};

	/**
	 * Restores owned purchases: each one that passes verifyDeveloperPayload is sent with its
	 * receipt, and a failed query reports nothing.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (!result.isFailure()) {
				List<Purchase> purchases = inventory.getAllPurchases();
				for (int i = 0; i < purchases.size(); ++i) {
					Purchase op = purchases.get(i);
					if (op != null && verifyDeveloperPayload(op)) {
						String receipt = getPurchaseReceipt(op);
						JNIonTransactionRestore(op.getSku(), receipt);
					}
				}
			}
		}
	};

	public IAPManagerProxy(Activity act, String publicKey) {
		mActivity = act;
		mHelper = new IabHelper(act, publicKey);
		mIsSetupDone = false;

		JNIInit();
	}

	public void init() {
		if (mHelper != null && !mIsSetupDone) {
			try {
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						if (result.isSuccess()) {
							mIsSetupDone = true;
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void updateProductData(String[] skus) {
		if (!mIsSetupDone) {
			return;
		}

		final ArrayList<String> skuList = new ArrayList<String>();
		for (int i = 0; i < skus.length; i++) {
			skuList.add(skus[i]);
		}

		try {
			// Product details are requested for these SKUs. SKUs the store returns no details for
			// are skipped without a callback.
			mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					if (result.isFailure()) {
						return;
					}
					for (int i = 0; i < skuList.size(); i++) {
						SkuDetails d = inventory.getSkuDetails(skuList.get(i));
						if (d != null) {
							JNIonProductDataUpdate(d.getSku(), d.getTitle(), d.getPrice(), d.getDescription());
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void purchase(String sku, boolean bConsumable) {
		if (!mIsSetupDone)
			return;
		// The purchase is sent with an empty developer payload, and verifyDeveloperPayload as
		// shown accepts every purchase.
		String payload = "";
		try {
			OnPurchaseFinishedListener listener = new OnPurchaseFinishedListener(sku, bConsumable);
			mHelper.launchPurchaseFlow(mActivity, sku, PURCHASE_REQUEST_CODE, listener, payload);
			// If the listener already ran during launchPurchaseFlow, no Begin is sent after its
			// Cancel, Fail or Complete.
			if (!listener.mIsFinished) {
				JNIonTransactionBegin(sku);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void queryInventory() {
		if (!mIsSetupDone)
			return;
		try {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deinit() {
		// dispose is called only after a successful setup, and all state is cleared either way.
		if (mIsSetupDone) {
			mHelper.dispose();
		}
		mHelper = null;
		mActivity = null;
		mIsSetupDone = false;
	}

	// receipt를 안쓰는 경우는 overide 시켜서 true 리턴
	boolean verifyDeveloperPayload(Purchase purchase) {
		return true;
	}

	/**
	 * Builds a two-field JSON object with the Base64 of the store's original JSON and of its
	 * signature. getBytes uses the platform default charset.
	 */
	private String getPurchaseReceipt(Purchase op) {
		String data = op.getOriginalJson();
		String signature = op.getSignature();

		String json = "{\n\"data\":\"" + Base64.encode(data.getBytes()) + "\",\n";
		json += "\"signature\":\"" + Base64.encode(signature.getBytes()) + "\"\n}";
		return json;
	}

	// JNI interface
	private native void JNIonProductDataUpdate(String sku, String title, String price, String description);

	private native void JNIonTransactionBegin(String sku);

	private native void JNIonTransactionCancel(String sku);

	private native void JNIonTransactionComplete(String sku, String receipt);

	private native void JNIonTransactionFail(String sku);

	private native void JNIonTransactionRestore(String sku, String receipt);

	private native void JNIInit();
}
