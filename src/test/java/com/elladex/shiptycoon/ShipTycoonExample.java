/*
 * Runs one scripted session in a single test method that asserts nothing and only prints what came
 * out. Work the activity posts to the main looper runs only at the idle calls, so each check
 * follows one.
 */
package com.elladex.shiptycoon;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the game scripts' part against ShipTycoon under Robolectric, with the stand-in
 * store as the device's billing service, and prints what the game and the device got.
 * Run it with: mvn test -Dtest=ShipTycoonExample
 */
@RunWith(RobolectricTestRunner.class)
public class ShipTycoonExample {

	@Test
	public void play() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Six priced SKUs, so the price query succeeds.
		ShipTycoonTest.installStore(app, 6);
		ActivityController<ShipTycoon> controller = Robolectric.buildActivity(ShipTycoon.class).setup();
		ShipTycoon activity = controller.get();

		activity.javaGetFileDirectory();
		activity.javaInAppInfo("player42");
		// Waits for message index 1, the price reply; index 0 is the file directory.
		ShipTycoonTest.received(1);

		activity.javaInAppPurchase(0);
		shadowOf(getMainLooper()).idle();
		// The store's purchase screen: the player backs out, so nothing is paid.
		shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// Index 2 is the cancelled purchase's failure message.
		ShipTycoonTest.received(2);

		activity.javaPostNotification("Your ships are back in port", 3600);
		shadowOf(getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// The hour alarm is the only one scheduled at this point; firing it posts its
		// notification.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		activity.javaPostNotification("Cargo sold", 60);
		// Cancels the minute alarm just set, so the printed alarm count shows what the cancel
		// left.
		activity.javaCancelNotification();
		activity.javaLinkPlayStore("com.elladex.shiptycoon");
		shadowOf(getMainLooper()).idle();
		// Destroying the activity unbinds the billing service, which the last print counts.
		controller.pause().stop().destroy();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("game received: " + item.msg);
		}
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			System.out.println("notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
		}
		System.out.println("alarms left after cancel: " + alarms.getScheduledAlarms().size());
		System.out.println("store link: " + shadowOf(activity).getNextStartedActivity().getData());
		System.out.println("billing service unbound: " + shadowOf(app).getUnboundServiceConnections().size());
	}
}
