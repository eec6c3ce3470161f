/*
 * Parses the signed purchase JSON once. A missing productId or purchaseToken throws JSONException,
 * while a missing developerPayload gives an empty string. The raw JSON and signature are kept as
 * given.
 */
package com.elladex.shiptycoon.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store signs it: its JSON purchase data and the signature of that data. */
public class Purchase {

	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	/**
	 * Package-private so IabHelper.consumeAsync can pass it to the store.
	 */
	final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
