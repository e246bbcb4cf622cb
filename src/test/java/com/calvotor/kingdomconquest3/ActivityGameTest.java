package com.calvotor.kingdomconquest3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityGameTest
{
	@Test
	public void StartRegistersForPushWithUnity()
	{
		GameHost.Launch();
		assertEquals(1, GameHost.UnityMessages("OnGCMRegistration").size());
		assertFalse(GameHost.UnityMessages("OnGCMRegistration").get(0).isEmpty());
	}
}
