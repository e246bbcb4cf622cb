package com.calvotor.kingdomconquest3.notifications;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.calvotor.kingdomconquest3.ActivityGame;
import com.calvotor.kingdomconquest3.HLDebug;
import com.calvotor.kingdomconquest3.StringPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/****************************************************************************
**
** This class holds a map of active scheduled local notifications, and
** stores this persistently.
** Each time the app loads, the stored alarms are read back into the map.
**
** Deep-linking data passed in a bundle is parsed and then accessed
** using the below public static methods.
**
****************************************************************************/
public final class HLNotificationInterface
{
	// protected data used by local notification reciever
	// all else private
	protected static final String NOTIF_BUNDLE_ID = "kc3_notification";	
	protected static final String MESSAGE_ID = "kc3_message";
	
	protected static ArrayList<StringPair> m_deepLinkingData;
	protected static Map<String, String> m_notificationParams;
	
	private static Map<String, Integer> m_cachedCRCs;
	/**
	 * Maps notification id to its type. This map and the preferences file must match, so every
	 * change to it is followed by WriteActiveAlarms.
	 */
	private static Map<String, String> m_activeAlarms;
	private static SharedPreferences m_timerStorage;
	
	@SuppressLint("UseSparseArrays")
	public static void Initialize(Context appContext)
	{
		HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "Notifications initialized");
		m_cachedCRCs = new HashMap<String, Integer>();
		m_activeAlarms = new HashMap<String, String>();
		m_notificationParams = new HashMap<String, String>();
		
		// One private preferences file per package, named with a ".notifications" suffix.
		m_timerStorage = appContext.getSharedPreferences(ActivityGame.GetAppContext().getPackageName() + ".notifications", Context.MODE_PRIVATE);
		ReadActiveAlarms();
	}
	
	private static void ReadActiveAlarms()
	{
		Map<String, ?> keys = m_timerStorage.getAll();
		SharedPreferences.Editor prefEdit = m_timerStorage.edit();
		
		// cache to our local Map
	    for(Map.Entry<String,?> entry : keys.entrySet())
	    {
	    	m_activeAlarms.put(entry.getKey(), entry.getValue().toString());
	    }
	
	    prefEdit.commit();
	}
	
	/**
	 * Storage is cleared and then refilled from the map, so entries removed from the map also
	 * vanish from the preferences file.
	 */
	private static void WriteActiveAlarms()
	{
		SharedPreferences.Editor prefEdit = m_timerStorage.edit();
		prefEdit.clear();

		if(!m_activeAlarms.isEmpty())
		{
		    // copy our local Map to the preferences
			Iterator<Map.Entry<String, String>> alarmIt = m_activeAlarms.entrySet().iterator();
		    while (alarmIt.hasNext())
		    {
		        Map.Entry<String, String> pairs = alarmIt.next();
		        prefEdit.putString(pairs.getKey(), pairs.getValue());
		    }
		}
	    
	    prefEdit.commit();
	}
	
	/**
	 * Returns the CRC32 of the string's bytes in the platform default charset, cast to int, so
	 * values above 2^31-1 turn negative (0xFFFFFFFF becomes -1). Results are cached per string, so
	 * the same id always yields the same request code. Distinct strings can share a CRC and
	 * therefore a request code.
	 */
	private static int StringToCRC(String message)
	{
		int output = 0;
		
		if(m_cachedCRCs.containsKey(message))
		{
			output = m_cachedCRCs.get(message);
		}
		else
		{
			// create CRC
			byte[] byteBuffer = message.getBytes();
			Checksum crc = new CRC32();
			crc.update(byteBuffer, 0, byteBuffer.length);
			output = (int) crc.getValue();
			
			// store CRC
			m_cachedCRCs.put(message, output);
		}
		
		return output;
	}
	
	
	public static void ScheduleNotificationParams(String param, String value)
	{
		HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "Added Parameter " + param + " / " + value);
		m_notificationParams.put(param, value);
	}

			
	public static void ScheduleNotification(String message, long timeLong, String type, String id)
	{
		HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "Registering notification, message = " + message + " type = " + type + " id = " + id);
		
		// get Android context
		Context appContext = ActivityGame.GetAppContext();

		// The parameters travel with the notification into the intent that opens the game.
		ArrayList<StringPair> deepLinkingData = new ArrayList<StringPair>();
		for(Map.Entry<String, String> param : m_notificationParams.entrySet())
		{
			deepLinkingData.add(new StringPair(param.getKey(), param.getValue()));
		}
		if(!m_notificationParams.isEmpty()) 
		{
			m_notificationParams.clear();
		}
		
		// create key value
		int requestCode = 0;
		
		// With no id, the trigger time in milliseconds becomes the key, so two id-less
		// notifications for the same moment share one request code.
		if(id == null || id.isEmpty())
		{
			// Stored under the same key, so that a cancel by type, or of all alarms, finds it again.
			id = "" + timeLong;
			requestCode = StringToCRC(id);
		}
		else
		{
			requestCode = StringToCRC(id);
		}
		
		// create intent & set our notification data
        Intent intent = new Intent(appContext, LocalNotificationReciever.class);
		intent.putExtra(MESSAGE_ID, message);
		intent.putExtra(NOTIF_BUNDLE_ID, deepLinkingData);
		
		// create pending intent for the notification & assign to intent
		// With FLAG_UPDATE_CURRENT, scheduling again under the same request code reuses the
		// pending intent with the new message, and AlarmManager replaces the earlier alarm instead
		// of adding a second one.
		PendingIntent pending = PendingIntent.getBroadcast(appContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// create alarm & schedule
		AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, timeLong, pending);
		
		// store ID for removing later
		m_activeAlarms.put(id, type);
		
		// cache to storage structure
		WriteActiveAlarms();
	}
	
	// CancelNotificationByID()
	// -- cancel a notification
	private static void CancelNotificationByID(String identifier)
	{
		HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "CancelNotificationByID " + identifier);
		
		int idInt = StringToCRC(identifier);
		// get Android context
		Context appContext = ActivityGame.GetAppContext();
		
		// create intent matching the scheduled notification
        Intent intent = new Intent(appContext, LocalNotificationReciever.class);
        
       
        // look up the existing pending intent without creating a new one
		// A pending intent matches on request code and target class; extras are not compared, so
		// the message is not needed here. FLAG_NO_CREATE returns null instead of creating one when
		// nothing is scheduled.
		PendingIntent pending = PendingIntent.getBroadcast(appContext, idInt, intent, PendingIntent.FLAG_NO_CREATE);
		
		if(pending != null)
		{
			HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "Cancelling notification success " + identifier);
			AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pending);
		}
		else
		{
			HLDebug.LogError(HLDebug.TAG_NOTIFICATIONS, "Failed to cancel notification, " + identifier + " not found.");
		}
	}
	
	public static void CancelNotification(String type, String id)
	{
		HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "CancelNotification " + type + " / " + id);
		// Returns early when no stored alarm has this type, so storage is only rewritten when a
		// match may exist.
		if(m_activeAlarms.containsValue(type))
		{
			Iterator<Map.Entry<String, String>> alarmIt = m_activeAlarms.entrySet().iterator();
		    while (alarmIt.hasNext())
		    {
		        Map.Entry<String, String> pairs = alarmIt.next();
		        
		        // Matches when type and id are both equal or both null.
		        if((pairs.getValue() == type || (type != null && type.equals(pairs.getValue())))
		        		&& (pairs.getKey() == id || (id != null && id.equals(pairs.getKey()))))
		        {
		        	// cancel alarm
		        	CancelNotificationByID(id);
		        	
		        	// remove from storage
		        	alarmIt.remove();
		        }
		    }
		    
			// cache to storage structure
			WriteActiveAlarms();
		}
	}
	
	// CancelNotificationByType()
	// -- removes registered local notifications of the given type
	public static void CancelNotificationByType(String type)
	{
		HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "CancelNotificationByType " + type);
		if(m_activeAlarms.containsValue(type))
		{
			Iterator<Map.Entry<String, String>> alarmIt = m_activeAlarms.entrySet().iterator();
		    while (alarmIt.hasNext())
		    {
		        Map.Entry<String, String> pairs = alarmIt.next();
		        if(pairs.getValue() == type || (type != null && type.equals(pairs.getValue())))
		        {
		        	String identifier = pairs.getKey();
		        	
		        	// cancel alarm
		        	CancelNotificationByID(identifier);
		        	
		        	// remove from storage
		        	alarmIt.remove();
		        }
		    }
		    
			// cache to storage structure
			WriteActiveAlarms();
		}

	}
	
	public static void CancelAllNotifications()
	{
		HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "CancelAllNotifications");
		if(!m_activeAlarms.isEmpty())
		{
			Iterator<Map.Entry<String, String>> alarmIt = null;
			
			try 
			{
				alarmIt = m_activeAlarms.entrySet().iterator();
			}
			catch(Exception e)
			{
				HLDebug.LogError(HLDebug.TAG_NOTIFICATIONS, "CancelAllNotifications - failed to find alarmEntry, notification may be missed!");
			}
			
		    while (alarmIt != null && alarmIt.hasNext())
		    {
		    	try
		    	{
		    		Map.Entry<String, String> pairs = alarmIt.next();
		        	String identifier = pairs.getKey();
		        	
		        	// cancel alarm
		        	CancelNotificationByID(identifier);
		    	}
		    	catch(Exception e)
		    	{
		    		HLDebug.LogError(HLDebug.TAG_NOTIFICATIONS, "CancelAllNotifications - failed to query alarm contents, notification may be missed!");
		    	}
		        	
	        	// remove from storage
	        	alarmIt.remove();
		    }
		}
		m_activeAlarms.clear();
		
		// store registered alarms for future use
		WriteActiveAlarms();
	}
	
	
	public static void ParseBundle(Bundle data)
	{
		if(data != null)
		{
			// The bundle entry is cast unchecked to a list of StringPair. A null bundle leaves the
			// previous deep-linking data in place.
			m_deepLinkingData = (ArrayList<StringPair>)data.getSerializable(NOTIF_BUNDLE_ID);
		}
	}
	
	// accessors for the deep-linking data
	public static int GetNotificationsSize()
	{
		return (m_deepLinkingData == null) ? 0 : m_deepLinkingData.size();
	}
	/**
	 * Index must lie in 0..GetNotificationsSize()-1. Unlike the size accessor, this fails when no
	 * data was parsed.
	 */
	public static String GetNotificationsKey(int index)
	{
		return m_deepLinkingData.get(index).getKey();
	}
	
	public static String GetNotificationsValue(int index)
	{
		return m_deepLinkingData.get(index).getValue();
	}
	
}
