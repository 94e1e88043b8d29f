package com.talrevex.common;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;

public class XMLBackupProxy {
	private native void JNIInit(String externalPath, String deviceId,
			String androidId);

	public XMLBackupProxy(Context context, String pkgName) {
		String externalPath = null;
		String androidId = null;
		String deviceId = null;

		try {
			// Get external storage directory to store XML settings.
			File dir = Environment.getExternalStoragePublicDirectory(pkgName);
			dir.mkdirs(); // Make directories if not exist.

			// External directory path.
			externalPath = dir.getAbsolutePath();

			// Android device id.
			androidId = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// IMEI number.
			TelephonyManager telephonyManager = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE));
			deviceId = telephonyManager.getDeviceId();
		} catch (Exception e) {
			// Do nothing.
		}
		JNIInit(externalPath, deviceId, androidId);
	}
}
