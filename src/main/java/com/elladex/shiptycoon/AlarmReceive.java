/*
 * Shows a notification when a scheduled broadcast arrives. The text comes from the intent's "msg"
 * extra, the title and small icon come from app resources, and tapping the notification reopens
 * the ShipTycoon activity. Each notification gets a new id from a static counter, so earlier ones
 * stay visible.
 */
package com.elladex.shiptycoon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

public class AlarmReceive extends BroadcastReceiver {

	/**
	 * The counter is shared by all receiver instances in the process and starts again at 0 when
	 * the process is recreated.
	 */
	public static int notiID = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d("TAG", "OnRECEIVE");
		
		Resources res = context.getResources();

        int icon = res.getIdentifier("app_icon", "drawable", "com.elladex.shiptycoon");
        long when = System.currentTimeMillis();
        
        String appName = context.getString(res.getIdentifier("app_name", "string", "com.elladex.shiptycoon"));
        String message = intent.getExtras().getString("msg");
        
        Intent notificationIntent = new Intent(context, ShipTycoon.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // Request code 0 is used for every notification, so they all share one PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes that PendingIntent each time.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
           
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Notification notification = new Notification.Builder(context)
		.setSmallIcon(icon)
		.setContentTitle(appName)
		.setContentText(message)
		.setDefaults(Notification.DEFAULT_LIGHTS)
		.setAutoCancel(true)
		.setContentIntent(contentIntent)
		.setWhen(when)
		.build(); 
       
       notificationManager.notify(notiID++, notification);
	}
}
