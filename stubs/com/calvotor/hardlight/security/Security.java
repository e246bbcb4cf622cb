/*
 * Stand-in for the studio's native security library. It loads nothing: init() succeeds, and the
 * detections read what Java can see of the device.
 */
package com.calvotor.hardlight.security;

import android.os.Build;

import java.io.File;

public class Security
{
	public static boolean init()
	{
		return true;
	}

	public static String detect_processor_brand()
	{
		return Build.HARDWARE;
	}

	public static String detect_processor_vendor()
	{
		return System.getProperty("os.arch");
	}

	public static String detect_superuser()
	{
		for(String dir : new String[] { "/system/bin", "/system/xbin", "/sbin" })
		{
			if(new File(dir, "su").exists())
			{
				return "true";
			}
		}
		return "false";
	}
}
