// Stand-in for the Facebook SDK's ShareDialog: the share screen is an Intent with ACTION_SHARE (the link
// content as extras) started for result; CallbackManager hands its answer to the registered callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	private static final String ACTION_SHARE = "com.facebook.SHARE";
	private static final int REQUEST_CODE = 0xFB02;

	private Activity mActivity;

	public ShareDialog(Activity activity) {
		mActivity = activity;
	}

	public static boolean canShow(Class<?> contentType) {
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler<Sharer.Result>(callback) {
			protected Sharer.Result onOk(Intent data) {
				return new Sharer.Result();
			}
		});
	}

	public void show(ShareLinkContent content) {
		Intent intent = new Intent(ACTION_SHARE);
		intent.putExtra("link", String.valueOf(content.contentUrl));
		intent.putExtra("picture", String.valueOf(content.imageUrl));
		intent.putExtra("name", content.contentTitle);
		intent.putExtra("description", content.contentDescription);
		mActivity.startActivityForResult(intent, REQUEST_CODE);
	}
}
