// Stand-in for the Facebook SDK's LoginManager. The login screen is an Intent with ACTION_LOGIN (extra
// "permissions") started for result; its OK answer carries "access_token", "permissions" and
// "declined_permissions" and makes that token the current one.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	private static final String ACTION_LOGIN = "com.facebook.LOGIN";
	private static final int REQUEST_CODE = 0xFB01;

	private static LoginManager sInstance;

	public static synchronized LoginManager getInstance() {
		if (sInstance == null)
			sInstance = new LoginManager();
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler<LoginResult>(callback) {
			protected LoginResult onOk(Intent data) {
				String token = data == null ? null : data.getStringExtra("access_token");
				if (token == null)
					return null;
				ArrayList<String> granted = data.getStringArrayListExtra("permissions");
				ArrayList<String> declined = data.getStringArrayListExtra("declined_permissions");
				AccessToken.setCurrentAccessToken(new AccessToken(token,
						granted != null ? granted : new ArrayList<String>(),
						declined != null ? declined : new ArrayList<String>()));
				return new LoginResult();
			}
		});
	}

	/**
	 * Permissions are passed on unchecked; the real manager throws FacebookException when given a
	 * read permission.
	 */
	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
