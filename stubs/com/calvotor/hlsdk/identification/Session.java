/*
 * Stand-in for the studio's HLSDK play session, whose server is not available. It writes each
 * session start and end to android.util.Log (tag "HLSDK"); a start needs the previous session
 * ended, an end needs a started one.
 */
package com.calvotor.hlsdk.identification;

import android.util.Log;

import com.calvotor.hlsdk.error.Error;

public class Session
{
	private static boolean s_started = false;

	public static boolean start()
	{
		if(s_started)
		{
			return Error.setLastError(Error.Type.INVALID_STATE);
		}
		s_started = true;
		Log.i("HLSDK", "session start");
		return true;
	}

	public static boolean end()
	{
		if(!s_started)
		{
			return Error.setLastError(Error.Type.INVALID_STATE);
		}
		s_started = false;
		Log.i("HLSDK", "session end");
		return true;
	}
}
