/*
 * Unity host activity that, on create, records a first-run flag in shared preferences, installs
 * the billing service, starts background services, measures whether the screen is tablet-sized and
 * enters immersive full-screen mode. It stores itself and the application context in static fields
 * that its static getters and helpers such as HLUtils read, so those getters work only after
 * onCreate has run. A background task fetches the advertising ID, registers with the SDK,
 * initializes analytics and tries up to five times to get a push token, which it passes to Unity.
 * Pause and resume go to ApplicationLifecycle, and notification extras from the launching or a new
 * intent go to HLNotificationInterface.
 */
package com.calvotor.kingdomconquest3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calvotor.hlsdk.identification.Keys;
import com.calvotor.hlsdk.identification.Platform;
import com.calvotor.hlsdk.identification.Registration;
import com.calvotor.kingdomconquest3.analytics.HLAnalyticsInterface;
import com.calvotor.kingdomconquest3.notifications.HLNotificationInterface;
import com.calvotor.kingdomconquest3.store.HLBillingService;
import com.calvotor.kingdomconquest3.store.HLStoreInterface;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public final class ActivityGame extends UnityPlayerNativeActivity
{
	/**
	 * Set in onCreate; GetPreferences and CalcTabletDevice dereference it, so they must not run
	 * before then.
	 */
	private static ActivityGame s_activity;
	private static Context s_appContext;
	/**
	 * True only in the process run that found no "firstrun" key; it is handed to
	 * HLAnalyticsInterface.Init.
	 */
	private static boolean s_firstRun = false;
	private static boolean s_isTablet = false;
	
	/**
	 * Empty means no token yet; the retry loop in StartupServices keeps trying while it stays
	 * empty.
	 */
	private static String s_GCMToken = "";
	private static HLBillingService s_billingService;
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		s_activity = this;
		s_appContext = getApplicationContext();
		SharedPreferences packagePrefs = ActivityGame.GetPreferences();
		// The key's presence, not its stored value, marks an earlier run, so writing false just
		// creates it; commit writes synchronously before startup goes on.
		if(!packagePrefs.contains("firstrun"))
		{
			s_firstRun = true;
			SharedPreferences.Editor editor = packagePrefs.edit();
			editor.putBoolean("firstrun", false);
			editor.commit();
		}
		HLDebug.Log(HLDebug.TAG_GENERAL, "First run = " + s_firstRun);
		// The service's helper binds through s_activity, so it is created only once that is set.
		s_billingService = new HLBillingService();
		HLStoreInterface.SetBillingService(s_billingService);
		StartupServices();
		// Reads display metrics through s_activity, so it must run after that field is set above.
		CalcTabletDevice();
		InitImmersiveMode();
		// A notification that opened the game carries its deep-linking parameters.
		HLNotificationInterface.ParseBundle(getIntent().getExtras());
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		HLNotificationInterface.ParseBundle(intent.getExtras());
	}
	
	@Override
	protected void  onStart ()
	{
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Goes through ApplicationLifecycle so a return from a browser opened by the game does not
		// start a new analytics session.
		ApplicationLifecycle.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		ApplicationLifecycle.onPause();
	}
	
	@Override
	protected void  onStop ()
	{
		super.onStop();
	}
	
	@Override
	protected void  onDestroy ()
	{
		super.onDestroy();
	}
	
	/**
	 * Initializes notifications on the UI thread, then does the blocking setup steps in order on
	 * an AsyncTask thread.
	 */
	private void StartupServices()
	{
		HLNotificationInterface.Initialize(s_appContext);
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// This lookup blocks and must not run on the main thread, which is why it sits
					// inside doInBackground.
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(s_appContext);
					HLUtils.SetAdvertisingID(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
				}
				catch(Exception e)
				{
					HLDebug.LogError(HLDebug.TAG_GENERAL, "Failed to get AdvertisingID " + e);
					// Falls back to the ID saved by an earlier SetAdvertisingID, or keeps the
					// default failure value if none was saved.
					HLUtils.RestoreAdvertisingID();
				}

				// The key callback supplies HLUtils.GetDeviceID(), which the step above has just
				// set or restored, so the ID lookup must come first.
				boolean success = Registration.register(ActivityGame.GetActivity(), TokenMap.HLSDK_GAME_ID, Platform.Type.GOOGLE, new Keys()
				{
					@Override
					public void generateKeyIdentifiers()
					{
						registerIdentifiers(HLUtils.GetDeviceID(), false);
					}
				});
				
				if(!success)
				{
					com.calvotor.hlsdk.error.Error.Type errorType = com.calvotor.hlsdk.error.Error.getLastError();
					HLDebug.LogError(HLDebug.TAG_ANALYTICS, "HLSDK registration failed Error: " + errorType.toString());
				}
				
				//Initialize analytics
				HLAnalyticsInterface.Init(s_firstRun);
				
				//Initialize Push Notifications
				for(int tries = 0; s_GCMToken.isEmpty() && (tries < 5); tries++)
				{
					try
					{
						s_GCMToken = gcm.register(TokenMap.GCM_SENDER_ID);
					}
					catch(Exception e)
					{
						HLDebug.LogError(HLDebug.TAG_NOTIFICATIONS, "GMC TOKEN ERROR: " + e.toString());
					}
				}
				HLDebug.Log(HLDebug.TAG_NOTIFICATIONS, "GMC TOKEN = " + s_GCMToken);
				// Unity receives the token even when it is still empty, so it can tell that
				// registration failed.
				UnityPlayer.UnitySendMessage(TokenMap.UNITY_PLUGIN_NAME, "OnGCMRegistration", s_GCMToken);
				return null;
			}
		}.execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		HLDebug.Log(HLDebug.TAG_GENERAL, "Activity result(" + requestCode + ", " + resultCode + ", " + data + ")");
		// The purchase screen's answer ends the purchase flow.
		if(!s_billingService.HandleActivityResult(requestCode, resultCode, data))
		{
			// Only results that the billing service does not claim reach the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus, for example after a dialog closes, reapplies the full-screen flags.
		if(hasFocus)
		{
			TryImmersiveMode();
		}
	}

	@SuppressLint("NewApi")
	private void InitImmersiveMode()
	{
		// The immersive sticky flag exists from API level 19, so older devices skip both the
		// listener and the flags.
		if(Build.VERSION.SDK_INT >= 19)
		{
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
			(
				new View.OnSystemUiVisibilityChangeListener()
				{
					@Override
					public void onSystemUiVisibilityChange(int visibility)
					{
						// If the system UI cleared the fullscreen bit, for example after a swipe,
						// the flags are set again.
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) //Fullscreen was left
						{
							TryImmersiveMode();
						}
					}
				}
			);
		}
		
		// Keeping the screen on applies at every API level, outside the version check.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@SuppressLint("NewApi")
	private void TryImmersiveMode()
	{
		if(Build.VERSION.SDK_INT >= 19)
		{
			getWindow().getDecorView().setSystemUiVisibility
			(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			);	
		}
	}
	
	private static void CalcTabletDevice()
	{
		try
		{
			// The threshold is a 6.5 inch diagonal, and squares are compared to avoid a
			// sqrt. For example, 1080x1920 at 440 dpi gives 2.45 x 4.36 in, so diag² ≈ 25.1, which
			// is under 42.25, so it counts as a phone.
			final float minDiagonalInches = 6.5f;
			DisplayMetrics metrics = new DisplayMetrics();
			s_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// xdpi and ydpi are physical pixels per inch along each axis, so dividing pixels by
			// them gives inches.
			float widthInches = metrics.widthPixels/metrics.xdpi;
			float heightInches = metrics.heightPixels/metrics.ydpi;
			float diagonalSqInches = widthInches*widthInches + heightInches*heightInches;
			s_isTablet = diagonalSqInches > (minDiagonalInches*minDiagonalInches);
		}
		catch(Exception e)
		{
			// On failure s_isTablet keeps its earlier value, which is false unless a previous call
			// set it.
			HLDebug.Log(HLDebug.TAG_GENERAL, "Error detecting screen metrics");
		}
		HLDebug.Log(HLDebug.TAG_GENERAL, "TABLET DEVICE = " + s_isTablet);
	}
	
	public static boolean IsTabletDevice()
	{
		return s_isTablet;
	}
	
	public static SharedPreferences GetPreferences()
	{
		// One private preferences file named after the package; it needs s_activity, so it fails
		// if called before onCreate.
		return s_activity.getSharedPreferences(s_appContext.getPackageName(), Context.MODE_PRIVATE);
	}
	
	public static int GetResId(String id, String type)
	{
		// getIdentifier returns 0 when no resource of that name and type exists.
		return  GetAppContext().getResources().getIdentifier(id, type, GetAppContext().getPackageName());
	}
	
	public static final ActivityGame GetActivity()
	{
		return s_activity;
	}
	
	public static final Context GetAppContext()
	{
		return s_appContext;
	}
}
