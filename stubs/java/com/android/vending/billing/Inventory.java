// Stand-in for the Google Play billing helper's Inventory: the owned purchases and the asked products' details.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Inventory {
	List<Purchase> mPurchases = new ArrayList<Purchase>();
	HashMap<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}
}
