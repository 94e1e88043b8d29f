/*
 * Checks several device proxies the game activity owns: the email sender, the motion sensors, and
 * the device-info and backup setup. Each proxy is read from its private activity field by name.
 * Native callbacks of the motion and backup proxies are shadowed into one static list. Sensor
 * events, the device id, the Android ID and the Wi-Fi address are supplied through Robolectric
 * shadows.
 */
package com.talrevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.*;
import android.net.wifi.*;
import android.os.*;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import com.talrevex.spacecc.*;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceProxiesTest.MotionNatives.class, DeviceProxiesTest.BackupNatives.class})
public class DeviceProxiesTest {
	static List<String> calls = new ArrayList<>();

	@Implements(MotionSensorProxy.class)
	public static class MotionNatives {
		@Implementation protected void JNIonOrientationChanged(float a, float p, float r) { calls.add("orient " + a + " " + p + " " + r); }
		@Implementation protected void JNIonAcclerometerChanged(float x, float y, float z) { calls.add("accel " + x + " " + y + " " + z); }
	}

	@Implements(XMLBackupProxy.class)
	public static class BackupNatives {
		@Implementation protected void JNIInit(String path, String deviceId, String androidId) { calls.add(path + " " + deviceId + " " + androidId); }
	}

	// Reads a private field of the activity by name, such as mMotionSensorProxy.
	static Object proxy(GameActivity act, String name) throws Exception {
		Field f = GameActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(act);
	}

	@Test
	public void emailChooserWithDeviceLines() throws Exception {
		GameActivity act = Robolectric.buildActivity(GameActivity.class).setup().get();
		((EmailSenderProxy) proxy(act, "mEmailSenderProxy")).launch(new String[] {"help@example.com"}, "Hi", "Body");
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body gets four lines appended: OS version, API level, device and model.
		assertEquals("Body\nos-version:" + System.getProperty("os.version") + "\napi-level:" + Build.VERSION.SDK_INT
				+ "\ndevice:" + Build.DEVICE + "\nmodel-name:" + Build.MODEL, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void motionSensorsAtMostOneAccelerationPer100ms() throws Exception {
		ShadowSensorManager sm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor orient = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		sm.addSensor(accel);
		sm.addSensor(orient);
		MotionSensorProxy motion = (MotionSensorProxy) proxy(Robolectric.buildActivity(GameActivity.class).setup().get(), "mMotionSensorProxy");
		calls.clear();
		motion.start();
		// Starting registers one listener for each of the two sensors.
		assertEquals(2, sm.getListeners().size());
		// Accelerations come 101 ms after start, then 100 ms and 1 ms later. The first two pass,
		// and the one 1 ms later is dropped.
		for (int ms : new int[] {101, 100, 1}) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {9.8f, 0f, -4.9f}).build(), accel);
		}
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orient, new float[] {90f, -10f, 5f}).build(), orient);
		// The values 9.8, 0, -4.9 arrive as 1.0, 0.0, -0.5, the raw values over 9.8. The
		// orientation is passed on as is.
		assertEquals(Arrays.asList("accel 1.0 0.0 -0.5", "accel 1.0 0.0 -0.5", "orient 90.0 -10.0 5.0"), calls);
		motion.stop();
		assertTrue(sm.getListeners().isEmpty());
	}

	@Test
	public void deviceInfoAndBackupIds() throws Exception {
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class);
		TelephonyManager tm = c.get().getSystemService(TelephonyManager.class);
		// The ids are set before setup, so they are in place when the proxies start.
		shadowOf(tm).setDeviceId("356938035643809");
		Settings.Secure.putString(c.get().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// Cleared before setup, so the only entry is the backup init.
		calls.clear();
		c.setup();
		File dir = Environment.getExternalStoragePublicDirectory("mdbs.spacecc");
		assertTrue(dir.isDirectory());
		// The backup proxy is given the created public folder's absolute path, the device id and
		// the Android ID.
		assertEquals(Arrays.asList(dir.getAbsolutePath() + " 356938035643809 9774d56d682e549c"), calls);

		AppNotifProxy app = (AppNotifProxy) proxy(c.get(), "mAppNotifProxy");
		assertEquals(Build.MODEL, app.getDeviceName());
		assertEquals(Build.VERSION.RELEASE, app.getOSVersion());
		// The device token is the telephony device id while one is present.
		assertEquals("356938035643809", app.getDeviceToken());
		shadowOf(tm).setDeviceId(null);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:00:00:12:34:56");
		shadowOf(c.get().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		// With no device id, the token falls back to the Wi-Fi MAC address.
		assertEquals("02:00:00:12:34:56", app.getDeviceToken());
	}
}
