/*
 * Tests the notification proxy held by GameActivity. show posts a notification at once under the
 * given id, with the app name as title. schedule sets an RTC_WAKEUP alarm, and firing the alarm
 * posts the notification. cancel removes both a posted notification and a pending alarm for that
 * id.
 */
package com.talrevex.spacecc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Test
	public void showScheduleAndCancel() throws Exception {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		Field f = GameActivity.class.getDeclaredField("mAppNotifProxy");
		f.setAccessible(true);
		AppNotifProxy proxy = (AppNotifProxy) f.get(activity);
		ShadowNotificationManager nm = shadowOf(activity.getSystemService(NotificationManager.class));
		ShadowAlarmManager am = shadowOf(activity.getSystemService(AlarmManager.class));
		String title = activity.getString(R.string.app_name);

		proxy.show(3, "Come back");
		Notification n = nm.getNotification(3);
		assertEquals(title, shadowOf(n).getContentTitle().toString());
		assertEquals("Come back", shadowOf(n).getContentText().toString());

		// The arguments are year, month (a Calendar constant), day, hour, minute and second, read
		// as local time.
		proxy.schedule(4, "Cake is ready", 2031, Calendar.MARCH, 9, 18, 30, 15);
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		Calendar when = Calendar.getInstance();
		// clear() zeroes the milliseconds. The times are compared in whole seconds by dividing by
		// 1000, so sub-second parts are ignored.
		when.clear();
		when.set(2031, Calendar.MARCH, 9, 18, 30, 15);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(when.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
		// Nothing is posted under id 4 until its alarm fires.
		assertNull(nm.getNotification(4));
		am.fireAlarm(alarm);
		shadowOf(activity.getMainLooper()).idle();
		n = nm.getNotification(4);
		assertEquals(title, shadowOf(n).getContentTitle().toString());
		assertEquals("Cake is ready", shadowOf(n).getContentText().toString());
		// The ticker joins title and text with ": ".
		assertEquals(title + ": Cake is ready", n.tickerText.toString());

		proxy.schedule(5, "Later", 2031, Calendar.MARCH, 10, 8, 0, 0);
		// cancel(4) removes a notification that was already posted, and cancel(5) removes an alarm
		// still pending. Notification 3 is untouched.
		proxy.cancel(4);
		proxy.cancel(5);
		assertNull(nm.getNotification(4));
		assertNotNull(nm.getNotification(3));
		assertTrue(am.getScheduledAlarms().isEmpty());
	}
}
