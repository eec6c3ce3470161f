/*
 * Ties one activity to the store's billing service. startSetup must finish first, because only its
 * connection callback sets mService; a call made earlier meets a null service and reports
 * IABHELPER_REMOTE_EXCEPTION. Inventory queries and consumes each run on a new thread and post
 * their listeners to the main looper. A purchase starts the store's screen and finishes only when
 * the activity forwards its result to handleActivityResult, which mRequestCode and
 * mPurchaseListener connect to launchPurchaseFlow. dispose unbinds and drops any pending purchase
 * listener.
 */
package com.elladex.shiptycoon.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Talks to the store's in-app billing service (API version 3) for the activity: binds it, queries
 * prices and owned purchases, runs the purchase flow and consumes purchases. Every purchase must
 * carry a signature that verifies against the app's public key. Listeners run on the main thread.
 */
public class IabHelper {

	/**
	 * The store's own codes are zero or positive and the helper's are negative, so both can share
	 * one int in IabResult.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";

	/**
	 * Binding and unbinding use the application context, so the Activity given to
	 * launchPurchaseFlow serves only to start the purchase screen.
	 */
	private final Context mContext;
	private final String mSignatureBase64;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Set by launchPurchaseFlow just before the store's screen starts; handleActivityResult
	 * matches results against it.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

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

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * When no service answers the bind intent, the listener runs at once on the caller's thread
	 * with code 3. Otherwise it runs from onServiceConnected on the main thread, and not at all if
	 * the bind never connects.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onIabSetupFinished(result(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Android calls onServiceConnected again when a dropped connection comes back, so
				// this listener can run more than once.
				listener.onIabSetupFinished(result(response, "Billing setup."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * A second call skips unbindService because mServiceConn is already null. Clearing
	 * mPurchaseListener makes any later activity result return false.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// The listener gets this object even on failure, so it may be partly filled: with three
		// owned items whose second signature fails, it holds only the first.
		final Inventory inventory = new Inventory();
		runAsync(() -> queryInventory(inventory, querySkuDetails, moreSkus),
				result -> listener.onQueryInventoryFinished(result, inventory));
	}

	private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> skus) throws Exception {
		String packageName = mContext.getPackageName();
		// A null continuation token asks for the first page only, and no later page is requested.
		Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return result(response, "Error querying owned items.");
		}
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The data and signature lists are read as parallel, index by index.
		for (int i = 0; i < data.size(); i++) {
			if (!verifyPurchase(data.get(i), signatures.get(i))) {
				return result(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
			}
			inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
		}
		// With querySkuDetails true, a null skus list makes the ArrayList copy throw, which
		// runAsync reports as IABHELPER_REMOTE_EXCEPTION.
		if (querySkuDetails) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
			Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
			response = details.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return result(response, "Error querying prices of items.");
			}
			// SKUs the store does not return are simply absent, so Inventory.getSkuDetails gives
			// null for them. Unreadable JSON throws and also becomes IABHELPER_REMOTE_EXCEPTION.
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inventory.addSkuDetails(new SkuDetails(json));
			}
		}
		return result(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * On failure the listener runs at once with a null purchase; on success it runs later, from
	 * handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		IabResult failure;
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = result(response, "Unable to buy item.");
		} catch (Exception e) {
			// Clears a listener this call may already have stored, so handleActivityResult cannot
			// report a flow whose screen never started.
			mPurchaseListener = null;
			failure = result(IABHELPER_REMOTE_EXCEPTION, "Failed to start the purchase: " + e);
		}
		listener.onIabPurchaseFinished(failure, null);
	}

	/** Returns false for a result that is not the purchase flow's; else reports the purchase. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Both must match. A result with the right request code that arrives after the flow was
		// reported, or after dispose, is left to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each flow is reported once, even if the listener
		// starts another purchase.
		mPurchaseListener = null;
		// A missing RESPONSE_CODE extra counts as OK, but missing data altogether counts as error
		// 6.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		IabResult result;
		Purchase purchase = null;
		// The checks run in this order. A cancel wins over any code, e.g. null data with
		// RESULT_CANCELED gives -1005. RESULT_OK with code 7 reports 7, and any other result code
		// with code 0 becomes -1002.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = result(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			result = result(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Purchase failed.");
		} else if (!verifyPurchase(purchaseData, signature)) {
			result = result(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		} else {
			try {
				purchase = new Purchase(purchaseData, signature);
				result = result(BILLING_RESPONSE_RESULT_OK, "Success.");
			} catch (JSONException e) {
				result = result(IABHELPER_BAD_RESPONSE, "Unreadable purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// The store's consume code becomes the result unchanged, e.g. 8 for a token that is not
		// owned, which isFailure reports.
		runAsync(() -> result(mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken),
				"Consume of " + purchase.getSku() + "."), result -> listener.onConsumeFinished(purchase, result));
	}

	/** Runs a call to the service off the main thread, then hands its result to done on the main thread. */
	private void runAsync(final Callable<IabResult> call, final Consumer<IabResult> done) {
		// Each call gets its own thread, so concurrent calls may finish, and post, in any order.
		new Thread(() -> {
			IabResult result;
			try {
				result = call.call();
			} catch (Exception e) {
				// Any exception, including a NullPointerException from an unset service or a
				// JSONException from parsing, becomes this one code.
				result = result(IABHELPER_REMOTE_EXCEPTION, "Billing call failed: " + e);
			}
			final IabResult finished = result;
			mMainHandler.post(() -> done.accept(finished));
		}).start();
	}

	/** Checks that signature is the SHA1withRSA signature of signedData by the app's public key. */
	private boolean verifyPurchase(String signedData, String signature) {
		// The key is decoded afresh on each call. Any failure, such as an undecodable key or
		// signature or a null argument, returns false rather than throwing.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	private IabResult result(int response, String message) {
		IabResult result = new IabResult(response, message);
		if (mDebugLog) {
			Log.d(TAG, result.toString());
		}
		return result;
	}
}
