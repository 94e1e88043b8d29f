/*
 * Native-facing helper that shows, schedules and cancels notifications through AlarmReceiver,
 * titling each with the app name, and reports the device model, OS release and a device
 * identifier.
 */
package com.talrevex.spacecc;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Calendar;

public class AppNotifProxy {
	private Activity mActivity;
	
	public AppNotifProxy(Activity act) {
		mActivity = act;
		
		JNIInit();
	}
	
	public void show(int id, String text) {
		String title = mActivity.getString(R.string.app_name);
		String ticker = title + ": " + text;
		AlarmReceiver.showNotification(mActivity, id, title, text, ticker);
	}

	public void schedule(int id, String msg,
			int year, int month, int day, int hour, int min, int sec) {
		Calendar cal = Calendar.getInstance();
		cal.getTimeInMillis();
		// Month uses Calendar's zero-based numbering, so 0 is January; fields not set here, such
		// as milliseconds, keep their values from the current time.
		cal.set(year, month, day, hour, min, sec);
		AlarmReceiver.scheduleNotification(mActivity, 
				id, msg, cal);
	}
	
	public void cancel(int id) {
		AlarmReceiver.cancelNotification(mActivity, id);
	}
	
	public String getDeviceName() {
		return Build.MODEL;
	}
	
	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getDeviceToken() {
			
		TelephonyManager tM = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tM.getDeviceId();
		
		// Without a telephony device id, the Wi-Fi MAC address is returned instead.
		if (imei == null) {
				WifiManager manager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
				imei = manager.getConnectionInfo().getMacAddress();
		}

		return imei;
	} 	
	
	private native void JNIInit();
}
