/*
 * Turns a fired alarm broadcast into a status-bar notification: the message extra becomes the
 * text, the app label becomes the title, and the deep-linking list is copied into an intent that
 * opens ActivityGame when tapped. An exception outside the icon step is caught and only logged, so
 * no notification appears in that case.
 */
package com.calvotor.kingdomconquest3.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.calvotor.kingdomconquest3.ActivityGame;
import com.calvotor.kingdomconquest3.HLDebug;
import com.calvotor.kingdomconquest3.HLUtils;

public class LocalNotificationReciever extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{		
			int stringId = context.getApplicationInfo().labelRes;
			
			// retrieve data and log it if possible
			Bundle bundle = intent.getExtras();
			// If the intent has no extras, bundle is null and the resulting exception ends in the
			// outer catch.
			String message = bundle.getString(HLNotificationInterface.MESSAGE_ID);
			HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "Local Notification Received - " + bundle.toString());
			
			Intent notificationIntent = new Intent(context, ActivityGame.class);
			notificationIntent.putExtra(HLNotificationInterface.NOTIF_BUNDLE_ID, bundle.getSerializable(HLNotificationInterface.NOTIF_BUNDLE_ID));
			
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
			// extras with this alarm's deep-linking data.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			
			builder.setContentText(message);
			builder.setContentTitle(context.getString(stringId));
			
			// Icon lookup is caught separately, so a missing icon resource is logged without
			// skipping the remaining steps.
			try
			{
				builder.setSmallIcon(HLUtils.GetResId("notification_icon", "drawable", context));
				Bitmap bm = BitmapFactory.decodeResource(context.getResources(), HLUtils.GetResId("notification_icon_large", "drawable", context));
				builder.setLargeIcon(bm);
			}
			catch(Exception e)
			{
				HLDebug.LogError(HLDebug.TAG_NOTIFICATIONS, "Failed to fetch resources for notification");
			}
			
			builder.setDefaults(Notification.DEFAULT_SOUND);
			builder.setContentIntent(contentIntent);
			builder.setAutoCancel(true);
			
			NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed ID 1 means each new notification replaces any earlier one still shown.
			notManager.notify(1, builder.build());
		}
		catch(Exception e)
		{
			HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "Local Notification Received - but data lost? Exception " + e.toString());
		}
		
	}
}
