/*
 * Keeps analytics state in static fields: Init starts Metrics against a URL assembled by
 * HiddenString, opens a session, hooks a touch listener on the game window and sends one
 * device_config event. SendEvent drops events and logs an error until Init has succeeded. Touch
 * points are logged only while the screen named by SetTouchMetricsScreenAndActivity has touch
 * metrics enabled. StartSession and EndSession toggle a single session flag, so repeated calls do
 * nothing.
 */
package com.calvotor.kingdomconquest3.analytics;

import android.view.MotionEvent;
import android.view.View;

import com.calvotor.hardlight.security.Security;
import com.calvotor.hlsdk.identification.Session;
import com.calvotor.hlsdk.metrics.Metrics;
import com.calvotor.hlsdk.utilities.HiddenString;
import com.calvotor.kingdomconquest3.ActivityGame;
import com.calvotor.kingdomconquest3.HLDebug;

public final class HLAnalyticsInterface
{
	private static boolean m_analyticsInitialized = false;
	private static boolean m_sessionStarted = false;
	
	
	// For touch event (heat map) analytics
	private static String m_currentTouchMetricsScreen = "";
	private static boolean m_sendTouchMetricsInCurrentScreen = false;
	
	
	
	public static void Init(final boolean firstRun)
	{
		// On failure analytics stays uninitialized, so later SendEvent and session calls become
		// no-ops.
		final boolean success = Metrics.init(1, getURL());
				
		if(success == false )
		{
			final com.calvotor.hlsdk.error.Error.Type errorType = com.calvotor.hlsdk.error.Error.getLastError();
			HLDebug.LogError(HLDebug.TAG_ANALYTICS, "Failed to initialise Metrics. Error: " + errorType.toString());
			m_analyticsInitialized = false;
		}
		else
		{
			// Set first, because StartSession only starts a session once analytics is initialized.
			m_analyticsInitialized = true;
			StartSession();

		    ActivityGame.GetActivity().getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
		        	// Only the first finger going down is recorded; moves, releases and extra
		        	// pointers are ignored.
		        	if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		        	{
		        		if (m_sendTouchMetricsInCurrentScreen)
		        		{
		        			// Coordinates are truncated to short, and size and pressure are scaled
		        			// to whole percent, e.g. a pressure of 0.57 is sent as 57.
		        			Metrics.logTouchEvent(m_currentTouchMetricsScreen, (short)event.getX(), (short)event.getY(), (int)(event.getSize() * 100), (int)(event.getPressure() * 100));
		        			
		        			HLDebug.LogError(HLDebug.TAG_ANALYTICS, "TOUCH EVENT IN " + m_currentTouchMetricsScreen + " : X= " + (short)event.getX() + ",Y= " + (short)event.getY() + ", Size= " + (int)(event.getSize() * 100) + ", Pressure= " + (int)(event.getPressure() * 100));
		        		}
		        	}
		        	
		        	// Returning false leaves the touch unconsumed, so the game still receives it.
		        	return false;
		        	
		        }});		    	
						
			
			if( Security.init() )
			{
				final String processorBrand = Security.detect_processor_brand();
				final String processorVendor = Security.detect_processor_vendor();
				final String superuserDetected = Security.detect_superuser();			

				AnalyticsEvent deviceInfoEvent = new AnalyticsEvent("device_config");
				deviceInfoEvent.AddParameter("OS", "Android");
				// Each Security value is added only when non-null, so the event may carry just the
				// OS parameter.
				if (superuserDetected != null) deviceInfoEvent.AddParameter("rooted", superuserDetected);
				if (processorBrand != null) deviceInfoEvent.AddParameter("cpuBrand", processorBrand);
				if (processorVendor != null) deviceInfoEvent.AddParameter("cpuVendor", processorVendor);				
				deviceInfoEvent.Send();
			}
		}
	}
  
	private static String getURL() 
	{
		return new HiddenString().h().t().t().p().colon().forward_slash().forward_slash()
				.a().n().a().l().y().t().i().c().s().dot().d().a().r().k().dash().e().m()
				.p().i().r().e().dot().c().o().fin();
	}	  
	

	public static void SetTouchMetricsScreenAndActivity(boolean currScreenHasTouchMetricsEnabled, String currScreenActivityName)
	{
		// The outgoing screen's touch events are closed before the new screen replaces it, and
		// only if that screen was recording.
		if (m_sendTouchMetricsInCurrentScreen)
			Metrics.closeTouchEvents(m_currentTouchMetricsScreen);
				
		m_sendTouchMetricsInCurrentScreen = currScreenHasTouchMetricsEnabled;
		m_currentTouchMetricsScreen = currScreenActivityName;
	}
		
	public static void SendEvent(final AnalyticsEvent evt)
	{
		if (m_analyticsInitialized == false)
			HLDebug.LogError(HLDebug.TAG_ANALYTICS, "Losing analytics data? Analytics not initialized.");
		else
		{
			HLDebug.Log(HLDebug.TAG_ANALYTICS, "New Event - " + evt.GetType());
			evt.Send();
		}
	}
	
	public static void StartSession()
	{
		// This guard means a session starts only once per initialization, and EndSession must run
		// before another session can start.
		if(m_analyticsInitialized == true && m_sessionStarted == false)
		{
			Session.start();
			m_sessionStarted = true;
		}		
	}
	
	public static void EndSession()
	{
		if(m_analyticsInitialized == true && m_sessionStarted == true)
		{
			Session.end();
			m_sessionStarted = false; 			
		}
	}
}
