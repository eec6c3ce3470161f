/*
 * Checks ShipTycoon's bridge to the game under Robolectric: screen sizing, the file directory,
 * notification alarms, billing against LocalBillingService, the store link and unbinding. The
 * game's side is read from the Unity log tag, where each UnitySendMessage lands as one entry, and
 * received() walks those entries in order. Billing replies come from worker threads, so checks
 * poll with received() rather than asserting right after a call. Some tests call the activity's
 * listeners directly, because LocalBillingService signs nothing and its signatures would not
 * verify.
 */
package com.elladex.shiptycoon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.vending.billing.LocalBillingService;
import com.elladex.shiptycoon.util.IabResult;
import com.elladex.shiptycoon.util.Inventory;
import com.elladex.shiptycoon.util.Purchase;
import com.elladex.shiptycoon.util.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShipTycoonTest {

	/**
	 * The reply for six priced SKUs: a leading 0, then the prices installStore gives, from i = 0
	 * giving $0.99 to i = 5 giving $5.99, joined by a backtick and a space.
	 */
	static final String PRICES = "0` $0.99` $1.99` $2.99` $3.99` $4.99` $5.99";

	private ActivityController<ShipTycoon> controller;
	private ShipTycoon activity;
	private LocalBillingService store;
	/**
	 * Index of the next Unity message to check; each received() call moves it on by one.
	 */
	private int seen;

	/** Makes the stand-in store, selling the first count SKUs, the device's billing service. */
	static LocalBillingService installStore(Application app, int count) throws Exception {
		Map<String, String> prices = new LinkedHashMap<String, String>();
		for (int i = 0; i < count; i++) {
			prices.put(ShipTycoon.SKU_ITEMS[i], "$" + i + ".99");
		}
		LocalBillingService store = new LocalBillingService(app, prices);
		ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(app).setComponentNameAndServiceForBindService(name, store);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name,
				new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		return store;
	}

	/** Runs the main looper until the game has received its message number index, and returns it. */
	static String received(int index) throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper so
		// results posted by billing threads run. If the message never comes, get throws
		// IndexOutOfBoundsException and the test fails.
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("Unity").size() <= index; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		return ShadowLog.getLogsForTag("Unity").get(index).msg;
	}

	private String received() throws InterruptedException {
		return received(seen++);
	}

	private void start() {
		controller = Robolectric.buildActivity(ShipTycoon.class).setup();
		activity = controller.get();
	}

	/**
	 * The token is "token" plus the item number, e.g. bought(1, "user1") has token1, which the
	 * consume checks look for.
	 */
	private String bought(int item, String payload) {
		return "{\"productId\":\"" + ShipTycoon.SKU_ITEMS[item] + "\",\"purchaseToken\":\"token" + item
				+ "\",\"developerPayload\":\"" + payload + "\"}";
	}

	private void startPricedAs(String userid) throws Exception {
		store = installStore(RuntimeEnvironment.getApplication(), 6);
		start();
		activity.javaInAppInfo(userid);
		// Uses message 0, so later received() calls start at 1.
		assertEquals("InAppVC.unityInAppInfo(" + PRICES + ")", received());
	}

	/**
	 * A 2340 by 1080 screen is wider than 1.8 to 1, so the game view is cut to 1080 × 1.8 = 1944
	 * wide, centred on black.
	 */
	@Test
	@Config(qualifiers = "w2340dp-h1080dp-mdpi")
	public void startNarrowsAWideScreenToOnePointEight() {
		start();
		ViewGroup content = activity.findViewById(android.R.id.content);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams();
		assertEquals(1944, params.width);
		assertEquals(1080, params.height);
		assertEquals(Gravity.CENTER, params.gravity);
		assertEquals(Color.BLACK, ((ColorDrawable) content.getBackground()).getColor());
	}

	/**
	 * 1800 / 1000 is exactly 1.8, so the view keeps MATCH_PARENT.
	 */
	@Test
	@Config(qualifiers = "w1800dp-h1000dp-mdpi")
	public void startLeavesAScreenOfOnePointEightWhole() {
		start();
		View unity = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, unity.getLayoutParams().width);
	}

	@Test
	public void fileDirectoryGoesToTheGameManager() throws Exception {
		start();
		activity.javaGetFileDirectory();
		assertEquals("_GameManager.SetFileDirectory(" + activity.getFilesDir().getAbsolutePath() + ")", received());
	}

	@Test
	public void notificationsArePostedWhenTheirAlarmsFire() {
		start();
		// Taken before posting; trigger times are compared within 5000 ms.
		long now = System.currentTimeMillis();
		activity.javaPostNotification("Your ships are back", 3600);
		activity.javaPostNotification("Cargo sold", 60);
		shadowOf(getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		assertEquals(2, alarms.getScheduledAlarms().size());

		// notiID is read before any alarm fires. The first alarm fired gets id and the next gets
		// id + 1, so the minute alarm, fired first, owns id.
		int id = AlarmReceive.notiID;
		ScheduledAlarm minute = alarms.peekNextScheduledAlarm();
		// Request codes follow posting order: the hour alarm, posted first, has 0 and the minute
		// alarm has 1.
		assertEquals(1, shadowOf(minute.operation).getRequestCode());
		alarms.fireAlarm(minute);
		ScheduledAlarm hour = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, hour.type);
		// 3600 seconds is 3,600,000 ms after now.
		assertEquals(now + 3600000, hour.triggerAtTime, 5000);
		assertEquals(0, shadowOf(hour.operation).getRequestCode());
		alarms.fireAlarm(hour);
		shadowOf(getMainLooper()).idle();

		ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
		assertEquals("Cargo sold", shadowOf(notifications.getNotification(id)).getContentText());
		Notification notification = notifications.getNotification(id + 1);
		assertEquals("ShipTycoon", shadowOf(notification).getContentTitle());
		assertEquals("Your ships are back", shadowOf(notification).getContentText());
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		assertEquals(new ComponentName(activity, ShipTycoon.class),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent());

		// 30 days is 2,592,000 seconds, which fits an int, but 2,592,000,000 ms exceeds
		// Integer.MAX_VALUE, hence the long in the expected value.
		activity.javaPostNotification("Come back", 30 * 24 * 3600);
		shadowOf(getMainLooper()).idle();
		assertEquals(now + 30 * 24 * 3600000L, alarms.peekNextScheduledAlarm().triggerAtTime, 5000);
	}

	@Test
	public void cancelRemovesEveryAlarmSinceTheStart() {
		start();
		activity.javaPostNotification("one", 60);
		activity.javaPostNotification("two", 120);
		activity.javaCancelNotification();
		shadowOf(getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		assertEquals(0, alarms.getScheduledAlarms().size());

		// After a cancel, a new post still schedules an alarm, and its notification takes the
		// current notiID.
		int id = AlarmReceive.notiID;
		activity.javaPostNotification("three", 60);
		shadowOf(getMainLooper()).idle();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(getMainLooper()).idle();
		Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(id);
		assertEquals("three", shadowOf(notification).getContentText());
	}

	@Test
	public void pricesOfTheSixItemsGoToTheGame() throws Exception {
		startPricedAs("user1");
		// Asking again after startPricedAs gives the same reply, as message 1.
		activity.javaInAppInfo("user1");
		assertEquals("InAppVC.unityInAppInfo(" + PRICES + ")", received());
	}

	@Test
	public void pricesFailWithoutTheStoreOrWithAnUnknownItem() throws Exception {
		start();
		// No store is installed, so setup finds no billing service.
		activity.javaInAppInfo("user1");
		assertEquals("InAppVC.unityInAppInfoFail()", received());

		// Only the first five SKUs are priced, and the reply is the failure.
		installStore(RuntimeEnvironment.getApplication(), 5);
		start();
		activity.javaInAppInfo("user1");
		assertEquals("InAppVC.unityInAppInfoFail()", received());
	}

	@Test
	public void anOwnedPurchaseWhoseSignatureFailsFailsThePrices() throws Exception {
		store = installStore(RuntimeEnvironment.getApplication(), 6);
		// A signature that does not verify against the app's key, so the owned-item query fails
		// with -1003 before any price is sent.
		store.addPurchase(bought(1, "user1"), "c2lnbmF0dXJl");
		start();
		activity.javaInAppInfo("user1");
		assertEquals("InAppVC.unityInAppInfoFail()", received());
	}

	@Test
	public void anOwnedPurchaseOfThisUserIsConsumedBeforePrices() throws Exception {
		startPricedAs("user1");
		store.addPurchase(bought(1, "user1"), "sig");
		store.addPurchase(bought(2, "user2"), "sig");
		Inventory inventory = new Inventory();
		for (int i = 0; i < 6; i++) {
			inventory.addSkuDetails(new SkuDetails("{\"productId\":\"" + ShipTycoon.SKU_ITEMS[i] + "\",\"price\":\"$" + i + ".99\"}"));
		}
		inventory.addPurchase(new Purchase(bought(2, "user2"), "sig"));
		// Called directly with a hand-built inventory and an OK result, so the unverifiable "sig"
		// signatures are never checked. Another user's owned item leaves the price reply
		// unchanged.
		activity.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "verified"), inventory);
		assertEquals("InAppVC.unityInAppInfo(" + PRICES + ")", received());

		inventory.addPurchase(new Purchase(bought(1, "user1"), "sig"));
		// Now this user's item is owned, so it is reported to the game as signature, JSON and
		// payload.
		activity.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "verified"), inventory);
		assertEquals("InAppVC.unityInAppPurchase(sig` " + bought(1, "user1") + "` user1)", received());
		// Calling the store directly: 8 means token1 is already gone, consumed by the activity,
		// while token2 was still owned and gives 0.
		assertEquals(8, store.consumePurchase(3, "", "token1"));
		assertEquals(0, store.consumePurchase(3, "", "token2"));
	}

	@Test
	public void aPurchaseStartsTheStoreFlowAndFailsWhenCancelled() throws Exception {
		startPricedAs("user1");
		activity.javaInAppPurchase(2);
		// Lets the posted purchase start run, so the store's screen is started.
		shadowOf(getMainLooper()).idle();
		Intent screen = shadowOf(activity).peekNextStartedActivityForResult().intent;
		// LocalBillingService puts the SKU and developer payload on the screen's intent; the
		// payload is the user id.
		assertEquals(ShipTycoon.SKU_ITEMS[2], screen.getStringExtra("sku"));
		assertEquals("user1", screen.getStringExtra("developerPayload"));

		// RESULT_CANCELED with no data makes IabHelper report -1005.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
		assertEquals("InAppVC.unityInAppPurchaseFail()", received());
	}

	@Test
	public void aPurchaseWhoseSignatureFailsIsRefused() throws Exception {
		startPricedAs("user1");
		store.addPurchase(bought(0, "user1"), "c2lnbmF0dXJl");
		activity.javaInAppPurchase(0);
		shadowOf(getMainLooper()).idle();
		// A well-formed OK result whose signature fails, so IabHelper returns -1003.
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", bought(0, "user1")).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		assertEquals("InAppVC.unityInAppPurchaseFail()", received());
	}

	@Test
	public void aVerifiedPurchaseIsConsumedAndReportedOnlyWithThisUsersPayload() throws Exception {
		startPricedAs("user1");
		// The payload names user2 while the player is user1, so even an OK result becomes a
		// failure.
		activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "verified"), new Purchase(bought(3, "user2"), "sig"));
		assertEquals("InAppVC.unityInAppPurchaseFail()", received());

		store.addPurchase(bought(3, "user1"), "sig");
		activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "verified"), new Purchase(bought(3, "user1"), "sig"));
		assertEquals("InAppVC.unityInAppPurchase(sig` " + bought(3, "user1") + "` user1)", received());
		// 8 shows the activity already consumed token3.
		assertEquals(8, store.consumePurchase(3, "", "token3"));
	}

	@Test
	public void theStoreLinkOpensTheStoreAppOrElseTheWebPage() {
		start();
		activity.javaLinkPlayStore("com.example.game");
		shadowOf(getMainLooper()).idle();
		// By default Robolectric starts the market intent without checking that anything resolves
		// it.
		assertEquals(Uri.parse("market://details?id=com.example.game"), shadowOf(activity).getNextStartedActivity().getData());

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.game"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
		// With checkActivities on, starting an intent that no activity resolves throws
		// ActivityNotFoundException. Only the web intent has a resolver, so the link falls back to
		// it.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.javaLinkPlayStore("com.example.game");
		shadowOf(getMainLooper()).idle();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void leavingUnbindsTheBillingService() throws Exception {
		startPricedAs("user1");
		controller.pause().stop().destroy();
		// Destroying the activity unbinds its one billing connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
