package com.calvotor.kingdomconquest3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Android side for the tests: launches ActivityGame as the launcher does, and reads
 * what the stand-ins wrote for Unity and the HLSDK.
 */
final class GameHost
{
	/**
	 * Starts the launcher activity that the manifest names and waits for its start-up task,
	 * which ends by sending OnGCMRegistration.
	 */
	static ActivityController<ActivityGame> Launch()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(ActivityGame.class.getName(), launch.getComponent().getClassName());
		int registrations = UnityMessages("OnGCMRegistration").size();
		ActivityController<ActivityGame> game = Robolectric.buildActivity(ActivityGame.class, launch).setup();
		WaitFor("OnGCMRegistration", registrations + 1);
		return game;
	}

	/**
	 * Idles the main looper until Unity has received count messages of the method.
	 */
	static void WaitFor(String method, int count)
	{
		long deadline = System.currentTimeMillis() + 20000;
		while(UnityMessages(method).size() < count && System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("Unity waited for " + method, UnityMessages(method).size() >= count);
	}

	/**
	 * The messages that the plug-in sent to Unity's NativePlugin object through the method.
	 */
	static List<String> UnityMessages(String method)
	{
		List<String> messages = new ArrayList<String>();
		String prefix = TokenMap.UNITY_PLUGIN_NAME + "." + method + ": ";
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			if(item.msg.startsWith(prefix))
			{
				messages.add(item.msg.substring(prefix.length()));
			}
		}
		return messages;
	}

	/**
	 * What the HLSDK stand-ins would have sent to the studio's servers.
	 */
	static List<String> HlsdkRecords()
	{
		List<String> records = new ArrayList<String>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("HLSDK"))
		{
			records.add(item.msg);
		}
		return records;
	}
}
