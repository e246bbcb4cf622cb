/*
 * Static helpers that report the device's default locale as strings for the game, logging each
 * call and its result under the general debug tag.
 */
package com.calvotor.kingdomconquest3;

import java.util.Locale;

public class HLPluginInterface
{
	public static String GetDeviceLocale()
	{
		HLDebug.Log(HLDebug.TAG_GENERAL, "GetDeviceLocale()");
		// Joins the language and country codes with an underscore, so "en" and "US" give "en_US";
		// an empty country gives "en_".
		String locStr = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
		HLDebug.Log(HLDebug.TAG_GENERAL, "GetDeviceLocale() => " + locStr);
		return locStr;
	}
	
	public static String GetDeviceCountryCode()
	{
		HLDebug.Log(HLDebug.TAG_GENERAL, "GetDeviceCountryCode()");
		String locStr = Locale.getDefault().getCountry();
		HLDebug.Log(HLDebug.TAG_GENERAL, "GetDeviceCountryCode() => " + locStr);
		return locStr;
	}
	
	public static String GetDeviceRegion()
	{
		HLDebug.Log(HLDebug.TAG_GENERAL, "GetDeviceRegion()");
		// Returns the country's display name in the default locale's language rather than its
		// code, e.g. "United States" for US under English.
		String locStr = Locale.getDefault().getDisplayCountry();
		HLDebug.Log(HLDebug.TAG_GENERAL, "GetDeviceRegion() => " + locStr);
		return locStr;
	}
}
