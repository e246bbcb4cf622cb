/*
 * Holds fixed version constants: a release number, a bundle number and a build identifier string.
 */
package com.calvotor.hlsdk.version;

public class Version
{
	public static final String NUMBER = "3.2.8";
	public static final int BUNDLE = 1605191426;
	public static final String BUILD = "0c67774aeddb6de993654af688e07ef3d043daf0";
};
