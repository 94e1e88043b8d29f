/*
 * Stand-in for the push client library's GCMRegistrar: checks that the push host (package
 * com.google.android.gsf) is installed and the manifest is set up, asks the host to register the
 * app, and keeps the registration id that GCMBaseIntentService saves.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.Arrays;

public final class GCMRegistrar {
	static final String HOST_PACKAGE = "com.google.android.gsf";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Only the host package is looked up here, while the library's checkDevice first rejects
	 * devices below API level 8 with the same exception type.
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(HOST_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + HOST_PACKAGE);
		}
	}

	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		PackageInfo info;
		try {
			info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get package info of " + packageName);
		}
		if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(permission)) {
			throw new IllegalStateException("Application does not hold permission " + permission);
		}
		for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
			Intent intent = new Intent(action).setPackage(packageName).addCategory(packageName);
			boolean found = false;
			for (ResolveInfo ri : pm.queryBroadcastReceivers(intent, 0)) {
				found |= PERMISSION_SEND.equals(ri.activityInfo.permission);
			}
			if (!found) {
				throw new IllegalStateException("No receiver allowed to receive " + action + " with permission " + PERMISSION_SEND);
			}
		}
	}

	/**
	 * The library drops a saved id once the app's version code changes, but this stub answers
	 * whatever was last saved.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(HOST_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	/**
	 * The library's flag lapses after a set lifespan, stored as an expiry time by
	 * setRegisteredOnServer, but here it stays true until cleared.
	 */
	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	// Saves the id the host gave (null clears it) and answers the one it replaces.
	static String setRegistrationId(Context context, String regId) {
		String old = getRegistrationId(context);
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
		return old;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
