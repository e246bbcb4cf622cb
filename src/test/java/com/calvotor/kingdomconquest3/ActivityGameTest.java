/*
 * Robolectric tests that launch ActivityGame through GameHost and check what reaches Unity, the
 * HLSDK log, shared preferences and the Android shadows. GameHost reads Unity messages and HLSDK
 * records back from the log, so within one test the counts add up across repeated launches and
 * lifecycle steps.
 */
package com.calvotor.kingdomconquest3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calvotor.kingdomconquest3.store.HLStoreInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ActivityGameTest
{
	@Test
	public void StartRegistersRecordsFirstRunAndJoinsTheStore()
	{
		GameHost.Launch();
		assertEquals(1, GameHost.UnityMessages("OnGCMRegistration").size());
		assertFalse(GameHost.UnityMessages("OnGCMRegistration").get(0).isEmpty());
		assertTrue(GameHost.HlsdkRecords().toString().contains("register game=" + TokenMap.HLSDK_GAME_ID));
		assertTrue(GameHost.HlsdkRecords().toString().contains("event device_config {OS=Android"));
		SharedPreferences prefs = ActivityGame.GetPreferences();
		// getBoolean's default of true would come back if the key were missing, so false proves
		// the first launch wrote it.
		assertFalse(prefs.getBoolean("firstrun", true));

		// A second launch must leave the flag false.
		GameHost.Launch();
		assertFalse(prefs.getBoolean("firstrun", true));
		// No billing service answers here, so the store reports an error instead of throwing.
		assertEquals(3, HLStoreInterface.GetProductInfo("gems"));
		// Default qualifiers give a phone-sized screen, unlike the xlarge one in
		// LargeScreenIsTablet.
		assertFalse(ActivityGame.IsTabletDevice());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void LargeScreenIsTablet()
	{
		// The xlarge qualifier makes the screen large enough to count as a tablet.
		GameHost.Launch();
		assertTrue(ActivityGame.IsTabletDevice());
	}

	@Test
	public void PauseAndResumeReachUnityAndTheSessionUnlessAnActivityWasLaunched()
	{
		ActivityController<ActivityGame> game = GameHost.Launch();
		game.pause();
		assertEquals(1, GameHost.UnityMessages("OnApplicationPaused").size());
		assertTrue(GameHost.HlsdkRecords().contains("session end"));
		game.resume();
		// Two resumes by now: the one during launch and this one.
		assertEquals(2, GameHost.UnityMessages("OnApplicationResumed").size());
		// The resume ends with a new session start as the newest HLSDK record.
		assertEquals("session start", GameHost.HlsdkRecords().get(GameHost.HlsdkRecords().size() - 1));

		// After an activity launch is registered, the next pause and resume send nothing to Unity,
		// so the counts stay 1 and 2.
		ApplicationLifecycle.RegisterActivityLaunch();
		game.pause().resume();
		assertEquals(1, GameHost.UnityMessages("OnApplicationPaused").size());
		assertEquals(2, GameHost.UnityMessages("OnApplicationResumed").size());
		// The skip applies once: the following pause is reported again, making 2.
		game.pause();
		assertEquals(2, GameHost.UnityMessages("OnApplicationPaused").size());
	}

	@Test
	public void AdvertisingIdIsStoredAndRestored()
	{
		GameHost.Launch();
		assertTrue(HLUtils.DeviceIdReady());
		// The ID is written to preferences under advertising_id_key.
		HLUtils.SetAdvertisingID("ad-1", false);
		SharedPreferences prefs = ActivityGame.GetPreferences();
		assertEquals("ad-1", prefs.getString("advertising_id_key", null));

		HLUtils.SetAdvertisingID("ad-2", true);
		// Preferences are overwritten after the set, so restoring must take its values from them:
		// ad-1 and false, not ad-2 and true.
		prefs.edit().putString("advertising_id_key", "ad-1").putBoolean("advertising_lat_key", false).commit();
		HLUtils.RestoreAdvertisingID();
		assertEquals("ad-1", HLUtils.GetDeviceID());
		assertFalse(HLUtils.GetDeviceLAT());

		prefs.edit().clear().commit();
		HLUtils.SetAdvertisingID("ad-3", true);
		// With nothing stored, restoring keeps the values set in memory, ad-3 and true.
		prefs.edit().clear().commit();
		HLUtils.RestoreAdvertisingID();
		assertEquals("ad-3", HLUtils.GetDeviceID());
		assertTrue(HLUtils.GetDeviceLAT());
	}

	@Test
	public void LocaleAndResourcesAreRead()
	{
		GameHost.Launch();
		// Each default locale maps to a code; Taiwan counts as China and the UK falls to other.
		Locale[] locales = { Locale.US, new Locale("ja"), Locale.KOREA, Locale.TAIWAN, Locale.UK };
		int[] expected = { HLUtils.LOCALE_US, HLUtils.LOCALE_JAPAN, HLUtils.LOCALE_KOREA, HLUtils.LOCALE_CHINA, HLUtils.LOCALE_OTHER };
		for(int i = 0; i < locales.length; i++)
		{
			Locale.setDefault(locales[i]);
			assertEquals(locales[i].toString(), expected[i], HLUtils.GetCurrentLocale());
		}
		// The loop leaves Locale.UK as default, so every string form below reads as British.
		assertEquals("en_GB", HLUtils.GetCurrentLocaleString());
		assertEquals("en_GB", HLPluginInterface.GetDeviceLocale());
		assertEquals("GB", HLPluginInterface.GetDeviceCountryCode());
		assertEquals("United Kingdom", HLPluginInterface.GetDeviceRegion());
		// A found resource has a non-zero ID, while an unknown name gives 0.
		assertNotEquals(0, ActivityGame.GetResId("app_name", "string"));
		assertNotEquals(0, HLUtils.GetResId("notification_icon", "drawable", ActivityGame.GetAppContext()));
		assertEquals(0, HLUtils.GetResId("missing", "drawable", ActivityGame.GetAppContext()));
	}

	@Test
	public void BrowserOpensWithoutPausingAndAlertShows()
	{
		ActivityController<ActivityGame> game = GameHost.Launch();
		// Opening a URL starts a VIEW activity and counts as a launched activity, so the pause and
		// resume that follow send nothing to Unity.
		assertTrue(HLUtils.OpenAppUrl("https://example.com/news"));
		Intent browser = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://example.com/news"), browser.getData());
		game.pause().resume();
		assertTrue(GameHost.UnityMessages("OnApplicationPaused").isEmpty());

		HLUtils.AlertWindow("Castle", "Your castle is ready", "OK");
		// Runs work posted to the main thread, where the alert is shown.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Castle", shadowOf(dialog).getTitle().toString());
		assertEquals("Your castle is ready", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
