/*
 * Robolectric tests for local notifications and pushes. Scheduling and cancelling through
 * HLNotificationInterface are checked against the shadow AlarmManager and against the
 * notifications preference file, which maps each ID, or the trigger time when there is none, to
 * its type. Delivered alarms are replayed by sending their PendingIntent, and the posted
 * notification's content intent is fed back into the game to check that deep-link parameters
 * arrive. A last test drives a push from the broadcast through GcmIntentService, checking the wake
 * lock and what gets posted.
 */
package com.calvotor.kingdomconquest3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calvotor.kingdomconquest3.notifications.HLNotificationInterface;
import com.calvotor.kingdomconquest3.notifications.LocalNotificationReciever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
	/**
	 * A fixed trigger time in epoch milliseconds, as RTC_WAKEUP alarms use.
	 */
	private static final long TIME = 1900000000000L;
	private final Application m_app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager m_alarms = shadowOf((AlarmManager)m_app.getSystemService(Context.ALARM_SERVICE));
	private final ShadowNotificationManager m_notifications = shadowOf((NotificationManager)m_app.getSystemService(Context.NOTIFICATION_SERVICE));

	private Map<String, ?> Stored()
	{
		// Read whole so each test compares every stored entry at once.
		return m_app.getSharedPreferences(m_app.getPackageName() + ".notifications", Context.MODE_PRIVATE).getAll();
	}

	/**
	 * Pairs alternating keys and values, e.g. ("a", "1", "b", "2") gives {a=1, b=2}; an odd count
	 * throws at the last key.
	 */
	private static Map<String, String> Map(String... pairs)
	{
		Map<String, String> map = new HashMap<String, String>();
		for(int i = 0; i < pairs.length; i += 2)
		{
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * Delivers the last scheduled alarm and returns the intent of the notification it posted.
	 */
	private Intent FireLastAlarm() throws Exception
	{
		// Only the newest alarm fires; sending its PendingIntent delivers the broadcast as
		// AlarmManager would, and idling lets the receiver run.
		List<ShadowAlarmManager.ScheduledAlarm> alarms = m_alarms.getScheduledAlarms();
		alarms.get(alarms.size() - 1).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Looks the notification up under ID 1, the ID local notifications are posted with here.
		return shadowOf(m_notifications.getNotification(1).contentIntent).getSavedIntent();
	}

	@Test
	public void ScheduleSetsOneAlarmPerIdAndStoresIt()
	{
		GameHost.Launch();
		HLNotificationInterface.ScheduleNotification("Castle ready", TIME, "build", "castle-1");
		// The same ID replaces the first schedule, leaving one alarm at the later time.
		HLNotificationInterface.ScheduleNotification("Castle still ready", TIME + 5, "build", "castle-1");
		assertEquals(1, m_alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = m_alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(TIME + 5, alarm.triggerAtTime);
		assertEquals(LocalNotificationReciever.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// An empty ID is stored under its trigger time instead, hence the entry TIME + 9 to daily.
		HLNotificationInterface.ScheduleNotification("Daily gift", TIME + 9, "daily", "");
		assertEquals(Map("castle-1", "build", String.valueOf(TIME + 9), "daily"), Stored());
		assertEquals(2, m_alarms.getScheduledAlarms().size());
	}

	@Test
	public void CancelsRemoveOnlyMatchingAlarmsAlsoAfterRestart()
	{
		GameHost.Launch();
		HLNotificationInterface.ScheduleNotification("a", TIME, "build", "castle-1");
		HLNotificationInterface.ScheduleNotification("b", TIME, "build", "castle-2");
		HLNotificationInterface.ScheduleNotification("c", TIME, "daily", "");
		// A null ID is keyed by time like an empty one, so the later time keeps it a separate
		// entry.
		HLNotificationInterface.ScheduleNotification("e", TIME + 1, "daily", null);
		HLNotificationInterface.ScheduleNotification("d", TIME, "gift", "gift-1");
		HLNotificationInterface.CancelNotification("build", "castle-1");
		// Cancels need type and ID to match: castle-2 under gift removes nothing, as does an
		// unknown type, leaving four alarms.
		HLNotificationInterface.CancelNotification("gift", "castle-2");
		HLNotificationInterface.CancelNotificationByType("none");
		assertEquals(4, m_alarms.getScheduledAlarms().size());
		assertEquals(Map("castle-2", "build", String.valueOf(TIME), "daily", String.valueOf(TIME + 1), "daily", "gift-1", "gift"), Stored());

		// Initializing again rebuilds state from the stored file, as after a restart, and the type
		// cancels still find alarms set before it.
		HLNotificationInterface.Initialize(m_app);
		HLNotificationInterface.CancelNotificationByType("daily");
		HLNotificationInterface.CancelNotificationByType("build");
		assertEquals(1, m_alarms.getScheduledAlarms().size());
		assertEquals(Map("gift-1", "gift"), Stored());
		// Clears both the alarms and the stored entries.
		HLNotificationInterface.CancelAllNotifications();
		assertTrue(m_alarms.getScheduledAlarms().isEmpty());
		assertTrue(Stored().isEmpty());
	}

	@Test
	public void DeliveredAlarmPostsNotificationWhoseParametersReachTheGame() throws Exception
	{
		ActivityController<ActivityGame> game = GameHost.Launch();
		// Parameters set before scheduling travel with the notification scheduled next.
		HLNotificationInterface.ScheduleNotificationParams("screen", "castle");
		HLNotificationInterface.ScheduleNotification("Castle ready", TIME, "build", "castle-1");
		Intent opened = FireLastAlarm();
		Notification posted = m_notifications.getNotification(1);
		// The title is the app's name and the text is the scheduled message.
		assertEquals("Kingdom Conquest 3", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Castle ready", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(HLUtils.GetResId("notification_icon", "drawable", m_app), posted.getSmallIcon().getResId());
		assertNotNull(posted.getLargeIcon());
		// Launching with the notification's intent, as a tap would, makes its one parameter
		// readable through the interface.
		GameHost.Launch(opened);
		assertEquals(1, HLNotificationInterface.GetNotificationsSize());
		assertEquals("screen=castle", HLNotificationInterface.GetNotificationsKey(0) + "=" + HLNotificationInterface.GetNotificationsValue(0));

		HLNotificationInterface.ScheduleNotificationParams("gift", "gold");
		HLNotificationInterface.ScheduleNotification("Gift", TIME, "gift", "gift-1");
		// A running game receiving the intent through onNewIntent replaces the parameters with the
		// new ones.
		game.newIntent(FireLastAlarm());
		assertEquals("gift=gold", HLNotificationInterface.GetNotificationsKey(0) + "=" + HLNotificationInterface.GetNotificationsValue(0));

		new LocalNotificationReciever().onReceive(m_app, new Intent());
		// The empty intent adds no notification; the count is 1 because both alarms posted under
		// ID 1.
		assertEquals(1, m_notifications.size());
	}

	@Test
	public void PushReachesTheServiceWhichPostsMessagesAndAlwaysCompletes()
	{
		GameHost.Launch();
		// Clears services started during launch so getNextStartedService returns the one the push
		// starts.
		shadowOf(m_app).clearStartedServices();
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
		// Each row adds one extra on top of message=Hello; the message_type rows are send-error
		// and deleted pushes, which post nothing.
		String[][] pushes = { { "message", "Hello" }, { "message_type", "send_error" }, { "message_type", "deleted_messages" }, { "silent", "true" } };
		for(String[] push : pushes)
		{
			Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(m_app.getPackageName()).putExtra(push[0], push[1]).putExtra("message", "Hello");
			m_app.sendBroadcast(receive);
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(m_app).getNextStartedService();
			assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
			// The receiver holds a wake lock until the service completes the intent.
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
			((NotificationManager)m_app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			// Called directly; every path, posting or not, must release the wake lock.
			service.onHandleIntent(started);
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
			// Read before the type check; for message_type pushes only the notification count is
			// checked.
			Notification posted = m_notifications.getNotification(0);
			if(push[0].equals("message_type"))
			{
				assertEquals(0, m_notifications.size());
				continue;
			}
			assertEquals("Kingdom Conquest 3", posted.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TEXT));
			// A silent push still posts, but without the default sound; the others keep it.
			assertEquals(!push[0].equals("silent"), (posted.defaults & Notification.DEFAULT_SOUND) != 0);
		}
	}
}
