/*
 * Shows, schedules and cancels local notifications. scheduleNotification packs the message into an
 * alarm broadcast aimed at this receiver; when the alarm fires, onReceive unpacks the extras and
 * calls showNotification. The notification and the alarm are keyed by the same id, which lets
 * cancelNotification remove either one.
 */
package com.talrevex.spacecc;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bData;
		// A missing extra throws inside this block, and the broadcast is dropped without a
		// notification.
		try {
			bData = intent.getExtras();

			String text = bData.get("text").toString();
			String title = bData.get("title").toString();
			String ticker = bData.get("ticker").toString();
			int id = bData.getInt("id");

			showNotification(context, id, title, text, ticker);

		} catch (Exception e) {
			// do nothing.
		}
	}

	public static void showNotification(Context context, int id, String title, String text, String ticker) {
		Intent notificationIntent = new Intent(context, GameActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new NotificationCompat.Builder(context)
				.setContentTitle(title).setContentText(text)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.icon).setTicker(ticker)
				.setWhen(System.currentTimeMillis()).build();
		
		// Tapping the notification opens GameActivity and removes the notification.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.number = 1;

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same id replaces the earlier notification.
		notificationManager.notify(id, notification);
	}

	public static void scheduleNotification(Context context, int id, String sMsg, Calendar when) {		
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("text", sMsg);
		intent.putExtra("title", context.getString(R.string.app_name));
		intent.putExtra("ticker", context.getString(R.string.app_name) + ": " + sMsg);
		intent.putExtra("id", id);

		// The id is used as the request code, so alarms scheduled with different ids stay
		// separate.
		PendingIntent pi = PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_ONE_SHOT);

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);
	}
	
	public static void cancelNotification(Context context, int id) {
		  NotificationManager notificationManager = (NotificationManager)
				  context.getSystemService(Context.NOTIFICATION_SERVICE);
		  notificationManager.cancel(id);
		  
		  Intent intent = new Intent(context, AlarmReceiver.class);
		  // PendingIntent matching ignores extras, so this bare intent with the same class and
		  // request code finds the alarm set by scheduleNotification.
		  PendingIntent pi = PendingIntent.getBroadcast(context, id, intent,
		    								PendingIntent.FLAG_ONE_SHOT);
		  
		  AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		  am.cancel(pi);
	}
}
