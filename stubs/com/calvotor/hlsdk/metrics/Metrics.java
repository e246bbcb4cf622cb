/*
 * Stand-in for the studio's HLSDK metrics client, whose analytics server is not available. It
 * checks its state and input as the client would and writes each record it would send to
 * android.util.Log (tag "HLSDK").
 */
package com.calvotor.hlsdk.metrics;

import android.util.Log;

import com.calvotor.hlsdk.error.Error;

import java.util.Map;
import java.util.TreeMap;

public class Metrics
{
	private static String s_url = null;

	public static boolean init(int version, String url)
	{
		if(url == null || url.isEmpty())
		{
			return Error.setLastError(Error.Type.INVALID_PARAMETER);
		}
		s_url = url;
		Log.i("HLSDK", "metrics init version=" + version);
		return true;
	}

	public static boolean logEvent(String type)
	{
		return record(type, "event " + type);
	}

	public static boolean logEvent(String type, Map<String, String> params)
	{
		if(params == null)
		{
			return Error.setLastError(Error.Type.INVALID_PARAMETER);
		}
		return record(type, "event " + type + " " + new TreeMap<String, String>(params));
	}

	public static boolean logTouchEvent(String screen, short x, short y, int size, int pressure)
	{
		return record(screen, "touch " + screen + " x=" + x + " y=" + y + " size=" + size + " pressure=" + pressure);
	}

	public static boolean closeTouchEvents(String screen)
	{
		return record(screen, "touch close " + screen);
	}

	private static boolean record(String name, String line)
	{
		if(s_url == null)
		{
			return Error.setLastError(Error.Type.NOT_INITIALIZED);
		}
		if(name == null || name.isEmpty())
		{
			return Error.setLastError(Error.Type.INVALID_PARAMETER);
		}
		Log.i("HLSDK", line);
		return true;
	}
}
