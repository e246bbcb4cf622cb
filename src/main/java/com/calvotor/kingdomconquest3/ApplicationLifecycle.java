/*
 * Separates real app pauses from those caused by the game opening another activity:
 * RegisterActivityLaunch sets a flag so pauses are ignored and the next resume only clears it.
 * Otherwise a pause ends the analytics session and a resume starts one, each also messaging Unity.
 */
package com.calvotor.kingdomconquest3;

import com.calvotor.kingdomconquest3.analytics.HLAnalyticsInterface;
import com.unity3d.player.UnityPlayer;

public final class ApplicationLifecycle
{
	/**
	 * Only onResume clears it, so every onPause before that resume is ignored.
	 */
	private static boolean pauseTracking = false;

	public static void RegisterActivityLaunch()
	{
		pauseTracking = true;
		HLDebug.Log(HLDebug.TAG_BILLING, "ApplicationLifecycle - Activity Launch!");
	}
	
	public static void onPause()
	{
		if(pauseTracking)
		{
			HLDebug.Log(HLDebug.TAG_BILLING, "ApplicationLifecycle - onPause Ignored!");
		}
		else
		{	
			HLAnalyticsInterface.EndSession();
			UnityPlayer.UnitySendMessage(TokenMap.UNITY_PLUGIN_NAME, "OnApplicationPaused", "");
		}
	}
	
	public static void onResume()
	{
		if(pauseTracking)
		{
			pauseTracking = false;
			HLDebug.Log(HLDebug.TAG_BILLING, "ApplicationLifecycle - Returned to main activity!");
		}
		else
		{
			HLAnalyticsInterface.StartSession();
			UnityPlayer.UnitySendMessage(TokenMap.UNITY_PLUGIN_NAME, "OnApplicationResumed", "");
		}
	}
}
