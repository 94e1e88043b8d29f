/*
 * Tests GameActivity's start-up, its launch links and its back key. A shadow extending the
 * native-activity shadow records the locale and test-server native calls. The fr-rCA qualifier
 * sets the device locale, which start-up reports as "locale fr CA". The call list is static and is
 * cleared before each test.
 */
package com.talrevex.spacecc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.ShadowNativeActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameActivityTest.ShadowGame.class, qualifiers = "fr-rCA")
public class GameActivityTest {
	/**
	 * The list is static so the shadow's methods can append to it.
	 */
	static final List<String> calls = new ArrayList<>();

	@Implements(GameActivity.class)
	public static class ShadowGame extends ShadowNativeActivity {
		@Implementation protected void JNISetLocale(String language, String country) { calls.add("locale " + language + " " + country); }
		@Implementation protected void JNISetTestServer(String host) { calls.add("server " + host); }
	}

	@Before
	public void clear() { calls.clear(); }

	@Test
	public void startBuildsEveryProxyAndSetsLocale() throws Exception {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Every declared field whose name starts with "m" must be non-null after setup, so a new
		// such field that start-up leaves null fails this test.
		for (Field f : GameActivity.class.getDeclaredFields()) {
			if (f.getName().startsWith("m")) {
				f.setAccessible(true);
				assertNotNull(f.getName(), f.get(activity));
			}
		}
		assertEquals(List.of("locale fr CA"), calls);

		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The network country ISO is used while no SIM country is set. Once the SIM country is
		// set, it takes precedence.
		shadowOf(tm).setNetworkCountryIso("jp");
		assertEquals("jp", activity.getUserCountry());
		shadowOf(tm).setSimCountryIso("tw");
		assertEquals("tw", activity.getUserCountry());
	}

	/**
	 * Trace: on a non-debuggable build the spacecc link records only the locale. Once
	 * FLAG_DEBUGGABLE is set, the same link adds "server test.example", the host taken from the
	 * URI. An http link adds nothing.
	 */
	@Test
	public void launchUrlSetsTestServerOnlyForItsSchemeInADebuggableBuild() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("spacecc://test.example"));
		Robolectric.buildActivity(GameActivity.class, link).setup();
		assertEquals(List.of("locale fr CA"), calls);
		// The flag is set on the shared application info, so it stays set for the rest of this
		// test.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Robolectric.buildActivity(GameActivity.class, link).setup();
		Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://other.example"))).setup();
		assertEquals(List.of("locale fr CA", "locale fr CA", "server test.example", "locale fr CA"), calls);
	}

	@Test
	public void backKeyAsksBeforeExit() {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// A back key-down is consumed and opens the exit question. Pressing No dismisses it and
		// the game keeps running. Pressing Yes finishes the activity.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.exitgame), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals(activity.getString(R.string.no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
