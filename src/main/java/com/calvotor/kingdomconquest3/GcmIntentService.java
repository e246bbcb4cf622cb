/*
 * Background service for push intents handed over by GcmBroadcastReceiver. For a receive intent it
 * checks the GCM message type: send errors and server deletions are only logged, and a normal
 * message becomes a system notification built from its "message" and "silent" extras. Tapping that
 * notification opens ActivityGame with FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top
 * receives it through onNewIntent. Each handled intent ends by releasing the receiver's wake lock.
 */
package com.calvotor.kingdomconquest3;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService
{
	public GcmIntentService()
	{
		super("GcmIntentService");
	}
	
	@Override
	protected void
	onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		// An intent with empty extras skips all processing but still releases the wake lock below.
		if(!extras.isEmpty())
		{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);
			HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "Notification received.");
			handlePushIntent(intent, messageType, extras);
		}
		
		// Releases the wake lock the receiver took for this intent; it runs whether or not the
		// extras were processed.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void handlePushIntent(Intent intent, String messageType, Bundle extras)
	{
		String action = intent.getAction();
		// Intents with any other action are ignored.
		if("com.google.android.c2dm.intent.RECEIVE".equals(action))
		{
			if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
				sendNotification("Send error: " + extras.toString());
			}
			else
			{
				if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
				{
					sendNotification("Deleted messages on server: " + extras.toString());
				}
				else
				{
					if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
					{
						HLDebug.Log(HLDebug.TAG_NOTIFICATIONS,
									"Received: " + extras.toString());
						analyzeIntent(getApplicationContext(), intent);
					}
				}
			}
		}
	}
	
	/**
	 * Only logs the text; nothing is shown to the user for errors or deletions.
	 */
	private void sendNotification(String msg)
	{
		HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "SendNotification(): " + msg);
	}
	
	protected void analyzeIntent(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "analyzeIntent " + extras);
		String message = extras.getString("message");
		String data = extras.getString("data");
		String s = extras.getString("silent");
		// Silent only when the extra is exactly "true"; a missing value or any other string, such
		// as "TRUE", plays the default sound.
		boolean silent = (s != null) && s.equals("true");
		generateNotification(context, message, data, silent);
	}

	private static void generateNotification(Context context, String message, String data, boolean silentNotification)
	{
		HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "generateNotification");
		Intent notificationIntent = new Intent(context, ActivityGame.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, which is updated in place.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
		notificationIntent,
		PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentText(message);
		// The title comes from the app_name string resource, looked up by name at run time.
		String title = context.getString(HLUtils.GetResId("app_name", "string", context));
		builder.setContentTitle(title);
		
		// Icons are looked up by name; a failure is logged and the notification is still posted
		// without the icons not yet set.
		try
		{
			builder.setSmallIcon(HLUtils.GetResId("notification_icon", "drawable", context));
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), HLUtils.GetResId("notification_icon_large", "drawable", context));
			builder.setLargeIcon(bm);
		}
		catch(Exception e)
		{
			HLDebug.LogError(HLDebug.TAG_NOTIFICATIONS, "Failed to fetch resources for push notification");
		}
		
		if(!silentNotification)
		{
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}
		
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		NotificationManager notManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = builder.build();
		// Sets the same title, message and content intent on the built notification again.
		notification.setLatestEventInfo(context, title, message,
		contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed ID 0 makes each new notification replace the one before it.
		notManager.notify(0, notification);
	}
}
