// Stand-in for the Facebook SDK's AccessToken: the token with its granted and declined permissions. The
// current token is kept in SharedPreferences across starts; FacebookSdk.sdkInitialize restores it.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
	private static final String PREFS = "facebook_access_token";
	private static AccessToken sCurrent;

	private final String mToken;
	private final Set<String> mPermissions;
	private final Set<String> mDeclinedPermissions;

	/**
	 * Only the token and permissions are kept: no expiry, user or app id, so a token here never
	 * expires.
	 */
	public AccessToken(String token, Collection<String> permissions, Collection<String> declinedPermissions) {
		mToken = token;
		mPermissions = new HashSet<String>(permissions);
		mDeclinedPermissions = new HashSet<String>(declinedPermissions);
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	/**
	 * Before FacebookSdk.sdkInitialize the token is kept only in memory, whereas the real SDK
	 * throws when not initialized.
	 */
	public static void setCurrentAccessToken(AccessToken accessToken) {
		sCurrent = accessToken;
		if (FacebookSdk.sContext == null)
			return;
		SharedPreferences.Editor editor = FacebookSdk.sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		if (accessToken == null) {
			editor.clear();
		} else {
			editor.putString("token", accessToken.mToken)
				.putStringSet("permissions", accessToken.mPermissions)
				.putStringSet("declined", accessToken.mDeclinedPermissions);
		}
		editor.apply();
	}

	static void load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		sCurrent = token == null ? null : new AccessToken(token,
				prefs.getStringSet("permissions", new HashSet<String>()),
				prefs.getStringSet("declined", new HashSet<String>()));
	}

	public String getToken() {
		return mToken;
	}

	public Set<String> getPermissions() {
		return mPermissions;
	}

	public Set<String> getDeclinedPermissions() {
		return mDeclinedPermissions;
	}
}
