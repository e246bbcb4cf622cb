package com.calvotor.kingdomconquest3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Android side for the tests: launches ActivityGame as the launcher does, and reads
 * what the stand-ins wrote for Unity and the HLSDK.
 */
public final class GameHost
{
	/**
	 * Starts the launcher activity that the manifest names, then runs its start-up task once the
	 * activity is up, as the slow network calls of that task make it on a device.
	 */
	public static ActivityController<ActivityGame> Launch()
	{
		return Launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	public static ActivityController<ActivityGame> Launch(Intent intent)
	{
		assertEquals(ActivityGame.class.getName(), intent.getComponent().getClassName());
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<ActivityGame> game = Robolectric.buildActivity(ActivityGame.class, intent).setup();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return game;
	}

	/**
	 * The messages that the plug-in sent to Unity's NativePlugin object through the method.
	 */
	public static List<String> UnityMessages(String method)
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
	public static List<String> HlsdkRecords()
	{
		List<String> records = new ArrayList<String>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("HLSDK"))
		{
			records.add(item.msg);
		}
		return records;
	}
}
