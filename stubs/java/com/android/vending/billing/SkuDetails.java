// Stand-in for the Google Play billing helper's SkuDetails: a product's listing in the store.
package com.android.vending.billing;

public class SkuDetails {
	private String mSku;
	private String mTitle;
	private String mPrice;
	private String mDescription;

	public SkuDetails(String sku, String title, String price, String description) {
		mSku = sku;
		mTitle = title;
		mPrice = price;
		mDescription = description;
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getDescription() {
		return mDescription;
	}
}
