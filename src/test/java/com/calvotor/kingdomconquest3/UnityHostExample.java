package com.calvotor.kingdomconquest3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;
import com.calvotor.kingdomconquest3.analytics.AnalyticsEvent;
import com.calvotor.kingdomconquest3.analytics.HLAnalyticsInterface;
import com.calvotor.kingdomconquest3.notifications.HLNotificationInterface;
import com.calvotor.kingdomconquest3.store.HLStoreInterface;
import com.calvotor.kingdomconquest3.webview.HLWebViewActivity;
import com.calvotor.kingdomconquest3.webview.HLWebViewInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.util.List;

/**
 * Plays Unity's part, since Unity itself cannot run here: the Play Store's billing stand-in is
 * registered with two products, the real ActivityGame is launched from the manifest, and the calls
 * that Unity's scripts make follow, while every Unity message and HLSDK record is printed as it
 * comes. It asserts nothing. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void PlayUnitysPart() throws Exception
	{
		// Robolectric writes every captured log line to ShadowLog.stream. This override keeps only
		// the Unity and HLSDK lines and indents them. It also escapes newlines, so that a
		// multi-field Unity message, whose fields are joined by "\n", prints as one line.
		ShadowLog.stream = new PrintStream(System.out, true)
		{
			@Override
			public void println(String line)
			{
				// ShadowLog formats a line as "priority/tag: message", so matching "/Unity: "
				// selects the tag rather than any message that happens to mention the word.
				if(line.contains("/Unity: ") || line.contains("/HLSDK: "))
				{
					super.println("  " + line.replace("\n", "\\n"));
				}
			}
		};
		Application app = RuntimeEnvironment.getApplication();
		BillingServiceStandIn playStore = new BillingServiceStandIn(app);
		playStore.AddProduct("gems_small", "$1,234.56", "USD", "Small gems", "A handful of gems");
		playStore.AddProduct("gems_large", "\u00a51,200", "JPY", "Large gems", "A chest of gems");
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), playStore);

		Say("Android launches ActivityGame");
		ActivityController<ActivityGame> game = GameHost.Launch();
		Activity activity = game.get();

		Say("Device: locale " + HLPluginInterface.GetDeviceLocale() + ", country " + HLPluginInterface.GetDeviceCountryCode()
			+ ", region " + HLPluginInterface.GetDeviceRegion() + ", game locale " + HLUtils.GetCurrentLocale()
			+ ", tablet " + ActivityGame.IsTabletDevice() + ", device ID ready " + HLUtils.DeviceIdReady());

		Say("Store: Initialise, GetProductInfo, Start, Update");
		HLStoreInterface.Initialise();
		for(String product : new String[] { "gems_small", "gems_large", "gems_unknown" })
		{
			Say("GetProductInfo(" + product + ") = " + HLStoreInterface.GetProductInfo(product));
		}
		// Start and Update only queue work; each Idle lets the service answers be handled before
		// the next products are printed.
		HLStoreInterface.Start();
		Idle();
		HLStoreInterface.Update();
		Idle();
		// GetProductInfo also selects the product that the GetProductInfo getters then describe,
		// so it must come first in each line; for example "$1,234.56" reads back clean as 1234.56.
		for(String product : new String[] { "gems_small", "gems_large", "gems_unknown" })
		{
			Say("GetProductInfo(" + product + ") = " + HLStoreInterface.GetProductInfo(product) + ": "
				+ HLStoreInterface.GetProductInfoName() + ", " + HLStoreInterface.GetProductInfoDesc() + ", "
				+ HLStoreInterface.GetProductInfoPrice() + " = " + HLStoreInterface.GetProductInfoPriceClean() + " "
				+ HLStoreInterface.GetProductInfoCurrencyCode());
		}
		Say("RequestPayment(gems_small) = " + HLStoreInterface.RequestPayment("gems_small", 1, "record-1"));
		Say("IsPurchaseInProgress(record-1) = " + HLStoreInterface.IsPurchaseInProgress("record-1", ""));
		Say("The purchase screen covers the game, then answers RESULT_CANCELED");
		game.pause();
		// No purchase screen can run, so its answer is delivered straight to the game with the
		// request code the plug-in used to start the intent sender. The pause before and the
		// resume after imitate the screen covering the game.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		game.resume();
		List<String> failed = GameHost.UnityMessages("OnStoreTransactionFailed");
		// Fields of the latest failure message, split on "\n": the third is the record token and
		// the fourth is the value EndPurchaseFlow takes back. The get throws if no failure was
		// sent.
		String[] fields = failed.get(failed.size() - 1).split("\n");
		HLStoreInterface.EndPurchaseFlow(fields[2], fields[3]);
		Say("IsPurchaseInProgress(record-1) after EndPurchaseFlow = " + HLStoreInterface.IsPurchaseInProgress("record-1", ""));
		HLStoreInterface.RestorePurchases();
		Idle();

		Say("Notifications: ScheduleNotificationParams, ScheduleNotification, the alarm fires");
		// This pair is set before scheduling and comes back later as the single deep-link
		// parameter, screen = castle.
		HLNotificationInterface.ScheduleNotificationParams("screen", "castle");
		// Robolectric's alarm manager only records alarms, so the scheduled PendingIntent is
		// fetched and sent by hand below.
		HLNotificationInterface.ScheduleNotification("Your castle is ready", System.currentTimeMillis() + 60000, "build", "castle-1");
		ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Say("Alarm at " + alarm.getTriggerAtMs() + " for " + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
		// Sending delivers the saved intent, and Idle lets it be handled before the posted
		// notification is read.
		alarm.operation.send();
		Idle();
		Notification posted = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		Say("Notification '" + posted.extras.getString(Notification.EXTRA_TITLE) + "': " + posted.extras.getString(Notification.EXTRA_TEXT));
		// The content intent is what a tap on the notification would open; newIntent hands it to
		// the running game, which is where the deep-link parameters are read back.
		Intent opened = shadowOf(posted.contentIntent).getSavedIntent();
		game.newIntent(opened);
		Say("Deep link: " + HLNotificationInterface.GetNotificationsSize() + " parameter, "
			+ HLNotificationInterface.GetNotificationsKey(0) + " = " + HLNotificationInterface.GetNotificationsValue(0));

		Say("Web view: Open, a link with the exit command");
		// The header goes with the next Open only; HLWebViewInterfaceTest expects a later Open to
		// send no headers.
		HLWebViewInterface.PrepareWebViewHeaderField("X-Player", "player-1");
		HLWebViewInterface.Open("https://news.example.com/today", "close-webview", false);
		// Robolectric records the started activity instead of launching it, so it is built from
		// that recorded intent, and setup runs its create, start and resume.
		ActivityController<HLWebViewActivity> web = Robolectric.buildActivity(HLWebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		ViewGroup layout = (ViewGroup)((ViewGroup)web.get().findViewById(android.R.id.content)).getChildAt(0);
		WebView view = (WebView)layout.getChildAt(0);
		Say("Loaded " + shadowOf(view).getLastLoadedUrl() + " with " + shadowOf(view).getLastAdditionalHttpHeaders());
		// Passing a link that contains the exit command imitates the user tapping it; the web view
		// test expects this to finish the activity and report the path to Unity.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://news.example.com/close-webview");

		Say("Analytics: SendEvent");
		AnalyticsEvent event = new AnalyticsEvent("level_up");
		event.AddParameter("level", "3");
		HLAnalyticsInterface.SendEvent(event);

		Say("Android pauses and resumes the game");
		game.pause().resume();
	}

	private static void Idle()
	{
		// Runs every task that is due on the paused main looper, including the callbacks that were
		// posted by the previous step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void Say(String line)
	{
		System.out.println(line);
	}
}
