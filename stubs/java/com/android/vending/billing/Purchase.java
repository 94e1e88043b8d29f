// Stand-in for the Google Play billing helper's Purchase: the store's purchase data (JSON) and its signature.
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private String mOriginalJson;
	private String mSignature;
	private String mSku;

	public Purchase(String json, String signature) throws JSONException {
		mOriginalJson = json;
		mSignature = signature;
		mSku = new JSONObject(json).getString("productId");
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
