/*
 * Stand-in for the studio's HLSDK platform identifiers.
 */
package com.calvotor.hlsdk.identification;

public class Platform
{
	public enum Type
	{
		GOOGLE
	}
}
