/*
 * Tests push registration and message handling through the C2DM intents. The activity's start-up
 * sends a REGISTER service intent only when the host package is installed. Registration replies
 * and messages arrive as broadcasts, which the app's receiver turns into GCMIntentService starts,
 * and deliver runs those services. A shadow records the token and message native calls.
 */
package com.talrevex.spacecc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.host.ShadowNativeActivity;

// The test plays the push host: it installs the host's package and sends the app its broadcasts.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.ShadowGame.class)
public class PushTest {
	/**
	 * All push action names share this prefix.
	 */
	static final String C2DM = "com.google.android.c2dm.intent.";
	static final List<String> calls = new ArrayList<>();
	Application app = RuntimeEnvironment.getApplication();

	@Implements(GameActivity.class)
	public static class ShadowGame extends ShadowNativeActivity {
		@Implementation protected void JNISetPushNotifToken(String regId) { calls.add("token " + regId); }
		@Implementation protected void JNIOnReceivePushNotifMessage(String msg) { calls.add("message " + msg); }
	}

	@Before
	public void clear() { calls.clear(); }

	/**
	 * The started-services list keeps every start, so the loop returns the latest one with the
	 * given action, or null if there is none.
	 */
	Intent started(String action) {
		Intent found = null;
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			if (action.equals(i.getAction())) found = i;
		}
		return found;
	}

	// Sends a broadcast from the host and runs the service that the app's push receiver starts for it.
	void deliver(String action, String... extras) {
		// The broadcast is aimed at the app's package and carries that package as its category.
		// The extras are given as name, value pairs.
		Intent intent = new Intent(C2DM + action).setPackage(app.getPackageName()).addCategory(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(intent);
		shadowOf(app.getMainLooper()).idle();
		Intent service = started(intent.getAction());
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		// The service is run synchronously, so its effects can be checked right after deliver
		// returns.
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
	}

	@Test
	public void registersWithHostAndHandsTokenToGame() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		assertNull(started(C2DM + "REGISTER")); // without the host the start went on

		PackageInfo host = new PackageInfo();
		host.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(host);
		// Restarting the activity after the host is installed makes it send REGISTER. The request
		// targets the host package and carries the sender id from the resources.
		controller.pause().stop().start();
		Intent request = started(C2DM + "REGISTER");
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals(app.getString(R.string.gcmSenderId), request.getStringExtra("sender"));
		// Nothing reaches the game until a registration reply arrives.
		assertTrue(calls.isEmpty());

		// A SERVICE_NOT_AVAILABLE error leads to a second REGISTER with the same sender.
		deliver("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		assertEquals(2, shadowOf(app).getAllStartedServices().stream().filter(i -> (C2DM + "REGISTER").equals(i.getAction())).count());
		assertEquals(app.getString(R.string.gcmSenderId), started(C2DM + "REGISTER").getStringExtra("sender"));

		deliver("REGISTRATION", "registration_id", "device-42");
		controller.stop().start();
		// By the time the activity has restarted, the game has received the token exactly once.
		assertEquals(List.of("token device-42"), calls);
	}

	@Test
	public void messageNotifiesAndOpensGame() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
		// A RECEIVE without "text" posts no notification.
		deliver("RECEIVE", "other", "x");
		assertEquals(0, nm.size());

		deliver("RECEIVE", "text", "Your cake is baked");
		// The message is posted under id 0, and its content intent opens GameActivity.
		Notification n = nm.getNotification(0);
		assertEquals("Your cake is baked", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
		// The message reaches the game both when the intent is delivered to a running activity and
		// when it launches a new one, so it is recorded twice.
		controller.newIntent(open);
		Robolectric.buildActivity(GameActivity.class, open).setup(); // the game was not running
		assertEquals(List.of("message Your cake is baked", "message Your cake is baked"), calls);
	}
}
