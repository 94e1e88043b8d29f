// Stand-in for the Facebook SDK's FacebookSdk: keeps the application context and restores the kept
// AccessToken on start.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	static Context sContext;

	public static synchronized void sdkInitialize(Context applicationContext) {
		sContext = applicationContext.getApplicationContext();
		AccessToken.load(sContext);
	}
}
