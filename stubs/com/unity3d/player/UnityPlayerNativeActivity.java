/*
 * Stand-in for Unity's UnityPlayerNativeActivity, the activity that hosts the Unity engine. Here
 * it is a plain Activity: there is no engine to start.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity
{
}
