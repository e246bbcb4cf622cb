/*
 * Stand-in for Unity's UnityPlayer, which only the Unity engine provides. It writes each message
 * that the plug-in sends to a Unity object to android.util.Log under the tag "Unity", as
 * "object.method: message", so runs and tests can read them.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static final String LOG_TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i(LOG_TAG, gameObject + "." + method + ": " + message);
	}
}
