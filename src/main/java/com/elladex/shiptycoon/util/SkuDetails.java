package com.elladex.shiptycoon.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store's getSkuDetails gives them in JSON. */
public class SkuDetails {

	final String mSku;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// Both fields are required, and a missing one throws JSONException.
		mSku = o.getString("productId");
		mPrice = o.getString("price");
	}

	public String getPrice() {
		return mPrice;
	}
}
