/*
 * Checks that analytics reach the HLSDK log only once the game has launched. An event sent earlier
 * leaves no record, even after launch, while later events are recorded with their parameters.
 * Touches on the game's window are recorded only while touch metrics are switched on. Records
 * picks out HlsdkRecords entries by prefix, and Touch builds each MotionEvent so that its
 * position, size and pressure can be seen in the expected record.
 */
package com.calvotor.kingdomconquest3.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calvotor.kingdomconquest3.ActivityGame;
import com.calvotor.kingdomconquest3.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HLAnalyticsInterfaceTest
{
	@Test
	public void EventsSessionAndTouchesReachMetricsOnceInitialised()
	{
		AnalyticsEvent early = new AnalyticsEvent("too_early");
		HLAnalyticsInterface.SendEvent(early);
		assertTrue(GameHost.HlsdkRecords().isEmpty());

		GameHost.Launch();
		assertTrue(GameHost.HlsdkRecords().contains("session start"));
		AnalyticsEvent levelUp = new AnalyticsEvent("level_up");
		levelUp.AddParameter("level", "2");
		// A second value for the same key replaces the first, so the record shows level=3 alone.
		levelUp.AddParameter("level", "3");
		HLAnalyticsInterface.SendEvent(levelUp);
		HLAnalyticsInterface.SendEvent(new AnalyticsEvent("shop_opened"));
		assertEquals(Collections.emptyList(), Records("too_early"));
		assertEquals(Collections.singletonList("event level_up {level=3}"), Records("event level_up"));
		assertEquals(Collections.singletonList("event shop_opened"), Records("event shop_opened"));

		View decor = ActivityGame.GetActivity().getWindow().getDecorView();
		// With metrics off, the down touch on "Loading" leaves no record; the same holds later for
		// "Battle".
		HLAnalyticsInterface.SetTouchMetricsScreenAndActivity(false, "Loading");
		Touch(decor, MotionEvent.ACTION_DOWN);
		HLAnalyticsInterface.SetTouchMetricsScreenAndActivity(true, "Map");
		Touch(decor, MotionEvent.ACTION_DOWN);
		Touch(decor, MotionEvent.ACTION_UP);
		HLAnalyticsInterface.SetTouchMetricsScreenAndActivity(false, "Battle");
		Touch(decor, MotionEvent.ACTION_DOWN);
		// Worked example: x=40 and y=70 come straight from the event, size 0.25 is recorded as 25
		// and pressure 0.5 as 50. The up touch gives the separate "touch close Map" record.
		assertEquals(Collections.singletonList("touch Map x=40 y=70 size=25 pressure=50"), Records("touch Map"));
		assertEquals(Collections.singletonList("touch close Map"), Records("touch close"));
		assertEquals(Collections.emptyList(), Records("touch Loading"));
		assertEquals(Collections.emptyList(), Records("touch Battle"));
	}

	private static void Touch(View view, int action)
	{
		long now = SystemClock.uptimeMillis();
		// obtain takes pressure before size, so 0.5f is the pressure and 0.25f is the size.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 40, 70, 0.5f, 0.25f, 0, 1, 1, 0, 0));
	}

	private static java.util.List<String> Records(String prefix)
	{
		java.util.List<String> found = new java.util.ArrayList<String>();
		for(String record : GameHost.HlsdkRecords())
		{
			if(record.startsWith(prefix))
			{
				found.add(record);
			}
		}
		return found;
	}
}
