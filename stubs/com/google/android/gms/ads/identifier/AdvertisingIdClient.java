/*
 * Stand-in for Google Play services' AdvertisingIdClient. Play services keeps one resettable
 * advertising ID per device; this stand-in makes one random ID per process, with limit ad
 * tracking off. Like the real client it must not be called on the main thread.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
	private static final String s_deviceId = UUID.randomUUID().toString();

	public static final class Info
	{
		private final String m_id;
		private final boolean m_limitAdTracking;

		Info(String id, boolean limitAdTracking)
		{
			m_id = id;
			m_limitAdTracking = limitAdTracking;
		}

		public String getId()
		{
			return m_id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return m_limitAdTracking;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException
	{
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
		}
		if(context == null)
		{
			throw new IOException("No context");
		}
		return new Info(s_deviceId, false);
	}
}
