// Stand-in for the store's billing service, which can't be had here: it serves the products that
// it is given from memory. It owns no purchase until a test's own call adds one, and signs nothing.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalBillingService extends IInAppBillingService.Stub {

	private final Context context;
	private final Map<String, String> prices;
	// purchase token -> { sku, purchase data, signature }
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	public LocalBillingService(Context context, Map<String, String> prices) {
		this.context = context;
		this.prices = prices;
	}

	public synchronized void addPurchase(String purchaseData, String signature) throws JSONException {
		JSONObject o = new JSONObject(purchaseData);
		owned.put(o.getString("purchaseToken"), new String[] { o.getString("productId"), purchaseData, signature });
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", prices.get(sku))).toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// Only an unknown SKU is refused. An item this stub holds as owned still gets a buy
		// intent, where the real service answers 7, item already owned.
		if (!prices.containsKey(sku)) {
			return response(4);
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	/**
	 * Ignores the continuation token and returns every owned purchase in one bundle; the real
	 * service may page a long list.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = response(0);
		String[] keys = { "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" };
		for (int i = 0; i < keys.length; i++) {
			ArrayList<String> list = new ArrayList<String>();
			for (String[] purchase : owned.values()) {
				list.add(purchase[i]);
			}
			bundle.putStringArrayList(keys[i], list);
		}
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
