/*
 * Collects an event type plus optional string parameters and sends them through Metrics, logging
 * the library's last error when the send fails.
 */
package com.calvotor.kingdomconquest3.analytics;

import com.calvotor.hlsdk.metrics.Metrics;
import com.calvotor.kingdomconquest3.HLDebug;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent
{
	private static final boolean USE_HLMETRIC = true; 
	
	private boolean m_hasParams;
	private final String m_eventType;
	private final Map<String, String> m_eventMap;
	
	public AnalyticsEvent(String eventType)
	{
		m_hasParams = false;
		m_eventType = eventType;
		m_eventMap = new HashMap<String, String>();	
	}
	
	/**
	 * Sets the flag so Send uses the parameter overload of logEvent; a repeated key replaces the
	 * earlier value in the map.
	 */
	public void AddParameter(String key, String value)
	{
		m_hasParams = true;
		m_eventMap.put(key, value);
	}
	
	public String GetType()
	{
		return m_eventType;
	}
	
	public void Send()
	{
		boolean sent = false;
		
		if(USE_HLMETRIC)
		{
			if (m_hasParams)
			{
				sent = Metrics.logEvent(m_eventType, m_eventMap);
			}
			else // no params, just send type
			{
				sent = Metrics.logEvent(m_eventType);
			}

			// A false return from logEvent means the event was not recorded, and the reason is
			// read from the library's last error.
			if(sent == false)
			{
				final com.calvotor.hlsdk.error.Error.Type errorType = com.calvotor.hlsdk.error.Error.getLastError();
				HLDebug.LogError(HLDebug.TAG_ANALYTICS, "Failed to send analytics event. Error: " + errorType.toString());		
			}
		}
	}
}
