// Stand-in for the Facebook SDK's AppInviteDialog: the invite screen is an Intent with ACTION_INVITE started
// for result; CallbackManager hands its answer to the registered callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
	private static final String ACTION_INVITE = "com.facebook.APP_INVITE";
	private static final int REQUEST_CODE = 0xFB03;

	private Activity mActivity;

	public static class Result {
	}

	public AppInviteDialog(Activity activity) {
		mActivity = activity;
	}

	public static boolean canShow() {
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler<Result>(callback) {
			protected Result onOk(Intent data) {
				return new Result();
			}
		});
	}

	public void show(AppInviteContent content) {
		mActivity.startActivityForResult(new Intent(ACTION_INVITE), REQUEST_CODE);
	}
}
