/*
 * Constants shared across the app: the Unity object name that native messages target, the SDK game
 * ID, push and store key values, and strings used for web view options.
 */
package com.calvotor.kingdomconquest3;

public class TokenMap
{
	/**
	 * Every UnitySendMessage call in these files targets this object name.
	 */
	public static final String UNITY_PLUGIN_NAME = "NativePlugin";
	public static final String HLSDK_GAME_ID = "0000000008";
	public static final String GCM_API_KEY = "YOUR_GCM_API_KEY";
	/**
	 * ActivityGame passes this to gcm.register when requesting the push token.
	 */
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * The store's Base64 X.509 public key that purchase signatures are verified against.
	 */
	public static final String GCM_BASE64_RSA = "YOUR_GCM_BASE64_RSA";
	public static final String WEBVIEW_URL = "url";
	public static final String WEBVIEW_HTML = "html";
	public static final String WEBVIEW_BASE_URL = "baseUrl";
	public static final String WEBVIEW_EXIT_COMMAND = "exitCommand";
	public static final String WEBVIEW_ALLOW_EXTERNAL = "allowExternal";
}
