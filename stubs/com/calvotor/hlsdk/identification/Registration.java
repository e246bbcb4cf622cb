/*
 * Stand-in for the studio's HLSDK registration, whose server is not available. It checks its input
 * as the server would and writes the registration it would send to android.util.Log (tag "HLSDK").
 */
package com.calvotor.hlsdk.identification;

import android.content.Context;
import android.util.Log;

import com.calvotor.hlsdk.error.Error;

public class Registration
{
	public static boolean register(Context context, String gameId, Platform.Type platform, Keys keys)
	{
		if(context == null || gameId == null || gameId.isEmpty() || platform == null || keys == null)
		{
			return Error.setLastError(Error.Type.INVALID_PARAMETER);
		}
		keys.generateKeyIdentifiers();
		String identifier = keys.getIdentifier();
		if(identifier == null || identifier.isEmpty())
		{
			return Error.setLastError(Error.Type.INVALID_PARAMETER);
		}
		Log.i("HLSDK", "register game=" + gameId + " platform=" + platform + " package=" + context.getPackageName()
			+ " id=" + identifier + " flag=" + keys.getFlag());
		return true;
	}
}
