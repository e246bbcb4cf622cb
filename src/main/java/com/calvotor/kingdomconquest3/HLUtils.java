/*
 * Static helpers for the game's Java side: mapping the default locale to a game locale code,
 * keeping the advertising ID and limit-ad-tracking flag in static fields mirrored to shared
 * preferences, opening URLs, showing a one-button alert and looking up resource IDs by name. The
 * advertising ID starts as a failure marker; SetAdvertisingID stores a fetched value and
 * RestoreAdvertisingID reloads the last saved one. The URL openers tell ApplicationLifecycle
 * first, so leaving for the browser is not counted as a session end. Methods that use ActivityGame
 * need its onCreate to have run.
 */
package com.calvotor.kingdomconquest3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Locale;

public final class HLUtils
{
	/**
	 * Each code is a single bit, and GetCurrentLocale returns exactly one of them.
	 */
	public final static int LOCALE_OTHER = 0x01;
	public final static int LOCALE_US = 0x02;
	public final static int LOCALE_JAPAN = 0x08;
	public final static int LOCALE_KOREA = 0x10;
	public final static int LOCALE_CHINA = 0x20;
	
	private static final String AD_ID_FAILURE = "idnotsupported";
	private static final String AD_ID_PREFS_KEY = "advertising_id_key";
	private static final String AD_LAT_PREFS_KEY = "advertising_lat_key";
	
	/**
	 * DeviceIdReady is true once this field holds any string object other than this constant.
	 */
	private static String m_advertisingID = AD_ID_FAILURE;
	/**
	 * Defaults to true until a value is set or restored.
	 */
	private static boolean m_limitAdTracking = true;

	public static int GetCurrentLocale()
	{
		int gameLocale = HLUtils.LOCALE_OTHER;
		
		Locale curLocale = Locale.getDefault();
		// Locale.equals compares language, country and variant, so en_GB falls through to
		// LOCALE_OTHER, while zh_TW matches Locale.TAIWAN and gives LOCALE_CHINA.
		if(curLocale.equals(Locale.US))
		{
			gameLocale = HLUtils.LOCALE_US;
		}
		else if(curLocale.equals(Locale.JAPAN) || curLocale.equals(Locale.JAPANESE))
		{
			gameLocale = HLUtils.LOCALE_JAPAN;
		}
		else if(curLocale.equals(Locale.KOREA) || curLocale.equals(Locale.KOREAN))
		{
			gameLocale = HLUtils.LOCALE_KOREA;
		}
		else if(curLocale.equals(Locale.CHINA) || curLocale.equals(Locale.CHINESE) || 
				curLocale.equals(Locale.TAIWAN) || curLocale.equals(Locale.TRADITIONAL_CHINESE))
		{
			gameLocale = HLUtils.LOCALE_CHINA;
		}
		
		return gameLocale;
	}
	
	public static String GetCurrentLocaleString()
	{
		Locale curLocale = Locale.getDefault();
		return curLocale.toString();
	}
	
	public static void SetAdvertisingID(String id, boolean limitAdTrackingEnabled)
	{
		HLDebug.Log(HLDebug.TAG_GENERAL, "DeviceID = " + id);
		m_advertisingID = id;
		m_limitAdTracking = limitAdTrackingEnabled;
		SharedPreferences prefs = ActivityGame.GetPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AD_ID_PREFS_KEY, m_advertisingID);
		editor.putBoolean(AD_LAT_PREFS_KEY, m_limitAdTracking);
		// commit writes synchronously; ActivityGame calls this from its background task, not the
		// UI thread.
		editor.commit();
	}
	
	public static void RestoreAdvertisingID()
	{
		SharedPreferences prefs = ActivityGame.GetPreferences();
		// Restores only what an earlier SetAdvertisingID saved; otherwise both fields keep their
		// current values.
		if(prefs.contains(AD_ID_PREFS_KEY))
		{
			m_advertisingID = prefs.getString(AD_ID_PREFS_KEY, AD_ID_FAILURE);
			m_limitAdTracking = prefs.getBoolean(AD_LAT_PREFS_KEY, true);
			HLDebug.Log(HLDebug.TAG_GENERAL, "Restored advertising ID from prefs, ID = " + m_advertisingID);
		}
		else
		{
			HLDebug.LogError(HLDebug.TAG_GENERAL, "Failed to restore advertising ID, using defaults.");
		}
	}
	
	public static boolean DeviceIdReady()
	{
		return m_advertisingID != AD_ID_FAILURE;
	}
	
	public static boolean GetDeviceLAT()
	{
		return m_limitAdTracking;
	}
	
	public static String GetDeviceID()
	{
		return m_advertisingID;
	}
	
	public static boolean OpenAppUrl(String URL)
	{
		try
		{
			ApplicationLifecycle.RegisterActivityLaunch();
			Intent browserActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
			ActivityGame.GetActivity().startActivity(browserActivity);
			return true;
		}
		catch(Exception exception)
		{
			HLDebug.LogError(HLDebug.TAG_GENERAL, "Failed to OpenURL - " + exception.getMessage());
			return false;
		}
	}
	
	public static void AlertWindow(final String title, final String message, final String btnText)
	{
		// The dialog is built and shown on the UI thread, so this can be called from any thread.
		ActivityGame.GetActivity().runOnUiThread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityGame.GetActivity());
					builder.setTitle(title);
					builder.setMessage(message);
					builder.setPositiveButton(btnText,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		);
	}
	
	/**
	 * Same steps as OpenAppUrl, but the caller gets no success result.
	 */
	public static void OpenURL(String url)
	{
		try
		{
			ApplicationLifecycle.RegisterActivityLaunch();
			Intent browserActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			ActivityGame.GetActivity().startActivity(browserActivity);
		}
		catch(Exception exception)
		{
			HLDebug.LogError(HLDebug.TAG_GENERAL, "Failed to OpenURL - " + exception.getMessage());
		}
	}	
	
	public static int GetResId(String id, String type, Context context)
	{
		// Returns 0 when no resource matches the name and type.
		return  context.getResources().getIdentifier(id, type, context.getPackageName());
	}
	
	
}
