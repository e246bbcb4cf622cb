/*
 * Logging facade with one tag constant per subsystem. All five methods have empty bodies, so calls
 * to them do nothing, though callers still build the message strings they pass in.
 */
package com.calvotor.kingdomconquest3;

public final class HLDebug
{
	public static final boolean DEBUG_ENABLED = false;

	// LOG TAGS
	public static final String TAG_GENERAL			= "HL_GENERAL";
	public static final String TAG_SOCIAL			= "HL_SOCIAL";
	public static final String TAG_CLOUD			= "HL_CLOUD";
	public static final String TAG_ADS				= "HL_ADS";
	public static final String TAG_BILLING			= "HL_BILLING";
	public static final String TAG_WEBVIEW			= "HL_WEBVIEW";
	public static final String TAG_NOTIFICATIONS 	= "HL_NOTIFICATIONS";
	public static final String TAG_ANALYTICS 		= "HL_ANALYTICS";
	public static final String TAG_GPG 				= "HL_GPG";

	public static void Log(String tag, String msg)
	{
	}

	public static void LogWarn(String tag, String msg)
	{
	}

	public static void LogError(String tag, String msg)
	{
	}

	public static void PrintStackTrace()
	{
	}

	public static void ForceException(String msg)
	{
	}
}
