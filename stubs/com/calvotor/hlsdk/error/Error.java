/*
 * Stand-in for the studio's HLSDK error state: the type of the last failure of an HLSDK call.
 */
package com.calvotor.hlsdk.error;

public class Error
{
	public enum Type
	{
		NONE,
		INVALID_PARAMETER,
		NOT_INITIALIZED,
		INVALID_STATE
	}

	private static Type s_lastError = Type.NONE;

	public static Type getLastError()
	{
		return s_lastError;
	}

	/**
	 * Records the failure and returns false, for the other stand-ins to return.
	 */
	public static boolean setLastError(Type type)
	{
		s_lastError = type;
		return false;
	}
}
