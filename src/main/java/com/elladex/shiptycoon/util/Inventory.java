package com.elladex.shiptycoon.util;

import java.util.HashMap;
import java.util.Map;

/** What a query of the store found: product details and the purchases still owned, by SKU. */
public class Inventory {

	/**
	 * Both maps are keyed by SKU. A second entry for one SKU replaces the first, and an unknown
	 * SKU gives null.
	 */
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.mSku, d);
	}

	public void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
