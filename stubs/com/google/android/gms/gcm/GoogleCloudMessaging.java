/*
 * Stand-in for Google Play services' GoogleCloudMessaging. register() makes a registration token
 * for this package and sender on this machine instead of asking Google's servers; the message type
 * of a received push is read from its "message_type" extra, a plain message having none.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context m_context;

	private GoogleCloudMessaging(Context context)
	{
		m_context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException
	{
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			throw new IOException("MAIN_THREAD");
		}
		if(senderIds == null || senderIds.length == 0 || senderIds[0].isEmpty())
		{
			throw new IOException("INVALID_SENDER");
		}
		String source = m_context.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
		return UUID.nameUUIDFromBytes(source.getBytes()).toString().replace("-", "");
	}

	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return (type == null) ? MESSAGE_TYPE_MESSAGE : type;
	}
}
